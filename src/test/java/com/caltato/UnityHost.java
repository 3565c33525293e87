package com.caltato;

import android.app.Activity;
import android.os.Looper;

import com.caltato.communicator.internal.MessageReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for the tests: requests go in through MessageReceiver and the answers are
 * read back from the Unity stand-in's log.
 */
public final class UnityHost {
  public static final String DOMAIN = "GPM_WEBVIEW";
  /**
   * %s is the JSON answer. The extra after the last separator is empty in every answer the tests
   * expect.
   */
  public static final String ANSWER = "WebViewObject.OnResponseMessage: GPM_WEBVIEW${gpm_communicator}%s${gpm_communicator}";

  /**
   * This is lenient JSON, as Gson's parser accepts: names are unquoted and strings are
   * single-quoted.
   */
  private static final String CONFIGURATION = "{style:0, isClearCookie:false, isClearCache:false,"
      + " isNavigationBarVisible:true, navigationBarColor:'#4B96E6', title:'', isBackButtonVisible:true,"
      + " isForwardButtonVisible:true, supportMultipleWindows:false}";

  public static void start(Activity activity) throws Exception {
    UnityPlayer.currentActivity = activity;
    // WebViewObject must match the game object name at the start of ANSWER.
    MessageReceiver.initialize("com.caltato.webviewplugin.GpmWebViewPlugin", "WebViewObject");
  }

  public static void send(String request) {
    MessageReceiver.onRequestAsync(DOMAIN, request, "");
    // Runs whatever the request posted to the main looper, so answers are logged before the caller
    // reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A request with callback 1 whose data is the given JSON as a string.
   */
  public static String request(String scheme, String data) {
    JsonObject request = new JsonObject();
    request.addProperty("scheme", "gpmwebview://" + scheme);
    request.addProperty("callback", 1);
    request.addProperty("data", data);
    return request.toString();
  }

  /**
   * A show request with closeCallback 2, schemeEvent 3 and the scheme list ["game://"]; changes
   * (such as "style:1") replace fields of the configuration.
   */
  public static String show(String scheme, String data, String changes) {
    JsonObject configuration = JsonParser.parseString(CONFIGURATION).getAsJsonObject();
    // Each change overwrites the field of the same name, so "style:1" replaces style:0.
    JsonParser.parseString("{" + changes + "}").getAsJsonObject().entrySet()
        .forEach(change -> configuration.add(change.getKey(), change.getValue()));
    JsonObject show = JsonParser.parseString("{closeCallback:2, schemeEvent:3, schemeList:['game://']}").getAsJsonObject();
    show.addProperty("data", data);
    show.add("configuration", configuration);
    return request(scheme, show.toString());
  }

  public static List<String> answers() {
    // Returns every message sent to Unity in this test, in the order sent.
    return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
  }
}
