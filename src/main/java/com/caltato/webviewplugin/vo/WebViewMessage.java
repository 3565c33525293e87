package com.caltato.webviewplugin.vo;

/**
 * JSON shape of the requests read and the responses written by GpmWebViewPlugin.
 */
public class WebViewMessage {
  public String scheme;
  /**
   * This number is echoed back in the answer. The tests show 1, then 2 on close and 3 on scheme
   * events.
   */
  public int callback;
  public String data;
  public String extra;
  public String error;
}
