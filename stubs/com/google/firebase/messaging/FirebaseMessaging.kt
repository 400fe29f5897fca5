/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which can't run here (it needs Google
 * Play services and Google's push servers). It keeps this device's topic subscriptions and answers
 * with real play-services-tasks Tasks.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    private val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> = update(topic) { topics.add(it) }

    fun unsubscribeFromTopic(topic: String): Task<Void> = update(topic) { topics.remove(it) }

    private fun update(topic: String, change: (String) -> Unit): Task<Void> {
        if (!TOPIC_NAME.matches(topic)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        synchronized(topics) { change(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
