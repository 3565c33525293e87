/*
 * Thin debug-level wrapper over android.util.Log that takes a tag and a message.
 */
package com.caltato.webview.internal

import android.util.Log

internal object Logger {
   fun d(tag: String, message: String) {
      Log.d(tag, message)
   }
}
