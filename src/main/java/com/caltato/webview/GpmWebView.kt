/*
 * Public web view API. The three show functions differ only in load type and in whether the source
 * travels as a URL or as an HTML string. show fills a Bundle with the load type, the source and
 * the configuration. It then passes that Bundle, the scheme list and the listener to
 * WebViewManager on the UI thread, where the fragment opens and the listener is told.
 * executeJavaScript and close also post to the UI thread, so they run after any show that was
 * posted earlier.
 */
package com.caltato.webview

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.caltato.webview.internal.WebViewFragment
import com.caltato.webview.internal.WebViewLoadType
import com.caltato.webview.internal.WebViewManager

/**
 * Entry point of the web view. Callers may be on any thread: the work runs on the activity's UI
 * thread.
 */
object GpmWebView {
   @JvmStatic
   fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration,
               schemeList: List<String>?, listener: GpmWebViewListener) {
      show(activity, WebViewLoadType.URL, url, configuration, schemeList, listener)
   }

   /**
    * A path without a scheme is taken as a local file.
    */
   @JvmStatic
   fun showHtmlFile(activity: Activity, filePath: String, configuration: GpmWebViewConfiguration,
                    schemeList: List<String>?, listener: GpmWebViewListener) {
      val url = if (Uri.parse(filePath).scheme == null) "file://$filePath" else filePath
      show(activity, WebViewLoadType.HTML_FILE, url, configuration, schemeList, listener)
   }

   @JvmStatic
   fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration,
                      schemeList: List<String>?, listener: GpmWebViewListener) {
      show(activity, WebViewLoadType.HTML_STRING, htmlString, configuration, schemeList, listener)
   }

   @JvmStatic
   fun executeJavaScript(activity: Activity, script: String) {
      activity.runOnUiThread { WebViewManager.executeJavaScript(script) }
   }

   @JvmStatic
   fun close(activity: Activity) {
      activity.runOnUiThread { WebViewFragment.close(activity) }
   }

   private fun show(activity: Activity, loadType: WebViewLoadType, source: String,
                    configuration: GpmWebViewConfiguration, schemeList: List<String>?,
                    listener: GpmWebViewListener) {
      val bundle = Bundle()
      bundle.putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, loadType.value)
      // Only the HTML string has its own key; URL loads and file loads both use the URL key.
      if (loadType == WebViewLoadType.HTML_STRING) {
         bundle.putString(WebViewFragment.BUNDLE_KEY_HTML_STRING, source)
      } else {
         bundle.putString(WebViewFragment.BUNDLE_KEY_URL, source)
      }
      bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, configuration)
      activity.runOnUiThread { WebViewManager.open(activity, bundle, schemeList, listener) }
   }
}
