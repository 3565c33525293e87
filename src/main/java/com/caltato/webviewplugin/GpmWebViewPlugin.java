/*
 * Bridges a Unity game to a native web view over the communicator channel. The constructor
 * registers a receiver under one domain. Each asynchronous request carries a JSON WebViewMessage
 * whose scheme selects an action. The three show methods decode nested JSON into a ShowWebView,
 * build a GpmWebViewConfiguration and open the view on UnityPlayer.currentActivity. The web view's
 * open, close and scheme events are turned back into JSON WebViewMessages carrying the caller's
 * callback ids and sent as responses under the same domain.
 */
package com.caltato.webviewplugin;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewListener;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GpmWebViewPlugin {

  /**
   * Key used both to register the receiver and to stamp every response this class sends, so
   * requests and replies share one domain.
   */
  private final String DOMAIN = "GPM_WEBVIEW";

  /**
   * Registration happens on construction, so each new instance calls addReceiver again with the
   * same domain key.
   */
  public GpmWebViewPlugin() {
    GpmCommunicatorReceiver receiver = new GpmCommunicatorReceiver() {
      @Override
      public void onRequestMessageAsync(GpmCommunicatorMessage message) {
        onAsyncMessage(message);
      }

      @Override
      public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message) {
        return onSyncMessage(message);
      }
    };
    Log.d("Sample", "addReceiver : " + DOMAIN );
    GpmCommunicatorPlugin.addReceiver(DOMAIN, receiver);
  }

  public void onAsyncMessage(GpmCommunicatorMessage message) {
    // Request payloads are double-encoded: message.data is JSON for a WebViewMessage, and that
    // message's own data field holds a further JSON string that each action decodes.
    WebViewMessage webViewMessage = new Gson().fromJson(message.data, WebViewMessage.class);

    // Matching uses the exact ApiScheme strings; an unknown scheme falls through and does nothing,
    // while a null scheme makes the String switch throw NullPointerException.
    switch (webViewMessage.scheme) {
      case ApiScheme.SHOW_URL:
        showUrl(webViewMessage);
        break;
      case ApiScheme.SHOW_HTML_FILE:
        showHtmlFile(webViewMessage);
        break;
      case ApiScheme.SHOW_HTML_STRING:
        showHtmlString(webViewMessage);
        break;
      case ApiScheme.CLOSE:
        close(webViewMessage);
        break;
      case ApiScheme.EXECUTE_JAVASCRIPT:
        executeJavaScript(webViewMessage);
        break;
      case ApiScheme.SET_FILE_DOWNLOAD_PATH:
        setFileDownloadPath(webViewMessage);
        break;
    }
  }

  public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage message) {
    // No synchronous API exists here, so null is returned for every synchronous request.
    return null;
  }

  public void showUrl(final WebViewMessage webViewMessage) {
    // The nested JSON must contain a configuration object, because the builder chain below
    // dereferences it for every option.
    ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

    // style is an ordinal into GpmWebViewStyle.values(), so 0 selects the first constant and an
    // out-of-range number throws ArrayIndexOutOfBoundsException; navigationBarColor goes through
    // Color.parseColor, so "#FF0000" becomes 0xFFFF0000 and an unparseable string throws
    // IllegalArgumentException.
    GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
        .style(GpmWebViewStyle.values()[showWebView.configuration.style])
        .isClearCookie(showWebView.configuration.isClearCookie)
        .isClearCache(showWebView.configuration.isClearCache)
        .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
        .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
        .title(showWebView.configuration.title)
        .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
        .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
        .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
        .build();

    // The anonymous listener captures both webViewMessage and showWebView, so each later event
    // reports the ids from this request: the open reply uses the outer message's callback, and the
    // close and scheme-event replies use ids from the decoded ShowWebView.
    GpmWebView.showUrl(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
      @Override
      public void onOpenEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CALLBACK;
        sendMessage.callback = webViewMessage.callback;

        if(exception != null) {
          // The error text is exception.toString() and is set only when the event reports a
          // failure.
          sendMessage.error = exception.toString();
        }

        // The reply is JSON again, wrapped with DOMAIN and an empty extra, matching the shape of
        // incoming requests.
        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onCloseEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
        sendMessage.callback = showWebView.closeCallback;
        // extra carries the scheme-event id as decimal text next to the close callback id; for
        // example, schemeEvent 7 is sent as "7".
        sendMessage.extra = Integer.toString(showWebView.schemeEvent);

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onSchemeEvent(String url, GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
        // Scheme events reuse the schemeEvent id as their callback and put the URL passed to the
        // event in data.
        sendMessage.callback = showWebView.schemeEvent;
        sendMessage.data = url;

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }
    });
  }

  public void showHtmlFile(final WebViewMessage webViewMessage) {
    // Decoding and configuration match showUrl; only the GpmWebView call differs, and it receives
    // showWebView.data as the file argument.
    ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

    GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
        .style(GpmWebViewStyle.values()[showWebView.configuration.style])
        .isClearCookie(showWebView.configuration.isClearCookie)
        .isClearCache(showWebView.configuration.isClearCache)
        .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
        .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
        .title(showWebView.configuration.title)
        .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
        .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
        .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
        .build();

    // This listener repeats showUrl's, so any change to the reply format has to be made in all
    // three show methods.
    GpmWebView.showHtmlFile(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
      @Override
      public void onOpenEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CALLBACK;
        sendMessage.callback = webViewMessage.callback;

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onCloseEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
        sendMessage.callback = showWebView.closeCallback;
        sendMessage.extra = Integer.toString(showWebView.schemeEvent);

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onSchemeEvent(String url, GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
        sendMessage.callback = showWebView.schemeEvent;
        sendMessage.data = url;

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }
    });
  }

  public void showHtmlString(final WebViewMessage webViewMessage) {
    // Same decoding and configuration as showUrl; here showWebView.data is handed to
    // GpmWebView.showHtmlString as the HTML content.
    ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

    GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
        .style(GpmWebViewStyle.values()[showWebView.configuration.style])
        .isClearCookie(showWebView.configuration.isClearCookie)
        .isClearCache(showWebView.configuration.isClearCache)
        .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
        .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
        .title(showWebView.configuration.title)
        .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
        .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
        .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
        .build();

    // The listener matches the other two show methods field for field, with the same callback ids
    // and schemes.
    GpmWebView.showHtmlString(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
      @Override
      public void onOpenEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CALLBACK;
        sendMessage.callback = webViewMessage.callback;

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onCloseEvent(GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
        sendMessage.callback = showWebView.closeCallback;
        sendMessage.extra = Integer.toString(showWebView.schemeEvent);

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }

      @Override
      public void onSchemeEvent(String url, GpmWebViewException exception) {
        WebViewMessage sendMessage = new WebViewMessage();
        sendMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
        sendMessage.callback = showWebView.schemeEvent;
        sendMessage.data = url;

        if(exception != null) {
          sendMessage.error = exception.toString();
        }

        GpmCommunicatorMessage response = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(sendMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(response);
      }
    });
  }

  public void executeJavaScript(final WebViewMessage webViewMessage) {
    // The nested data is JSON with a script field, and the script text is passed on unchanged;
    // this method sends no response message.
    ExecuteJavaScript executeJavaScript = new Gson().fromJson(webViewMessage.data, ExecuteJavaScript.class);

    GpmWebView.executeJavaScript(UnityPlayer.currentActivity, executeJavaScript.script);
  }

  public void close(WebViewMessage webViewMessage) {
    // The request's fields are ignored, and the view is closed through the current activity.
    GpmWebView.close(UnityPlayer.currentActivity);
  }

  public void setFileDownloadPath(WebViewMessage webViewMessage) {
  }

  /**
   * Shape of the nested JSON in a show request: closeCallback and schemeEvent are ids echoed back
   * in replies, and data is the URL, file or HTML text, depending on the scheme.
   */
  private class ShowWebView {
    public int callback = -1;
    public int closeCallback = -1;
    public int schemeEvent = -1;

    public String data;
    public Configuration configuration;
    public List<String> schemeList;
  }

  /**
   * Mirrors the builder options one to one; style is a GpmWebViewStyle ordinal, and
   * navigationBarColor is a string that Color.parseColor accepts, such as "#RRGGBB".
   */
  private class Configuration {
    public int style;
    public boolean isClearCookie;
    public boolean isClearCache;
    public boolean isNavigationBarVisible;
    public String navigationBarColor;
    public String title;
    public boolean isBackButtonVisible;
    public boolean isForwardButtonVisible;
    public boolean supportMultipleWindows;
  }

  private class ExecuteJavaScript {
    public String script;
  }

  /**
   * Request schemes that onAsyncMessage matches verbatim, so the sender must use these exact
   * strings.
   */
  private class ApiScheme {
    public static final String SHOW_URL = "gpmwebview://showUrl";
    public static final String SHOW_HTML_FILE = "gpmwebview://showHtmlFile";
    public static final String SHOW_HTML_STRING = "gpmwebview://showHtmlString";
    public static final String EXECUTE_JAVASCRIPT = "gpmwebview://executeJavaScript";
    public static final String CLOSE = "gpmwebview://close";

    public static final String SET_FILE_DOWNLOAD_PATH = "gpmwebview://setFileDownloadPath";
  }

  /**
   * Schemes stamped on outgoing replies: CALLBACK for open results, CLOSE_CALLBACK for close and
   * SCHEME_EVENT_CALLBACK for scheme events.
   */
  private class CallbackScheme {
    public static final String CALLBACK = "gpmwebview://callback";
    public static final String CLOSE_CALLBACK = "gpmwebview://closeCallback";
    public static final String SCHEME_EVENT_CALLBACK = "gpmwebview://schemeEvent";
  }
}
