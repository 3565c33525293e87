package com.caltato.webview

interface GpmWebViewListener {
   /**
    * A null exception means success; otherwise it carries the failure.
    */
   fun onOpenEvent(exception: GpmWebViewException?)

   fun onCloseEvent(exception: GpmWebViewException?)

   /**
    * A navigation to a URL of the scheme list, which the web view does not load.
    */
   fun onSchemeEvent(url: String, exception: GpmWebViewException?)
}
