/*
 * Checks the message entry points under Robolectric. Creating the plug-in class registers its
 * GPM_WEBVIEW receiver, and a show request answers the game object named at start. Unknown
 * domains, classes and schemes are refused without an answer or a fragment.
 */
package com.caltato.communicator.internal;

import android.app.Activity;

import com.caltato.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

  @Test
  public void startRegistersThePluginAndAnswersReachTheGameObject() throws Exception {
    // Creating the class alone logs the registration under the Sample tag, before any activity or
    // game object is set.
    MessageReceiver.initializeClass("com.caltato.webviewplugin.GpmWebViewPlugin");
    assertEquals("addReceiver : GPM_WEBVIEW", ShadowLog.getLogsForTag("Sample").get(0).msg);

    UnityHost.start(Robolectric.buildActivity(Activity.class).setup().get());
    // A synchronous request to the web view domain returns null, whereas an unregistered domain
    // returns an empty string.
    assertNull(MessageReceiver.onRequestSync(UnityHost.DOMAIN, "{}", ""));

    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));

    assertEquals(List.of(String.format(UnityHost.ANSWER, "{\"scheme\":\"gpmwebview://callback\",\"callback\":1}")),
        UnityHost.answers());
  }

  @Test
  public void unknownDomainsClassesAndSchemesAreRefused() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityHost.start(activity);

    // The synchronous call and the asynchronous call for an unregistered domain each log the same
    // refusal, so two identical lines are expected.
    assertEquals("", MessageReceiver.onRequestSync("OTHER", "{}", ""));
    MessageReceiver.onRequestAsync("OTHER", "{}", "");
    String refusal = "There is no registered receiver : OTHER";
    assertEquals(List.of(refusal, refusal),
        ShadowLog.getLogsForTag("GpmCommunicator").stream().map(log -> log.msg).collect(Collectors.toList()));

    assertThrows(ClassNotFoundException.class, () -> MessageReceiver.initializeClass("com.caltato.Missing"));

    // A request with an unknown scheme produces neither an answer nor a web view fragment.
    UnityHost.send(UnityHost.request("unknown", "{}"));
    assertTrue(UnityHost.answers().isEmpty());
    assertNull(activity.getFragmentManager().findFragmentByTag("WebViewFragment"));
  }
}
