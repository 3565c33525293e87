package com.caltato.webview.internal

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener

/**
 * Keeps the open web view with its listener and scheme list.
 */
internal object WebViewManager : WebViewListener {
   private var webViewFragment: WebViewFragment? = null

   private var listener: GpmWebViewListener? = null

   private var schemeList: List<String>? = null

   fun open(activity: Activity, bundle: Bundle, schemeList: List<String>?, listener: GpmWebViewListener) {
      try {
         // If opening throws, the earlier listener and scheme list stay in place, and only the new
         // listener hears the error.
         webViewFragment = WebViewFragment.open(activity, bundle)
      } catch (e: Exception) {
         listener.onOpenEvent(GpmWebViewException(e))
         return
      }
      this.listener = listener
      this.schemeList = schemeList
      listener.onOpenEvent(null)
   }

   fun executeJavaScript(script: String) {
      webViewFragment?.evaluateJavaScript(script)
   }

   /**
    * A URL that starts with an entry of the scheme list goes to the listener instead of the page.
    */
   override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      if (schemeList?.any { url.startsWith(it) } != true) {
         return false
      }
      listener?.onSchemeEvent(url, null)
      return true
   }

   fun closeProcess(exception: GpmWebViewException?) {
      listener?.onCloseEvent(exception)
      // These are cleared after the close event, so a later URL check returns false.
      webViewFragment = null
      listener = null
      schemeList = null
   }
}
