package com.dratano.asset_app.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.dratano.asset_app.MainActivity
import com.dratano.asset_app.R
import java.util.concurrent.atomic.AtomicInteger

object NotificationHelper {

    private const val TAG = "NotificationHelper"

    // SharedPreferences file name and keys for storing user profile ID locally
    private const val PREFS_NAME = "royal_kalyan_fcm_prefs"
    private const val KEY_PROFILE_ID = "saved_profile_id"

    // Notification Channel identifiers
    const val CHANNEL_ID = "royal_kalyan_notifications"
    const val CHANNEL_NAME = "Market Results & Wins"
    const val CHANNEL_DESCRIPTION = "Instant notifications for market results and winning announcements"

    // Custom FCM intent extra keys
    const val EXTRA_NOTIFICATION_LINK = "link"
    const val EXTRA_NOTIFICATION_TYPE = "type"
    const val EXTRA_NOTIFICATION_DATA = "notification_data"

    // Topics
    const val TOPIC_MARKET_RESULTS = "market_results"

    // Incrementing counter to display multiple notifications simultaneously
    private val notificationIdCounter = AtomicInteger(1001)

    /**
     * Creates the High-Importance Notification Channel with LED lights, vibration, and sound.
     * Safe to call multiple times (channels are immutable and only created once).
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableLights(true)
                lightColor = Color.parseColor("#ECB000") // Brand gold color
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 250, 250, 250) // Custom vibration
                setShowBadge(true)
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Notification channel '$CHANNEL_ID' created or verified.")
        }
    }

    /**
     * Subscribes to the general market results topic immediately.
     */
    fun subscribeToMarketResults(onComplete: ((Boolean) -> Unit)? = null) {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_MARKET_RESULTS)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i(TAG, "Successfully subscribed to topic: $TOPIC_MARKET_RESULTS")
                    onComplete?.invoke(true)
                } else {
                    Log.e(TAG, "Failed to subscribe to topic: $TOPIC_MARKET_RESULTS", task.exception)
                    onComplete?.invoke(false)
                }
            }
    }

    /**
     * Subscribes to the logged-in user's topic (user_{profileId}).
     * Unsubscribes from the previous stored profile ID if it differs.
     */
    fun onLogin(context: Context, profileId: String, onComplete: ((Boolean) -> Unit)? = null) {
        val cleanProfileId = profileId.trim()
        if (cleanProfileId.isEmpty()) {
            Log.w(TAG, "onLogin called with empty profileId")
            onComplete?.invoke(false)
            return
        }

        val prefs = getPrefs(context)
        val oldProfileId = prefs.getString(KEY_PROFILE_ID, null)

        // If the old profile ID is different, unsubscribe from it first
        if (!oldProfileId.isNullOrBlank() && oldProfileId != cleanProfileId) {
            val oldTopic = "user_$oldProfileId"
            FirebaseMessaging.getInstance().unsubscribeFromTopic(oldTopic)
                .addOnCompleteListener {
                    Log.i(TAG, "Unsubscribed previous user topic: $oldTopic")
                }
        }

        // Persist the new profile ID locally
        prefs.edit().putString(KEY_PROFILE_ID, cleanProfileId).apply()

        // Subscribe to the new user topic
        val newTopic = "user_$cleanProfileId"
        FirebaseMessaging.getInstance().subscribeToTopic(newTopic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i(TAG, "Successfully subscribed to user topic: $newTopic")
                    onComplete?.invoke(true)
                } else {
                    Log.e(TAG, "Failed to subscribe to user topic: $newTopic", task.exception)
                    onComplete?.invoke(false)
                }
            }

        // Ensure market_results topic is still active
        subscribeToMarketResults()
    }

    /**
     * Unsubscribes from the stored user's topic when logging out.
     */
    fun onLogout(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val prefs = getPrefs(context)
        val savedProfileId = prefs.getString(KEY_PROFILE_ID, null)

        if (!savedProfileId.isNullOrBlank()) {
            val topic = "user_$savedProfileId"
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.i(TAG, "Successfully unsubscribed from topic: $topic")
                        onComplete?.invoke(true)
                    } else {
                        Log.e(TAG, "Failed to unsubscribe from topic: $topic", task.exception)
                        onComplete?.invoke(false)
                    }
                }
        } else {
            onComplete?.invoke(true)
        }

        // Always clear the stored ID
        prefs.edit().remove(KEY_PROFILE_ID).apply()
    }

    /**
     * Retrieves the saved local profile ID.
     */
    fun getSavedProfileId(context: Context): String? {
        return getPrefs(context).getString(KEY_PROFILE_ID, null)
    }

    /**
     * Re-subscribes to the saved user's topic if a profile ID is saved.
     */
    fun resubscribeSavedUserTopicIfAny(context: Context) {
        val savedProfileId = getSavedProfileId(context)
        if (!savedProfileId.isNullOrBlank()) {
            val topic = "user_$savedProfileId"
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "Re-verified user topic subscription: $topic")
                    } else {
                        Log.w(TAG, "Could not re-verify topic: $topic", task.exception)
                    }
                }
        }
    }

    /**
     * Builds and displays a system notification.
     */
    fun showNotification(
        context: Context,
        title: String?,
        body: String?,
        link: String?,
        data: Map<String, String> = emptyMap()
    ) {
        // Ensure channel exists
        createNotificationChannel(context)

        // Check notification permissions for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted. Cannot show notification.")
                return
            }
        }

        // Prepare title and body defaults
        val finalTitle = title.takeIf { !it.isNullOrBlank() } ?: context.getString(R.string.app_name)
        val finalBody = body ?: ""

        // Determine final URL link (prioritize explicit parameter -> link data key -> default to /app)
        val finalLink = link ?: data[EXTRA_NOTIFICATION_LINK] ?: "/app"

        // Create intent to open MainActivity with notification parameters
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NOTIFICATION_LINK, finalLink)
            putExtra(EXTRA_NOTIFICATION_TYPE, data[EXTRA_NOTIFICATION_TYPE])
            // Append other data items as extras for completeness, keeping the link chosen above
            for ((k, v) in data) {
                if (k != EXTRA_NOTIFICATION_LINK) putExtra(k, v)
            }
        }

        // Generate a unique request code for PendingIntent to avoid clobbering
        val requestCode = (System.currentTimeMillis() % 100000).toInt()
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Set notification sound
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Build the notification
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(finalTitle)
            .setContentText(finalBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(finalBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.parseColor("#ECB000")) // Brand color accent for notification badge circles
            .setAutoCancel(true)
            .setSound(soundUri)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationId = notificationIdCounter.incrementAndGet()
        
        try {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            notificationManagerCompat.notify(notificationId, builder.build())
            Log.i(TAG, "Notification posted (id=$notificationId, title=$finalTitle, link=$finalLink)")
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException while posting notification", e)
        }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
