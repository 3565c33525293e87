package com.caltato;

import android.app.Activity;
import android.os.Looper;

import com.caltato.communicator.internal.MessageReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part, not a test: sends each line of the file named by -Drequests to the plug-in
 * and prints the Android log, where the Unity stand-in writes every answer.
 * Run: mvn -B test -Dtest=UnityHostExample -Drequests=example/requests.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  @Test
  public void run() throws Exception {
    // Sends log output, including each Unity answer, to standard output.
    ShadowLog.stream = System.out;
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    MessageReceiver.initialize("com.caltato.webviewplugin.GpmWebViewPlugin", "WebViewObject");
    // Each line is one request. Without -Drequests, Paths.get receives null and throws.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
      MessageReceiver.onRequestAsync("GPM_WEBVIEW", line, "");
      // Draining the main looper after each line keeps the printed answers in request order.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
