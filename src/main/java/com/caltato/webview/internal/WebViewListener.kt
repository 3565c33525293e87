package com.caltato.webview.internal

import android.webkit.WebView

/**
 * WebViewManager implements this, so the decision uses its scheme list.
 */
internal interface WebViewListener {
   /**
    * @return true when the URL is handled here and the web view must not load it
    */
   fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
