/*
 * Sets up a WebView to run a bundled web app: it exposes native bridge objects to JavaScript,
 * turns off file and content URL access, and serves requests for the appassets.androidplatform.net
 * host from the app's assets through WebViewAssetLoader and NextJsAssetsPathHandler. A custom
 * WebChromeClient replaces alert, confirm and prompt with styled Material dialogs and routes popup
 * windows and file choosers. A WebViewClient keeps internal navigation in the view and hands other
 * URLs to ExternalLinkHandler. The three public callbacks are read only when events fire, so the
 * host may assign them before or after configure, which must run before the first load.
 */
package com.dratano.asset_app.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewAssetLoader

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dratano.asset_app.BuildConfig
import com.dratano.asset_app.R
import com.dratano.asset_app.notification.AndroidBridge
import com.dratano.asset_app.notification.NotificationBridge

import java.io.File

/**
 * Manages WebView configuration and settings.
 */
class WebViewManager(private val context: Context) {

    /**
     * Built on first use, which is the first intercepted asset request. The domain must match the
     * prefix checked in shouldInterceptRequest, and every path under it is resolved inside the
     * assets folder "out".
     */
    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/", NextJsAssetsPathHandler(context, "out"))
            .build()
    }

    /**
     * Consulted by onShowFileChooser. Returning true means the host took the callback and must
     * call it later. With no handler set, the default WebChromeClient behavior applies.
     */
    var onFileChooserRequested: ((ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean)? = null
    /**
     * Invoked from onPageFinished and also on main-frame network or HTTP errors, so a host waiting
     * for the load to end is released even when the page fails; the same URL can reach it by both
     * paths.
     */
    var onPageFinishedCallback: ((String?) -> Unit)? = null
    /**
     * Forwarded from onPageCommitVisible, which WebView calls when the new page's content is about
     * to be drawn, before onPageFinished.
     */
    var onPageCommitVisibleCallback: ((String?) -> Unit)? = null

    /**
     * Applies settings, bridges and both clients to the given view. Calling it again registers the
     * bridges again and replaces both clients with fresh instances.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configure(webView: WebView) {
        webView.apply {
            // The hardware layer, disabled overscroll and hidden scrollbars work with the
            // overscroll-behavior CSS injected in onPageFinished to keep native edge effects off
            // the page.
            setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
            overScrollMode = android.view.View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // The one NotificationBridge instance is registered under three JavaScript names, so
            // any state it holds is shared by all of them; AndroidBridge gets its own name.
            val androidBridge = AndroidBridge(this@WebViewManager.context)
            val notificationBridge = NotificationBridge(this@WebViewManager.context)
            
            addJavascriptInterface(androidBridge, "AndroidBridge")
            addJavascriptInterface(notificationBridge, "AndroidNotification")
            addJavascriptInterface(notificationBridge, "RoyalKalyanNative")
            addJavascriptInterface(notificationBridge, "Android")

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // With window opening allowed and multiple windows supported, window.open and
                // target=_blank links go through onCreateWindow below instead of loading in place.
                @Suppress("DEPRECATION")
                setJavaScriptCanOpenWindowsAutomatically(true)
                setSupportMultipleWindows(true)
                databaseEnabled = true
                setOffscreenPreRaster(true)
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                mediaPlaybackRequiresUserGesture = false
                
                // File and content URL access are off, so local pages are served over the asset
                // loader's https origin instead. Mixed content, meaning http subresources on https
                // pages, is refused.
                allowFileAccess = false
                allowContentAccess = false
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            webChromeClient = object : WebChromeClient() {
                // Messages are logged only in debug builds, but returning true marks every message
                // as handled in all builds.
                override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Console: ${message?.message()} -- From line ${message?.lineNumber()} of ${message?.sourceId()}")
                    }
                    return true
                }

                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    val activityContext = view?.context ?: this@WebViewManager.context
                    // The OK button, a cancel by back press or outside tap, and the dismissal that
                    // follows any of them all call handleDone. The isHandled flag lets only the
                    // first of these resolve the JsResult, and the page's alert call waits until
                    // that happens.
                    var isHandled = false
                    val handleDone = { if (!isHandled) { isHandled = true; result?.confirm() } }

                    val builder = MaterialAlertDialogBuilder(activityContext)
                        .setTitle(getDialogTitle(view))
                        .setMessage(message ?: "")
                        .setPositiveButton(android.R.string.ok) { _, _ -> handleDone() }
                        .setOnCancelListener { handleDone() }
                        .setOnDismissListener { handleDone() }
                    
                    val dialog = builder.create()
                    getDialogIcon()?.let { dialog.setIcon(it) }
                    
                    dialog.show()
                    // Styling runs after show because an AlertDialog creates its buttons and title
                    // views when shown; before that, getButton returns null.
                    styleDialog(dialog)
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    val activityContext = view?.context ?: this@WebViewManager.context
                    var isHandled = false
                    // Dismiss also fires after OK, so without the isHandled guard a confirmed
                    // dialog would then call cancel as well. With the guard, OK gives true in the
                    // page and any other way of closing gives false.
                    val handleConfirm = { if (!isHandled) { isHandled = true; result?.confirm() } }
                    val handleCancel = { if (!isHandled) { isHandled = true; result?.cancel() } }

                    val builder = MaterialAlertDialogBuilder(activityContext)
                        .setTitle(getDialogTitle(view))
                        .setMessage(message ?: "")
                        .setPositiveButton(android.R.string.ok) { _, _ -> handleConfirm() }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> handleCancel() }
                        .setOnCancelListener { handleCancel() }
                        .setOnDismissListener { handleCancel() }
                    
                    val dialog = builder.create()
                    getDialogIcon()?.let { dialog.setIcon(it) }
                    
                    dialog.show()
                    styleDialog(dialog)
                    return true
                }

                override fun onJsPrompt(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult?
                ): Boolean {
                    val activityContext = view?.context ?: this@WebViewManager.context
                    var isHandled = false
                    // OK resolves the page's prompt with the edited text. Cancel, back or a plain
                    // dismissal resolves it as cancelled, which the page sees as null.
                    val handleConfirm = { text: String -> if (!isHandled) { isHandled = true; result?.confirm(text) } }
                    val handleCancel = { if (!isHandled) { isHandled = true; result?.cancel() } }

                    val input = EditText(activityContext).apply {
                        setText(defaultValue ?: "")
                        setTextColor(Color.parseColor("#fafafa"))
                        setHintTextColor(Color.parseColor("#71717a"))
                        // Sizes are given in dp and scaled by display density; for example, 12 dp
                        // at density 2.0 is 24 px.
                        val padding = (12 * resources.displayMetrics.density).toInt()
                        setPadding(padding, padding, padding, padding)
                    }

                    // The container insets the field by 20 dp at the sides and 8 dp at top and
                    // bottom inside the dialog's custom view area.
                    val container = android.widget.FrameLayout(activityContext).apply {
                        val pad = (20 * resources.displayMetrics.density).toInt()
                        val margin = (8 * resources.displayMetrics.density).toInt()
                        setPadding(pad, margin, pad, margin)
                        addView(input)
                    }

                    val builder = MaterialAlertDialogBuilder(activityContext)
                        .setTitle(getDialogTitle(view))
                        .setMessage(message ?: "")
                        .setView(container)
                        .setPositiveButton(android.R.string.ok) { _, _ -> handleConfirm(input.text.toString()) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> handleCancel() }
                        .setOnCancelListener { handleCancel() }
                        .setOnDismissListener { handleCancel() }

                    val dialog = builder.create()
                    getDialogIcon()?.let { dialog.setIcon(it) }
                    
                    dialog.show()
                    styleDialog(dialog)
                    return true
                }

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: android.os.Message?
                ): Boolean {
                    val activityContext = view?.context ?: this@WebViewManager.context
                    // This is the link under the touch that opened the window. Image links, whose
                    // hit-test extra is the image, and windows opened without a touch have none
                    // and go through the temporary WebView below.
                    val hit = view?.hitTestResult
                    val destUrl = if (isUserGesture && hit?.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) hit.extra else null
                    
                    // A tapped anchor that isInternalUrl rejects is handed to
                    // ExternalLinkHandler.openUrl, and false is returned, so no window is created
                    // and resultMsg is never sent.
                    if (!destUrl.isNullOrBlank() && !ExternalLinkHandler.isInternalUrl(destUrl)) {
                        ExternalLinkHandler.openUrl(activityContext, destUrl)
                        return false
                    }

                    // Temporary WebView that forwards the popup's first navigation and is then destroyed
                    val tempWebView = WebView(activityContext).apply {
                        // The throwaway view is never shown. It exists only to receive the popup's
                        // first navigation through its own shouldOverrideUrlLoading.
                        settings.javaScriptEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(subView: WebView, request: WebResourceRequest): Boolean {
                                return handleTarget(subView, request.url.toString())
                            }

                            @Suppress("DEPRECATION")
                            override fun shouldOverrideUrlLoading(subView: WebView, url: String): Boolean {
                                return handleTarget(subView, url)
                            }

                            // Internal targets load into the original view, replacing its page
                            // rather than opening a new window; other targets go to
                            // ExternalLinkHandler. The temporary view is destroyed after this
                            // first URL, and returning true stops it from loading anything itself.
                            private fun handleTarget(subView: WebView, targetUrl: String): Boolean {
                                if (ExternalLinkHandler.isInternalUrl(targetUrl)) view?.loadUrl(targetUrl)
                                else ExternalLinkHandler.openUrl(activityContext, targetUrl)
                                subView.destroy()
                                return true
                            }
                        }
                    }
                    (resultMsg?.obj as? WebView.WebViewTransport)?.webView = tempWebView
                    // Putting the temporary view into the WebViewTransport and sending the message
                    // is what attaches the popup; returning true tells WebView that a window was
                    // created.
                    resultMsg?.sendToTarget()
                    return true
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // A host handler's Boolean is returned unchanged. With no handler, the base
                    // implementation answers and declines the request.
                    return onFileChooserRequested?.invoke(filePathCallback, fileChooserParams) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }
            }

            webViewClient = object : WebViewClient() {
                // Only URLs that start with the asset-loader origin are served from assets. A null
                // from the loader means no asset matched; it is logged and returned, which leaves
                // the request to WebView's normal loading. Every other URL takes the default path
                // at once.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url.toString()
                    if (url.startsWith("https://appassets.androidplatform.net")) {
                        val response = assetLoader.shouldInterceptRequest(request.url)
                        if (response == null) Log.w(TAG, "NOT Intercepted: $url")
                        return response
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    Log.e(TAG, "Error: ${error?.errorCode} - ${error?.description} for ${request?.url}")
                    // Sub-resource failures are only logged. A main-frame failure is reported as
                    // finished so the host is not left waiting.
                    if (request?.isForMainFrame == true) onPageFinishedCallback?.invoke(request.url?.toString())
                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    Log.e(TAG, "HTTP Error: ${errorResponse?.statusCode} for ${request?.url}")
                    // An HTTP error status on the main document, for example 404, is handled the
                    // same way as a network error.
                    if (request?.isForMainFrame == true) onPageFinishedCallback?.invoke(request.url?.toString())
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    Log.d(TAG, "Page commit visible: $url")
                    onPageCommitVisibleCallback?.invoke(url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "Page loaded: $url")
                    // Runs after every page load. It adds a stylesheet that disables overscroll on
                    // html, body and main, and it sets window.AndroidNotification to the first
                    // defined of that name or the other bridge names. It then fires
                    // nativeNotificationReady so page code that ran earlier can detect the bridge.
                    view?.evaluateJavascript("""
                        (function() {
                            var style = document.createElement('style');
                            style.type = 'text/css';
                            style.innerHTML = 'html, body, main { overscroll-behavior: none !important; overscroll-behavior-y: none !important; }';
                            (document.head || document.documentElement).appendChild(style);
                            if (typeof window !== 'undefined') {
                                window.AndroidNotification = window.AndroidNotification || window.AndroidBridge || window.RoyalKalyanNative || window.Android;
                                try {
                                    window.dispatchEvent(new CustomEvent('nativeNotificationReady', { detail: { available: true } }));
                                } catch(e) {}
                            }
                        })();
                    """.trimIndent(), null)
                    // The host callback runs once the script is queued, not once it completes,
                    // because evaluateJavascript is asynchronous and no result callback is given.
                    onPageFinishedCallback?.invoke(url)
                }

                // Returning false keeps internal URLs in this WebView. Any other URL is handed to
                // ExternalLinkHandler, and true cancels the load in the view.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    return if (ExternalLinkHandler.isInternalUrl(url)) false else { ExternalLinkHandler.openUrl(view.context, url); true }
                }

                // Older WebView versions call this String overload; it applies the same rule.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return if (ExternalLinkHandler.isInternalUrl(url)) false else { ExternalLinkHandler.openUrl(view.context, url); true }
                }
            }
        }
    }

    /**
     * Uses the app label from the package manager and falls back to the app_name string resource
     * if that lookup throws.
     */
    private fun getDialogTitle(view: WebView?): String {
        return try {
            context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        } catch (e: Exception) {
            context.getString(R.string.app_name)
        }
    }

    /**
     * Lookup order is a decodable release/logo.png under filesDir, then a drawable resource named
     * logo found by name, then the application icon. The file is read again for every dialog, so
     * replacing it affects later dialogs. Any exception yields null, and the dialog is shown
     * without an icon.
     */
    private fun getDialogIcon(): Drawable? {
        return try {
            val releaseDir = File(context.filesDir, "release")
            val logoFile = File(releaseDir, "logo.png")
            if (logoFile.exists() && logoFile.isFile) {
                val bmp = android.graphics.BitmapFactory.decodeFile(logoFile.absolutePath)
                if (bmp != null) return android.graphics.drawable.BitmapDrawable(context.resources, bmp)
            }
            // getIdentifier returns 0 when no resource has that name, which skips straight to the
            // application icon.
            val logoId = context.resources.getIdentifier("logo", "drawable", context.packageName)
            if (logoId != 0) {
                androidx.core.content.ContextCompat.getDrawable(context, logoId)?.let { return it }
            }
            context.packageManager.getApplicationIcon(context.packageName)
        } catch (e: Exception) { null }
    }

    /**
     * Each lookup is null-safe, so a view that is not there is simply skipped, such as the
     * negative button on an alert or a title id the theme does not use.
     */
    private fun styleDialog(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#18181b")))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#3b82f6"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#a1a1aa"))
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.parseColor("#d4d4d8"))
        dialog.findViewById<TextView>(com.google.android.material.R.id.alertTitle)?.setTextColor(Color.parseColor("#fafafa"))
    }

    /**
     * Serves a static export from assets, resolving extensionless routes to ".html" or "/index.html".
     */
    class NextJsAssetsPathHandler(
        private val context: Context,
        private val basePath: String
    ) : WebViewAssetLoader.PathHandler {
        /**
         * Reading the file and picking its MIME type are left to AssetsPathHandler; this class
         * only chooses which asset path to request.
         */
        private val innerHandler = WebViewAssetLoader.AssetsPathHandler(context)

        override fun handle(path: String): WebResourceResponse? {
            // The query and fragment are cut off and slashes trimmed; for example, "/about/?x=1"
            // becomes "about".
            val cleanPath = path.substringBefore('?').substringBefore('#').trim('/')
            // The empty root and an explicit index.html both map to basePath/index.html.
            return if (cleanPath.isEmpty() || cleanPath == "index.html") {
                innerHandler.handle("$basePath/index.html")
            } else {
                val assetPath = "$basePath/$cleanPath"
                tryOpen(assetPath)?.let { return it }
                // For "about", the order tried is basePath/about, then basePath/about.html, then
                // basePath/about/index.html. A name with a dot, such as "app.js", skips the .html
                // attempt. If nothing opens, null is returned and the client logs the URL as not
                // intercepted.
                if (!cleanPath.contains(".")) {
                    val htmlPath = "$assetPath.html"
                    tryOpen(htmlPath)?.let { return it }
                }
                val indexPath = "$assetPath/index.html"
                tryOpen(indexPath)?.let { return it }
                null
            }
        }

        /**
         * Opening and closing the stream checks that the asset exists, so a missing candidate
         * reliably gives null here and handle moves on to the next one. Any exception, including
         * not found, becomes null.
         */
        private fun tryOpen(path: String): WebResourceResponse? {
            return try {
                context.assets.open(path).close()
                innerHandler.handle(path)
            } catch (e: Exception) { null }
        }
    }

    companion object {
        private const val TAG = "WebViewManager"
    }
}
