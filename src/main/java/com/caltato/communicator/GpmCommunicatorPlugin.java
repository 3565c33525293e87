/*
 * Static entry points over the shared Communicator: one registers a receiver for a domain, and the
 * other sends an answer to the game object whose name the Communicator holds.
 */
package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.internal.Communicator;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.unity3d.player.UnityPlayer;

public class GpmCommunicatorPlugin {

  /**
   * Method of the Unity game object that receives every response.
   */
  private static final String RESPONSE_METHOD_NAME = "OnResponseMessage";

  public static void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
    Communicator.getInstance().addReceiver(domain, receiver);
  }

  public static void sendResponseMessage(GpmCommunicatorMessage message) {
    // Domain, data and extra are joined with the ${gpm_communicator} marker, and String.format
    // writes a null field as the text null.
    String text = String.format("%s%s%s%s%s", message.domain, "${gpm_communicator}", message.data, "${gpm_communicator}", message.extra);
    UnityPlayer.UnitySendMessage(Communicator.getInstance().getGameObjectName(), RESPONSE_METHOD_NAME, text);
  }
}
