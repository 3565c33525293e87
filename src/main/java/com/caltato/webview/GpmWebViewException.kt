/*
 * Wraps any failure so that listeners receive one exception type that keeps the cause.
 */
package com.caltato.webview

class GpmWebViewException(cause: Throwable) : Exception(cause)
