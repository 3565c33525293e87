/*
 * Immutable settings for one web view, made only through the Builder because the constructor is
 * private. Serializable lets the configuration go into a Bundle through putSerializable. Each
 * Builder setter returns the builder through apply, so calls can chain. build copies the current
 * values into a new configuration, so one builder can yield several configurations.
 */
package com.caltato.webview

import java.io.Serializable

/**
 * How the web view looks and behaves; it travels to the fragment in its arguments Bundle.
 */
class GpmWebViewConfiguration private constructor(
   val style: GpmWebViewStyle,
   val isClearCookie: Boolean,
   val isClearCache: Boolean,
   val isNavigationBarVisible: Boolean,
   val navigationBarColor: Int,
   val title: String?,
   val isBackButtonVisible: Boolean,
   val isForwardButtonVisible: Boolean,
   val supportMultipleWindows: Boolean
) : Serializable {

   /**
    * Defaults are fullscreen style, every flag false, navigation bar color 0 and no title; a
    * setter that is never called leaves its default in place.
    */
   class Builder {
      private var style = GpmWebViewStyle.FULLSCREEN
      private var isClearCookie = false
      private var isClearCache = false
      private var isNavigationBarVisible = false
      private var navigationBarColor = 0
      private var title: String? = null
      private var isBackButtonVisible = false
      private var isForwardButtonVisible = false
      private var supportMultipleWindows = false

      fun style(style: GpmWebViewStyle) = apply { this.style = style }

      fun isClearCookie(isClearCookie: Boolean) = apply { this.isClearCookie = isClearCookie }

      fun isClearCache(isClearCache: Boolean) = apply { this.isClearCache = isClearCache }

      fun isNavigationBarVisible(isNavigationBarVisible: Boolean) =
         apply { this.isNavigationBarVisible = isNavigationBarVisible }

      fun navigationBarColor(navigationBarColor: Int) = apply { this.navigationBarColor = navigationBarColor }

      fun title(title: String?) = apply { this.title = title }

      fun isBackButtonVisible(isBackButtonVisible: Boolean) =
         apply { this.isBackButtonVisible = isBackButtonVisible }

      fun isForwardButtonVisible(isForwardButtonVisible: Boolean) =
         apply { this.isForwardButtonVisible = isForwardButtonVisible }

      fun supportMultipleWindows(supportMultipleWindows: Boolean) =
         apply { this.supportMultipleWindows = supportMultipleWindows }

      /**
       * Arguments are passed by position, so their order must match the constructor's parameter
       * order.
       */
      fun build() = GpmWebViewConfiguration(style, isClearCookie, isClearCache, isNavigationBarVisible,
         navigationBarColor, title, isBackButtonVisible, isForwardButtonVisible, supportMultipleWindows)
   }
}
