/*
 * Plain mutable holder of domain, data and extra, the three parts of a message.
 */
package com.caltato.communicator.vo;

public class GpmCommunicatorMessage {
  public String domain;
  public String data;
  public String extra;

  public GpmCommunicatorMessage(String domain, String data, String extra) {
    this.domain = domain;
    this.data = data;
    this.extra = extra;
  }
}
