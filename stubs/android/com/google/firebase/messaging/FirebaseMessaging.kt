// Stand-in for Firebase Cloud Messaging: the real SDK needs Google's servers. The push host
// builds RemoteMessage objects and hands them to the app's service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

class FirebaseMessaging private constructor() {

    /** The install's token, made once and kept in the app's preferences; listeners run at once. */
    val token: Task<String>
        get() {
            val value = installToken()
            return object : Task<String>() {
                override fun addOnSuccessListener(listener: OnSuccessListener<String>): Task<String> {
                    listener.onSuccess(value)
                    return this
                }
            }
        }

    @Synchronized
    private fun installToken(): String {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Context
        val prefs = app.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
        prefs.getString("token", null)?.let { return it }
        val bytes = ByteArray(96).also { SecureRandom().nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        prefs.edit().putString("token", token).apply()
        return token
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
