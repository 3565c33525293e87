/*
 * Each load type carries the string written into the fragment's arguments.
 */
package com.caltato.webview.internal

internal enum class WebViewLoadType(val value: String) {
   URL("url"),
   HTML_FILE("htmlFile"),
   HTML_STRING("htmlString")
}
