package com.dratano.asset_app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dratano.asset_app.notification.NotificationHelper
import com.dratano.asset_app.storage.BundleDownloader
import com.dratano.asset_app.storage.BundleStorage
import com.dratano.asset_app.web.WebViewManager
import java.net.URI
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var storage: BundleStorage
    private lateinit var webView: WebView
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.createNotificationChannel(this)
        NotificationHelper.subscribeToMarketResults()

        storage = BundleStorage(this)
        webView = WebView(this)
        setContentView(webView)
        val webViewManager = WebViewManager(this)
        webViewManager.onFileChooserRequested = ::showFileChooser
        webViewManager.configure(webView)
        webView.loadUrl(notificationLink(intent) ?: storage.getEntryUrl())

        if (savedInstanceState == null) {
            thread(name = "bundle-update") {
                val result = BundleDownloader(this, storage).checkAndDownloadUpdate(BuildConfig.SETTINGS_URL)
                Log.i(TAG, "Bundle update check: $result")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        notificationLink(intent)?.let { webView.loadUrl(it) }
    }

    /** The notification's link, resolved against the entry URL. */
    private fun notificationLink(intent: Intent?): String? =
        intent?.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_LINK)
            ?.let { URI(storage.getEntryUrl()).resolve(it).toString() }

    fun requestNotificationPermissionExplicitly() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    private fun showFileChooser(callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        val chooserIntent = params?.createIntent() ?: return false
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        @Suppress("DEPRECATION")
        startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER)
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FILE_CHOOSER) {
            fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileChooserCallback = null
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val REQUEST_NOTIFICATIONS = 1
        private const val REQUEST_FILE_CHOOSER = 2
    }
}
