/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which can't run here: a delivered push
 * message, built by the FirebaseMessagingService stand-in from the intent that delivers it.
 */
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String>,
    val notification: Notification?
) {
    class Notification(val title: String?, val body: String?)
}
