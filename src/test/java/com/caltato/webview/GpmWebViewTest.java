/*
 * Drives the web view end to end under Robolectric. Each request goes through UnityHost, which
 * idles the main looper. The test then inspects the WebViewFragment found by tag, its views by id,
 * the shadow WebView and the answers logged for the game object.
 */
package com.caltato.webview;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltato.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpmWebViewTest {
  private static final String OPENED = String.format(UnityHost.ANSWER, "{\"scheme\":\"gpmwebview://callback\",\"callback\":1}");
  /**
   * The close answer carries callback 2 from closeCallback and extra 3 from schemeEvent, which are
   * the values UnityHost.show sends.
   */
  private static final String CLOSED = String.format(UnityHost.ANSWER, "{\"scheme\":\"gpmwebview://closeCallback\",\"callback\":2,\"extra\":\"3\"}");

  private ActivityController<Activity> controller;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    // Each test builds a fresh activity, and start makes it the current activity for the plug-in.
    UnityHost.start(activity);
  }

  /**
   * Returns null when no web view is shown, which the close checks rely on.
   */
  private DialogFragment fragment() {
    return (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebViewFragment");
  }

  private <T extends View> T view(int id) {
    return fragment().getView().findViewById(id);
  }

  private ShadowWebView webView() {
    return shadowOf((WebView) view(R.id.webview));
  }

  @Test
  public void showUrlFullScreenAppliesTheConfiguration() {
    // The cookie is set and read back first, so the later null check shows that isClearCookie
    // removed it rather than that none existed.
    CookieManager.getInstance().setCookie("https://example.com/", "id=1");
    assertEquals("id=1", CookieManager.getInstance().getCookie("https://example.com/"));
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/",
        "isClearCookie:true, isClearCache:true, title:'Notice', isForwardButtonVisible:false"));

    assertTrue(fragment().getDialog().isShowing());
    assertEquals("https://example.com/", webView().getLastLoadedUrl());
    assertEquals("Notice", ((TextView) view(R.id.title_view)).getText().toString());
    View bar = view(R.id.navigation_bar);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // The default configuration sends the color as the hex string #4B96E6, which must match the
    // parsed int of the bar's background.
    assertEquals(Color.parseColor("#4B96E6"), ((ColorDrawable) bar.getBackground()).getColor());
    assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
    assertEquals(View.GONE, view(R.id.forward_button).getVisibility());
    assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
    assertTrue(webView().wasClearCacheCalled() && webView().wasClearHistoryCalled());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) view(R.id.webview)).getSettings().getMixedContentMode());
    // Fullscreen content has no left margin, unlike the inset popup checked next.
    assertEquals(0, ((ViewGroup.MarginLayoutParams) ((ViewGroup) fragment().getView()).getChildAt(0).getLayoutParams()).leftMargin);
    assertEquals(List.of(OPENED), UnityHost.answers());
  }

  @Test
  public void showUrlPopupIsInset() {
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", "style:1"));

    View content = ((ViewGroup) fragment().getView()).getChildAt(0);
    assertTrue(content instanceof FrameLayout);
    // Style 1 is the popup, whose content frame has a top margin of 50.
    assertEquals(50, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
  }

  @Test
  public void showHtmlFileAndString() {
    UnityHost.send(UnityHost.show("showHtmlFile", "/sdcard/page.html", ""));
    assertEquals("file:///sdcard/page.html", webView().getLastLoadedUrl());

    UnityHost.send(UnityHost.show("showHtmlString", "<p>50% off #1</p>", ""));
    // The HTML string is loaded as base64 data, and decoding it must return the exact text,
    // including % and #.
    assertEquals("base64", webView().getLastLoadData().encoding);
    assertEquals("<p>50% off #1</p>", new String(Base64.decode(webView().getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
    // Loading data leaves no last loaded URL.
    assertNull(webView().getLastLoadedUrl());
  }

  @Test
  public void executeJavaScriptRunsInTheOpenWebView() {
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));
    // The script reaches the web view only while a fragment is open, so a view is shown first.
    UnityHost.send(UnityHost.request("executeJavaScript", "{\"script\":\"go()\"}"));

    assertEquals("go()", webView().getLastEvaluatedJavascript());
  }

  @Test
  public void closeRequestCloseButtonAndBackKeyCloseTheView() {
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));
    UnityHost.send(UnityHost.request("close", null));
    assertNull(fragment());

    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));
    // The looper is idled after the click and after the back key so that queued close work runs
    // before the check.
    view(R.id.close_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(fragment());

    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));
    fragment().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(fragment());

    // Each of the three close paths gives one close answer after its open answer.
    assertEquals(List.of(OPENED, CLOSED, OPENED, CLOSED, OPENED, CLOSED), UnityHost.answers());
  }

  @Test
  public void schemeListUrlsGoToUnityInsteadOfThePage() {
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));
    WebView webView = view(R.id.webview);

    assertTrue(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "game://reward"));
    assertFalse(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next"));
    assertEquals(List.of(OPENED, String.format(UnityHost.ANSWER,
        "{\"scheme\":\"gpmwebview://schemeEvent\",\"callback\":3,\"data\":\"game://reward\"}")), UnityHost.answers());
  }

  @Test
  public void inPageNavigationTitleLinksAndWindows() {
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", "supportMultipleWindows:true"));
    WebView webView = view(R.id.webview);
    webView().pushEntryToHistory("https://example.com/");
    webView().pushEntryToHistory("https://example.com/next");
    // With two history entries and the last one current, back is fully opaque while forward is
    // disabled and drawn at 0.3 alpha.
    webView().getWebViewClient().onPageFinished(webView, "https://example.com/next");
    assertEquals(1f, view(R.id.back_button).getAlpha(), 0);
    assertFalse(view(R.id.forward_button).isEnabled());
    assertEquals(0.3f, view(R.id.forward_button).getAlpha(), 0);

    view(R.id.back_button).performClick();
    // After going back, forward becomes enabled.
    webView().getWebViewClient().onPageFinished(webView, "https://example.com/");
    assertEquals(1, webView().getGoBackInvocations());
    assertTrue(view(R.id.forward_button).isEnabled());
    view(R.id.forward_button).performClick();
    assertEquals(1, webView().getGoForwardInvocations());

    // The page title replaces the configured title.
    webView().getWebChromeClient().onReceivedTitle(webView, "Page");
    assertEquals("Page", ((TextView) view(R.id.title_view)).getText().toString());

    // A market link is consumed and starts an activity with the same URL.
    assertTrue(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals("market://details?id=com.example.game", market.getDataString());
    // An intent URL with package=com.example.game is expected to start that same market link.
    assertTrue(webView().getWebViewClient().shouldOverrideUrlLoading(webView,
        "intent://open#Intent;scheme=game;package=com.example.game;end"));
    assertEquals(market.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    // With activity checking on, a market link that no activity can handle is not consumed.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));

    // supportMultipleWindows:true from the request turns on multiple windows in the settings.
    assertTrue(webView.getSettings().supportMultipleWindows());
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    // The new window request is accepted and shows a dialog whose first content child is the
    // WebView handed back through the transport.
    assertTrue(webView().getWebChromeClient().onCreateWindow(webView, false, true, message));
    Dialog window = ShadowDialog.getLatestDialog();
    assertTrue(window.isShowing());
    assertSame(transport.getWebView(), ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0));
  }

  @Test
  public void showAfterTheStateIsSavedAnswersWithAnError() {
    // Saving the state first makes opening the fragment throw IllegalStateException, so the open
    // callback answers with the wrapped error and no fragment remains.
    controller.saveInstanceState(new Bundle());
    UnityHost.send(UnityHost.show("showUrl", "https://example.com/", ""));

    assertNull(fragment());
    assertTrue(UnityHost.answers().get(0).contains(
        "\"callback\":1,\"error\":\"com.caltato.webview.GpmWebViewException: java.lang.IllegalStateException"));
  }
}
