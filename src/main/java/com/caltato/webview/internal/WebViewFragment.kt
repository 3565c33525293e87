package com.caltato.webview.internal

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import java.net.URISyntaxException

/**
 * The arguments must hold a GpmWebViewConfiguration under BUNDLE_KEY_CONFIGURATION, because
 * onCreateView casts it without a null check.
 */
internal class WebViewFragment : DialogFragment() {
   private lateinit var parentLayout: FrameLayout

   private lateinit var closeButton: View

   private lateinit var navigationBar: View

   internal lateinit var backButton: View

   internal lateinit var forwardButton: View

   /**
    * A fixed title from the configuration; when it is non-empty it takes priority over any title a
    * page reports.
    */
   private var titleText: String? = null

   internal lateinit var titleView: TextView

   internal lateinit var webView: WebView

   private lateinit var listener: WebViewListener

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // The translucent full-screen theme with no title bar lets the dialog cover the screen, and
      // popup style is then inset by margins on the inflated layout.
      setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      // The wrapper FrameLayout is what lets the margin set near the end of onCreateView inset the
      // inflated layout from every edge.
      parentLayout = FrameLayout(activity)
      val webConfig = arguments.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration
      // regard popup window spec
      val webViewLayoutResId: Int
      val size: Int
      // POPUP style uses the popup layout with POPUP_MARGIN (50) on every side, and any other
      // style uses the full layout with a margin of 0.
      when (webConfig.style) {
         GpmWebViewStyle.POPUP -> {
            webViewLayoutResId = R.layout.fragment_web_popup
            size = POPUP_MARGIN
         }
         else -> {
            webViewLayoutResId = R.layout.fragment_web
            size = 0
         }
      }
      val webViewLayout = inflater.inflate(webViewLayoutResId, container, false)
      // The navigation bar is wired before webView is assigned, so the button update it triggers
      // returns early at this point.
      setCloseButton(webViewLayout)
      setNavigationBar(webViewLayout, webConfig)
      parentLayout.addView(webViewLayout)
      webView = webViewLayout.findViewById(R.id.webview) as WebView
      // Cookies and cache are cleared before any load starts, so the first page already runs
      // without them.
      if (webConfig.isClearCookie) {
         clearCookies(webViewLayout.context)
      }
      if (webConfig.isClearCache) {
         webView.clearCache(true)
         webView.clearHistory()
      }
      webView.webViewClient = GpmWebViewClient()
      webView.webChromeClient = GpmWebChromeClient()

      val webSettings = webView.settings
      webSettings.javaScriptEnabled = true
      webSettings.javaScriptCanOpenWindowsAutomatically = true
      // When this is true, window.open and target=_blank links reach
      // GpmWebChromeClient.onCreateWindow instead of loading in this WebView.
      webSettings.setSupportMultipleWindows(webConfig.supportMultipleWindows)
      webSettings.domStorageEnabled = true
      webSettings.loadWithOverviewMode = true
      webSettings.useWideViewPort = true
      webSettings.allowFileAccess = true
      webSettings.allowContentAccess = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // On Lollipop and later, HTTP subresources on HTTPS pages are blocked; older versions
         // keep the WebView default.
         webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      // for client to listen events
      listener = object : WebViewListener {
         override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return WebViewManager.shouldOverrideUrlLoading(view, url)
         }
      }
      // Any load type other than the HTML string value, including a missing one, falls through to
      // loading BUNDLE_KEY_URL.
      if (arguments.getString(BUNDLE_KEY_LOAD_TYPE) == WebViewLoadType.HTML_STRING.value) {
         // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax.
         // Kotlin's toByteArray uses UTF-8, which matches the declared charset. For example, "hi"
         // encodes to "aGk" with NO_PADDING, which drops the trailing '='.
         webView.loadData(Base64.encodeToString(arguments.getString(BUNDLE_KEY_HTML_STRING)!!.toByteArray(), Base64.NO_PADDING),
            "text/html; charset=utf-8", "base64")
      } else {
         webView.loadUrl(arguments.getString(BUNDLE_KEY_URL))
      }
      // If the layout params are not FrameLayout params, no margins are set, and the popup then
      // fills the screen like the full style.
      val lp = webViewLayout.layoutParams as? FrameLayout.LayoutParams
      if (lp != null) {
         lp.setMargins(size, size, size, size)
      }
      return parentLayout
   }

   private fun setCloseButton(view: View) {
      closeButton = view.findViewById(R.id.close_button)
      closeButton.setOnClickListener {
         // Closing only happens while the fragment is attached to an activity.
         activity?.let { close(it) }
      }
   }

   private fun setNavigationBar(view: View, webConfig: GpmWebViewConfiguration) {
      titleView = view.findViewById(R.id.title_view) as TextView
      backButton = view.findViewById(R.id.back_button)
      forwardButton = view.findViewById(R.id.forward_button)
      navigationBar = view.findViewById(R.id.navigation_bar)
      navigationBar.visibility = if (webConfig.isNavigationBarVisible) View.VISIBLE else View.GONE
      backButton.visibility = if (webConfig.isBackButtonVisible) View.VISIBLE else View.GONE
      forwardButton.visibility = if (webConfig.isForwardButtonVisible) View.VISIBLE else View.GONE
      backButton.setOnClickListener { onBackPressed() }
      forwardButton.setOnClickListener { onForwardPressed() }
      titleText = webConfig.title
      // Passing null shows the configured title; if that title is empty, the view stays blank
      // until a page reports its own title.
      updateTitleTextView(null)
      updateStepButtonEnabled()
      navigationBar.setBackgroundColor(webConfig.navigationBarColor)
   }

   /**
    * clear cookie
    * 웹뷰가 사용하는 쿠키매니저의 모든 쿠키를 클리어 한다.
    */
   fun clearCookies(context: Context?) {
      // API 22 and later clear cookies asynchronously and flush to storage. Older versions go
      // through CookieSyncManager, which needs a context, so a null context there clears nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
         CookieManager.getInstance().removeAllCookies(null)
         CookieManager.getInstance().flush()
      } else if (context != null) {
         val cookieSyncManager = CookieSyncManager.createInstance(context)
         cookieSyncManager.startSync()
         val cookieManager: CookieManager = CookieManager.getInstance()
         cookieManager.removeAllCookie()
         cookieManager.removeSessionCookie()
         cookieSyncManager.stopSync()
         cookieSyncManager.sync()
      }
   }

   override fun onDestroy() {
      super.onDestroy()
      Logger.d(TAG, "onDestroy")
      // Runs on every destroy, including removal through close(), so WebViewManager is notified
      // however the fragment goes away.
      WebViewManager.closeProcess(null)
   }

   override fun onResume() {
      super.onResume()
      dialog?.let {
         // The back key is consumed on both down and up but acts only on down, so one press moves
         // one step. Returning true also stops the dialog from dismissing itself.
         it.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
               if (event.action == KeyEvent.ACTION_DOWN) {
                  onBackPressed()
               }
               return@setOnKeyListener true
            }
            return@setOnKeyListener false
         }
      }
   }

   @Suppress("DEPRECATION")
   fun evaluateJavaScript(jsString: String) {
      // KitKat and later evaluate asynchronously and ignore the result. Older versions run the
      // script as a javascript: URL, encoded so spaces, quotes and '#' survive URL parsing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         webView.evaluateJavascript(jsString, null)
      } else {
         webView.loadUrl("javascript:" + Uri.encode(jsString))
      }
   }

   private fun onBackPressed() {
      // Back walks the WebView history, and on the first page it closes the fragment instead.
      if (webView.canGoBack()) {
         webView.stopLoading()
         webView.goBack()
      } else {
         activity?.let { close(it) }
      }
   }

   private fun onForwardPressed() {
      // At the newest history entry, forward does nothing.
      if (webView.canGoForward()) {
         webView.stopLoading()
         webView.goForward()
      }
   }

   private fun updateStepButtonEnabled() {
      // This can run from setNavigationBar before webView is assigned, so the guard avoids reading
      // an uninitialized lateinit.
      if (!::webView.isInitialized) {
         return
      }
      if (::backButton.isInitialized) {
         backButton.isEnabled = webView.canGoBack()
         // Disabled buttons are dimmed to 0.3 alpha, and enabled ones are drawn at full opacity.
         backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
      }
      if (::forwardButton.isInitialized) {
         forwardButton.isEnabled = webView.canGoForward()
         forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
      }
   }

   private fun updateTitleTextView(title: String?) {
      if (::titleView.isInitialized) {
         // isEmpty covers both null and "", so a configured title of "" still lets the page title
         // show.
         titleView.text = if (TextUtils.isEmpty(titleText)) title else titleText
      }
   }

   inner class GpmWebViewClient : WebViewClient() {
      /**
       * This is reset on every page start, redirects included, so the logged time covers only the
       * most recent load.
       */
      private var pageStartedTime: Long = 0

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
         pageStartedTime = System.currentTimeMillis()
         updateStepButtonEnabled()
         super.onPageStarted(view, url, favicon)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
         val pageFinishedTime = System.currentTimeMillis()
         Logger.d(TAG, "Page loading time: ${pageFinishedTime - pageStartedTime}ms")
         updateStepButtonEnabled()
         super.onPageFinished(view, url)
      }

      /**
       * Both overloads delegate to handleUrlLoading: this one is used from API 24 and the String
       * one on older versions.
       */
      @TargetApi(Build.VERSION_CODES.N)
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
         val url = request.url.toString()
         if (handleUrlLoading(view, url)) {
            return true
         }
         return super.shouldOverrideUrlLoading(view, request)
      }

      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
         if (handleUrlLoading(view, url)) {
            return true
         }
         return super.shouldOverrideUrlLoading(view, url)
      }

      private fun handleUrlLoading(view: WebView, url: String): Boolean {
         // step 1: listener
         if (listener.shouldOverrideUrlLoading(view, url)) {
            return true
         }
         // step 2: intent scheme
         if (url.startsWith("intent://")) {
            try {
               val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
               intent.component = null
               intent.selector = null
               if (view.context.packageManager.getLaunchIntentForPackage(intent.`package`!!) != null) {
                  view.context.startActivity(intent)
               } else {
                  view.context.startActivity(Intent(
                  Intent.ACTION_VIEW, Uri.parse(
	                  "market://details?id=${intent.`package`!!}")))
               }
               return true
            } catch (e: Exception) {
               Logger.d(TAG, "Exception : ${e.message}")
            }
         } else if (url.startsWith("market://")) {
            try {
               // Only URISyntaxException and ActivityNotFoundException are caught here, and after
               // either one, false lets the WebView load the URL.
               val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
               if (intent != null) {
                  intent.component = null
                  intent.selector = null
                  view.context.startActivity(intent)
               }
               return true
            } catch (e: URISyntaxException) {
               Logger.d(TAG, "URISyntaxException : ${e.message}")
            } catch (e: ActivityNotFoundException) {
               Logger.d(TAG, "ActivityNotFoundException : ${e.message}")
            }
         }
         // For other schemes such as http, the superclass decides.
         return false
      }

      @TargetApi(Build.VERSION_CODES.N)
      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
         // The new callback logs only on M and later and the deprecated one only below M, so each
         // error is logged once.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, " +
	            "description : ${error.description})")
         }
         super.onReceivedError(view, request, error)
      }

      @Suppress("DEPRECATION")
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?,
                                   failingUrl: String?) {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.d(TAG, "onReceivedError(Deprecated)(url : $failingUrl, errorCode : $errorCode, " +
	            "description : $description)")
         }
         super.onReceivedError(view, errorCode, description, failingUrl)
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${errorResponse?.statusCode})")
         }
         super.onReceivedHttpError(view, request, errorResponse)
      }
   }

   inner class GpmWebChromeClient : WebChromeClient() {
      /**
       * Holds only the most recently opened window dialog, which is the one onCloseWindow
       * dismisses.
       */
      var dialog: Dialog? = null

      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean,
                                  resultMsg: Message?): Boolean {
         // Each new window gets a fresh WebView in its own full-screen Dialog, and the WebView is
         // destroyed when that dialog is dismissed.
         val newWebView = WebView(activity)
         newWebView.settings.javaScriptEnabled = true
         Dialog(activity).apply {
            setContentView(newWebView)
            val attributes = window?.attributes?.apply {
               width = WindowManager.LayoutParams.MATCH_PARENT
               height = WindowManager.LayoutParams.MATCH_PARENT
            }
            window?.attributes = attributes
            this@GpmWebChromeClient.dialog = this
         }.also { it.setOnDismissListener { newWebView.destroy() } }.show()
         (resultMsg?.obj as WebView.WebViewTransport).webView = newWebView
         resultMsg.sendToTarget()
         return true
      }

      override fun onCloseWindow(window: WebView?) {
         super.onCloseWindow(window)
         // Dismissing the dialog also destroys its WebView through the dismiss listener.
         dialog?.dismiss()
         window?.destroy()
      }

      override fun onReceivedTitle(view: WebView, title: String) {
         super.onReceivedTitle(view, title)
         // The page title appears only when no title is configured.
         updateTitleTextView(title)
      }
   }

   companion object {
      const val BUNDLE_KEY_URL = "url"
      const val BUNDLE_KEY_LOAD_TYPE = "loadType"
      const val BUNDLE_KEY_HTML_STRING = "htmlString"
      const val BUNDLE_KEY_CONFIGURATION = "configuration"
      /**
       * setMargins takes pixels, so this is 50 px on every side.
       */
      const val POPUP_MARGIN = 50
      const val BUTTON_ENABLE_ALPHA = 1F
      const val BUTTON_DISABLE_ALPHA = 0.3F
      private const val TAG = "WebViewFragment"

      /**
       * open webview
       * @return webview fragment
       */
      fun open(activity: Activity, bundle: Bundle): WebViewFragment {
         val webFragment = WebViewFragment()
         webFragment.arguments = bundle
         // The fragment is shown under TAG, which is how close() finds it again.
         webFragment.show(activity.fragmentManager.beginTransaction(), TAG)
         return webFragment
      }

      /**
       * close webview
       */
      fun close(activity: Activity) {
         // Does nothing if no fragment is registered under TAG.
         val webFragment = activity.fragmentManager.findFragmentByTag(TAG)
         webFragment?.let {
            val transaction = activity.fragmentManager.beginTransaction()
            transaction.remove(it)
            transaction.commit()
         }
      }
   }
}
