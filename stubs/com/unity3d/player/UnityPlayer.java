/*
 * Stand-in for the Unity engine's UnityPlayer. The engine is the host that loads this plug-in and
 * is not rebuilt here: whoever plays Unity sets currentActivity, and each message sent to Unity is
 * written to the Android log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    // This stub only logs the message, while Unity delivers it to the named method of the game
    // object.
    Log.i("Unity", gameObject + "." + methodName + ": " + message);
  }
}
