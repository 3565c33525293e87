/*
 * Static entry points that hand incoming requests to the receiver registered for a domain in the
 * Communicator singleton. The two initialize calls pass straight through. Each request looks up
 * its receiver by domain and logs and returns early when none exists. Otherwise it wraps the three
 * fields in a GpmCommunicatorMessage.
 */
package com.caltato.communicator.internal;

import android.util.Log;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

public class MessageReceiver {

  public static void initialize(String className, String data) throws Exception {
    Communicator.getInstance().initialize(className, data);
  }

  public static void initializeClass(String className) throws Exception {
    Communicator.getInstance().initializeClass(className);
  }

  public static String onRequestSync(String domain, String data, String extra) {
    GpmCommunicatorReceiver receiver = Communicator.getInstance().getReceiver(domain);
    if (receiver == null) {
      Log.e("GpmCommunicator", "There is no registered receiver : " + domain);
      // A missing receiver yields an empty string, which differs from the null returned when a
      // receiver answers with no message.
      return "";
    }

    GpmCommunicatorMessage response = receiver.onRequestMessageSync(new GpmCommunicatorMessage(domain, data, extra));
    if (response == null) {
      return null;
    }

    // Example: domain "A", data "b" and extra "c" become
    // "A${gpm_communicator}b${gpm_communicator}c"; a null field is written as the text "null".
    return String.format("%s%s%s%s%s", response.domain, "${gpm_communicator}", response.data, "${gpm_communicator}", response.extra);
  }

  public static void onRequestAsync(String domain, String data, String extra) {
    GpmCommunicatorReceiver receiver = Communicator.getInstance().getReceiver(domain);
    if (receiver == null) {
      Log.e("GpmCommunicator", "There is no registered receiver : " + domain);
      return;
    }

    receiver.onRequestMessageAsync(new GpmCommunicatorMessage(domain, data, extra));
  }
}
