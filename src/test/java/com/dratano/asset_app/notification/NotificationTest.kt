package com.dratano.asset_app.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.dratano.asset_app.MainActivity
import com.dratano.asset_app.launchApp
import com.dratano.asset_app.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val controller = launchApp()
    private val activity = controller.get()
    private val app = shadowOf(activity.application)
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)!!)

    private fun bridge(name: String) = shadowOf(activity.webView).getJavascriptInterface(name)

    /** What the app logged since the last call, tasks' completion listeners included. */
    private fun logged(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogs().map { it.msg }.also { ShadowLog.clear() }
    }

    /** Delivers a push the way the messaging service receives one. */
    private fun push(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setClass(activity, RoyalKalyanMessagingService::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(RoyalKalyanMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun pageBridgesJoinAndLeaveTheUsersTopic() {
        val androidBridge = bridge("AndroidBridge") as AndroidBridge
        val notificationBridge = bridge("AndroidNotification") as NotificationBridge
        assertTrue(bridge("RoyalKalyanNative") === notificationBridge && bridge("Android") === notificationBridge)
        logged()

        androidBridge.setProfileId("42")
        assertEquals("42", notificationBridge.getProfileId())
        logged().let {
            assertTrue(it.toString(), "Successfully subscribed to user topic: user_42" in it)
            assertTrue(it.toString(), "Successfully subscribed to topic: market_results" in it)
        }

        notificationBridge.onLogin("43")
        assertTrue("Unsubscribed previous user topic: user_42" in logged())
        notificationBridge.onLogin(" ")
        assertEquals("43", notificationBridge.getProfileId())
        assertFalse(logged().any { "subscribed" in it })

        notificationBridge.onLogout()
        assertTrue("Successfully unsubscribed from topic: user_43" in logged())
        assertEquals("", notificationBridge.getProfileId())

        notificationBridge.subscribeToTopic("not a topic!")
        assertTrue("JS requested subscribe to topic 'not a topic!' failed" in logged())
    }

    @Test
    fun notificationPermissionIsReportedAndAskedFor() {
        val notificationBridge = bridge("AndroidNotification") as NotificationBridge
        assertFalse(notificationBridge.isNotificationPermissionGranted())
        notificationBridge.requestNotificationPermission()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(notificationBridge.isNotificationPermissionGranted())
    }

    @Test
    fun pushesPostNotificationsWhoseTapOpensTheirLink() {
        push("com.google.firebase.MESSAGING_EVENT", "type" to "win", "marketName" to "Kalyan")
        assertTrue(notifications.allNotifications.isEmpty())

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("com.google.firebase.MESSAGING_EVENT", "type" to "win", "marketName" to "Kalyan")
        val win = notifications.allNotifications.single()
        assertEquals("🎉 You Won!", win.title())
        assertEquals("Congratulations! You won on Kalyan result.", win.text())
        val tap = shadowOf(win.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/app/winning-history", tap.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_LINK))
        assertEquals("win", tap.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_TYPE))

        push("com.google.firebase.MESSAGING_EVENT", "type" to "result", "marketName" to "Milan")
        assertEquals("📢 Milan Result", notifications.allNotifications.last().title())
        push(
            "com.google.firebase.MESSAGING_EVENT", "type" to "result", "title" to "From data",
            "notification.title" to "Results are out", "notification.body" to "See them now"
        )
        notifications.allNotifications.last().let {
            assertEquals("Results are out", it.title())
            assertEquals("See them now", it.text())
        }

        // The tap starts the app with the link, or hands it to the running one.
        val opened = launchApp { putExtras(tap) }.get()
        assertEquals("https://appassets.androidplatform.net/app/winning-history", shadowOf(opened.webView).lastLoadedUrl)
        controller.newIntent(Intent().putExtra(NotificationHelper.EXTRA_NOTIFICATION_LINK, "/app/results?market=Milan"))
        assertEquals("https://appassets.androidplatform.net/app/results?market=Milan", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun newTokenSubscribesTheTopicsAgain() {
        NotificationHelper.onLogin(activity, "7")
        logged()
        push("com.google.firebase.messaging.NEW_TOKEN", "token" to "t-1")
        logged().let {
            assertTrue(it.toString(), "Successfully subscribed to topic: market_results" in it)
            assertTrue(it.toString(), "Re-verified user topic subscription: user_7" in it)
        }
    }
}
