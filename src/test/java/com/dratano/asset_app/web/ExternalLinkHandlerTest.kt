package com.dratano.asset_app.web

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.dratano.asset_app.launchApp
import com.dratano.asset_app.request
import com.dratano.asset_app.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExternalLinkHandlerTest {

    private val activity = launchApp().get()
    private val webView = activity.webView
    private val client = shadowOf(webView).webViewClient
    private val app = shadowOf(activity.application)

    /** Follows a link in the page and returns whether the WebView handed it off. */
    private fun follow(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    private fun started(): Intent = app.nextStartedActivity

    /** Only what is installed is found; a browser handles http and https. */
    private fun onlyInstalledAppsAndABrowser() {
        app.checkActivities(true)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        val pm = shadowOf(activity.packageManager)
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    @Test
    fun keepsInternalLinksAndHandsOthersToTheirApps() {
        assertFalse(follow("https://appassets.androidplatform.net/app/results"))
        assertNull(app.nextStartedActivity)

        assertTrue(follow("https://example.com/news"))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals(Uri.parse("https://example.com/news"), it.data)
        }
        for (url in listOf("mailto:help@example.com", "sms:+15550100")) {
            assertTrue(follow(url))
            started().let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals(Uri.parse(url), it.data)
            }
        }
    }

    @Test
    fun intentLinksFallBackToTheirBrowserUrlThenToTheStore() {
        onlyInstalledAppsAndABrowser()
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"))
        assertEquals(Uri.parse("https://example.com/scan"), started().data)

        assertTrue(follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.scanner"), started().data)
    }

    @Test
    fun whatsAppLinksOpenTheInstalledAppElseTheBrowser() {
        val link = "https://api.whatsapp.com/send?phone=15550100"
        assertTrue(follow(link))
        started().let {
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals(Uri.parse(link), it.data)
        }

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = ExternalLinkHandler.PACKAGE_WHATSAPP })
        assertTrue(follow(link))
        assertEquals(ExternalLinkHandler.PACKAGE_WHATSAPP, started().`package`)
    }

    @Test
    fun paymentLinkWithoutItsAppShowsAToast() {
        onlyInstalledAppsAndABrowser()
        assertTrue(follow("phonepe://pay?pa=shop@bank"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Payment app not installed on device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tellsInternalUrlsFromExternalOnes() {
        val internal = listOf(
            null, "  ", "about:blank", "JavaScript:void(0)", "data:text/html,hi", "blob:https://x/1", "/app/results",
            "https://appassets.androidplatform.net/app", "HTTP://LOCALHOST:3000/dev", "https:///path",
            "https://appassets.androidplatform.net:8443/", "http://[localhost]:8080/"
        )
        val external = listOf(
            "mailto:a@b.c", "ftp://appassets.androidplatform.net/", "intent://x#Intent;end", "https://example.com/",
            "https://example.com:443/appassets.androidplatform.net", "http://[::1]:8080/",
            "https://appassets.androidplatform.net:8443@example.com/"
        )
        for (url in internal) assertTrue(url, ExternalLinkHandler.isInternalUrl(url))
        for (url in external) assertFalse(url, ExternalLinkHandler.isInternalUrl(url))
    }
}
