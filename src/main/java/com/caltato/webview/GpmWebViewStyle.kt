package com.caltato.webview

/**
 * Indexed by the number Unity sends: FULLSCREEN is 0, POPUP is 1.
 */
enum class GpmWebViewStyle {
   /**
    * Reordering these constants changes which style a number selects.
    */
   FULLSCREEN,
   POPUP
}
