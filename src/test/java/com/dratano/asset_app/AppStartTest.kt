package com.dratano.asset_app

import android.app.NotificationManager
import com.dratano.asset_app.notification.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsAndServesTheEntryPageFromAssets() {
        val activity = launchApp().get()
        val channels = activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(channels.getNotificationChannel(NotificationHelper.CHANNEL_ID))

        val webView = activity.webView
        val url = shadowOf(webView).lastLoadedUrl
        println("MainActivity loaded: $url")
        assertEquals("https://appassets.androidplatform.net/", url)

        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))!!
        val page = response.data.bufferedReader().readText()
        println("Served by the app's WebView client (${response.mimeType}):\n$page")
        assertEquals("text/html", response.mimeType)
        assertTrue(page.contains("<h1>Asset App</h1>"))
    }
}
