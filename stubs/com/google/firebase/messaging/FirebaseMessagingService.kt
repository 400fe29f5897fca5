/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which can't run here. A push
 * reaches the app by starting the service: action com.google.firebase.MESSAGING_EVENT delivers a
 * message built from the intent's string extras ("from" is the sender, "notification.title" and
 * "notification.body" make the notification block, every other extra is data); action
 * com.google.firebase.messaging.NEW_TOKEN with extra "token" reports a new registration token.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(toRemoteMessage(intent))
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun toRemoteMessage(intent: Intent): RemoteMessage {
        val extras = intent.extras
        val strings = extras?.keySet().orEmpty()
            .mapNotNull { key -> extras?.getString(key)?.let { key to it } }
            .toMap()
        val title = strings[EXTRA_TITLE]
        val body = strings[EXTRA_BODY]
        val notification = if (title != null || body != null) RemoteMessage.Notification(title, body) else null
        return RemoteMessage(strings[EXTRA_FROM], strings - setOf(EXTRA_FROM, EXTRA_TITLE, EXTRA_BODY), notification)
    }

    private companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_FROM = "from"
        const val EXTRA_TITLE = "notification.title"
        const val EXTRA_BODY = "notification.body"
    }
}
