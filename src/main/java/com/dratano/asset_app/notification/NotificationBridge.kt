/*
 * Exposes notification controls as methods that JavaScript in a WebView can call. Login and logout
 * calls go through NotificationHelper, which saves the profile ID in shared preferences and
 * manages the matching user_ topic, so the bridge itself holds no state. Topic calls go straight
 * to FirebaseMessaging, and their outcome is only logged. Permission checks and requests round out
 * the surface.
 */
package com.dratano.asset_app.notification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.dratano.asset_app.MainActivity

class NotificationBridge(private val context: Context) {

    companion object {
        private const val TAG = "NotificationBridge"
    }

    @JavascriptInterface
    fun setProfileId(profileId: String) {
        // A blank ID returns here without touching the helper; the helper also trims, so " 42 "
        // subscribes to user_42.
        if (profileId.isBlank()) return
        Log.d("FCM", "Subscribing to private winner topic: user_$profileId")
        NotificationHelper.onLogin(context, profileId)
    }

    @JavascriptInterface
    fun clearProfileId() {
        Log.d("FCM", "Unsubscribing from user topic on logout")
        // The helper unsubscribes only when an ID is saved, and it always clears the saved ID.
        NotificationHelper.onLogout(context)
    }

    /**
     * Called by JavaScript on successful login.
     * Subscribes to user_{profileId} topic.
     */
    @JavascriptInterface
    fun onLogin(profileId: String?) {
        // Unlike setProfileId, this method accepts null from JavaScript and logs a warning instead
        // of subscribing.
        if (profileId.isNullOrBlank()) {
            Log.w(TAG, "onLogin called with null or blank profileId")
            return
        }
        setProfileId(profileId)
    }

    /**
     * Called by JavaScript on logout.
     * Unsubscribes from the user topic.
     */
    @JavascriptInterface
    fun onLogout() {
        clearProfileId()
    }

    /**
     * Lets the web page subscribe to any topic.
     */
    @JavascriptInterface
    fun subscribeToTopic(topic: String) {
        if (topic.isBlank()) return
        // The method returns before the task finishes, so the page gets no success or failure
        // result.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i(TAG, "JS requested subscribe to topic '$topic' succeeded")
                } else {
                    Log.e(TAG, "JS requested subscribe to topic '$topic' failed", task.exception)
                }
            }
    }

    /**
     * Lets the web page unsubscribe from any topic.
     */
    @JavascriptInterface
    fun unsubscribeFromTopic(topic: String) {
        if (topic.isBlank()) return
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i(TAG, "JS requested unsubscribe from topic '$topic' succeeded")
                } else {
                    Log.e(TAG, "JS requested unsubscribe from topic '$topic' failed", task.exception)
                }
            }
    }

    /**
     * Exposes the saved user profile ID from local storage.
     */
    @JavascriptInterface
    fun getProfileId(): String {
        // The method returns an empty string instead of null when no ID is saved.
        return NotificationHelper.getSavedProfileId(context) ?: ""
    }

    /**
     * Checks if the app has POST_NOTIFICATIONS permission.
     */
    @JavascriptInterface
    fun isNotificationPermissionGranted(): Boolean {
        // Before Android 13 there is no runtime notification permission, so the method reports
        // true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Requests POST_NOTIFICATIONS permission explicitly from the user.
     */
    @JavascriptInterface
    fun requestNotificationPermission() {
        // If the context is not MainActivity, the request does nothing. The UI-thread hop is
        // needed because WebView calls interface methods off the main thread.
        val activity = context as? MainActivity
        activity?.runOnUiThread {
            activity.requestNotificationPermissionExplicitly()
        }
    }
}
