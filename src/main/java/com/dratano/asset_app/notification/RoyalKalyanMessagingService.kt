package com.dratano.asset_app.notification

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RoyalKalyanMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "RoyalKalyanFCM"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        
        // 1. Extract title and body from standard notification block or fallback to data block
        var title = remoteMessage.notification?.title ?: data["title"]
        var body = remoteMessage.notification?.body ?: data["body"]

        // If standard notification is missing, generate fallback messages based on type
        if (title == null) {
            val type = data["type"]
            if (type == "result") {
                val marketName = data["marketName"] ?: "Market"
                title = "📢 $marketName Result"
            } else if (type == "win") {
                title = "🎉 You Won!"
            }
        }

        if (body == null) {
            val type = data["type"]
            if (type == "result") {
                val marketName = data["marketName"] ?: "Market"
                body = "Result updated for $marketName"
            } else if (type == "win") {
                val marketName = data["marketName"] ?: "Market"
                body = "Congratulations! You won on $marketName result."
            }
        }

        // 2. Extract link from data block. If not available, construct a sensible default.
        val link = data["link"] ?: if (data["type"] == "win") "/app/winning-history" else "/app"

        Log.d(TAG, "FCM message received from: ${remoteMessage.from}, title: $title, body: $body, link: $link, data: $data")

        // 3. Display system notification (helper will automatically check permissions and create channels)
        NotificationHelper.showNotification(
            context = applicationContext,
            title = title,
            body = body,
            link = link,
            data = data
        )
    }

    /**
     * Called if the FCM registration token is updated.
     * We resubscribe to the topics on the device to keep the subscription consistent.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM Registration Token refreshed")

        // Resubscribe to the general market results topic
        NotificationHelper.subscribeToMarketResults()

        // Resubscribe to the saved user topic if they are logged in
        NotificationHelper.resubscribeSavedUserTopicIfAny(applicationContext)
    }
}
