package com.dratano.asset_app.web

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dratano.asset_app.launchApp
import com.dratano.asset_app.request
import com.dratano.asset_app.webView
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    private val activity = launchApp().get()
    private val webView = activity.webView
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    private fun served(url: String) = client.shouldInterceptRequest(webView, request(url))?.data?.bufferedReader()?.readText()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun servesInAppRoutesFromBundledAssets() {
        val index = activity.assets.open("out/index.html").bufferedReader().readText()
        for (route in listOf("/", "/index.html", "/index?x=1#top")) {
            assertEquals(route, index, served("https://appassets.androidplatform.net$route"))
        }
        assertNull(served("https://appassets.androidplatform.net/missing"))
        assertNull(served("https://example.com/"))
    }

    /** Records the answers that confirm a page's dialog: "ok", or the prompt's text. */
    private class Confirms : JsResult.ResultReceiver {
        val list = mutableListOf<String>()
        override fun onJsResultComplete(result: JsResult) {
            list += (result as? JsPromptResult)?.stringResult ?: "ok"
        }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun answersJavaScriptDialogsOnce() {
        val confirms = Confirms()
        chrome.onJsAlert(webView, null, "Saved", JsResult(confirms))
        val alert = latestDialog()
        assertEquals("Asset App", alert.findViewById<TextView>(com.google.android.material.R.id.alertTitle)!!.text)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("ok"), confirms.list)

        val confirmed = JsResult(confirms)
        chrome.onJsConfirm(webView, null, "Sure?", confirmed)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val closed = JsResult(confirms)
        chrome.onJsConfirm(webView, null, "Sure?", closed)
        latestDialog().cancel()
        idle()
        assertEquals(listOf("ok", "ok"), confirms.list)
        assertFalse(shadowOf(confirmed).wasCancelled())
        assertTrue(shadowOf(closed).wasCancelled())

        chrome.onJsPrompt(webView, null, "Name?", "", JsPromptResult(confirms))
        val prompt = latestDialog()
        val container = prompt.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (container.getChildAt(0) as EditText).setText("Ann")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("ok", "ok", "Ann"), confirms.list)
    }

    @Test
    fun dialogIconIsTheReleaseLogoWhenItDecodes() {
        val logo = File(activity.filesDir, "release/logo.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", logo)
        chrome.onJsAlert(webView, null, "Hi", JsResult(Confirms()))
        val icon = latestDialog().findViewById<ImageView>(android.R.id.icon)!!.drawable as BitmapDrawable
        assertEquals(7, icon.bitmap.width)
    }

    @Test
    fun popupsHandOffExternalLinksAndLoadInternalOnesInTheParent() {
        val app = shadowOf(activity.application)
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/a"))
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        assertEquals(Uri.parse("https://example.com/a"), app.nextStartedActivity.data)

        fun popup(isUserGesture: Boolean): WebView {
            val transport = webView.WebViewTransport()
            assertTrue(chrome.onCreateWindow(webView, false, isUserGesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            return transport.webView!!
        }
        // A script's window after that tap, and a tapped image link, open their own targets
        val internal = popup(false)
        assertTrue(shadowOf(internal).webViewClient.shouldOverrideUrlLoading(internal, request("https://appassets.androidplatform.net/app/help")))
        assertEquals("https://appassets.androidplatform.net/app/help", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/b.png"))
        val external = popup(true)
        assertTrue(shadowOf(external).webViewClient.shouldOverrideUrlLoading(external, request("https://example.com/b")))
        assertEquals(Uri.parse("https://example.com/b"), app.nextStartedActivity.data)
    }

    @Test
    fun fileChooserStartsThePickerAndAnswersTheCallback() {
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val picked = Uri.parse("content://media/1")
        // Robolectric has no WebView engine: this stands in for its parsing of the picker's result.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", engine)
        try {
            for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
                assertTrue(chrome.onShowFileChooser(webView, callback, params))
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, code, data)
            }
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
        assertEquals(listOf(listOf(picked), null), answers)
    }
}
