package com.dratano.asset_app.notification

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.firebase.messaging.FirebaseMessaging

class AndroidBridge(private val context: Context? = null) {

    // Store the currently subscribed topic to safely unsubscribe later.
    private var currentProfileId: String? = null

    /**
     * Subscribe logged-in user to their private FCM topic.
     * Topic format: user_{profileId}.
     *
     * Re-logins are safe: an already-subscribed profileId is a no-op, and
     * switching accounts unsubscribes the previous topic first.
     */
    @JavascriptInterface
    fun setProfileId(profileId: String) {
        if (profileId.isBlank() || profileId == currentProfileId) return

        // Unsubscribe from previous topic if exists
        currentProfileId?.let {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("user_$it")
        }

        currentProfileId = profileId
        Log.d("FCM", "Subscribing to private winner topic: user_$profileId")
        FirebaseMessaging.getInstance()
            .subscribeToTopic("user_$profileId")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "✅ Successfully subscribed to user_$profileId")
                } else {
                    Log.e("FCM", "❌ Failed to subscribe to user_$profileId", task.exception)
                }
            }

        // Also update NotificationHelper to ensure consistency and shared topic subscription
        context?.let { NotificationHelper.onLogin(it, profileId) }
    }

    /**
     * Unsubscribe user from private topic on logout.
     */
    @JavascriptInterface
    fun clearProfileId() {
        currentProfileId?.let {
            Log.d("FCM", "Unsubscribing from user_$it on logout")
            FirebaseMessaging.getInstance()
                .unsubscribeFromTopic("user_$it")
            currentProfileId = null
        }

        context?.let { NotificationHelper.onLogout(it) }
    }

    @JavascriptInterface
    fun onLogin(profileId: String?) {
        if (!profileId.isNullOrBlank()) {
            setProfileId(profileId)
        }
    }

    @JavascriptInterface
    fun onLogout() {
        clearProfileId()
    }
}
