/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved locally and, once the stored
 * identity is complete, registered with the signaling server on a background coroutine. Incoming
 * messages are sorted into a call alert, a chat notification or a general notification. Call
 * markers are checked first, so a payload carrying both call and chat markers shows only the call
 * alert. The companion function runs the same save-then-register path on demand.
 */
package com.jaltarel.phone.fcm

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallNotifications
import com.jaltarel.phone.data.SignalingApi
import com.jaltarel.phone.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * يستقبل رموز FCM الجديدة ويسجّلها في السيرفر، ويعرض الرسائل.
 */
class PhoneMessagingService : FirebaseMessagingService() {

    /**
     * The SupervisorJob means one failed launch does not cancel the scope for later tokens.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        scope.launch {
            val store = Store(applicationContext)
            // The token is saved before the identity check, so it is kept even when registration
            // is skipped.
            store.saveFcmToken(token)
            val id = store.identityNow()
            if (id.isComplete) SignalingApi.registerPushToken(id, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // With no "type" key, a notification payload yields "notification" and a data-only message
        // yields "", which matches no branch and falls through to the general case.
        val type = data["type"] ?: message.notification?.let { "notification" } ?: ""

        // رسالة نداء واردة — نعرض تنبيه المكالمة
        if (type.contains("call") || data.containsKey("call_offer") || data.containsKey("offer")) {
            // نُعلم CallManager بوجود نداء معلق
            CallManager.onFcmCallHint()
            // The caller label prefers "from_label", then "from", then a fixed default caption.
            val from = data["from_label"] ?: data["from"] ?: "مكالمة واردة"
            CallNotifications.showIncoming(applicationContext, from)
            return
        }

        // رسالة دردشة
        if (type.contains("chat") || data.containsKey("message_id")) {
            val title = message.notification?.title ?: "رسالة جديدة — مرسال"
            CallNotifications.showChat(applicationContext, title, "لديك رسالة جديدة في الشات")
            return
        }

        // إشعار عام: يُعرض نصه إن لم يكن فارغاً
        val title = message.notification?.title ?: "مرسال"
        val body = message.notification?.body ?: ""
        // A blank body shows nothing, for example a data-only message of unknown type.
        if (body.isNotBlank()) {
            CallNotifications.showChat(
                applicationContext,
                title,
                body,
            )
        }
    }

    companion object {
        /** يزامن رمز FCM الحالي مع السيرفر */
        fun registerCurrentToken(context: Context) {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // Only the success result is handled, and the same save-then-register steps run on a
            // fresh IO scope.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    scope.launch {
                        val store = Store(context)
                        store.saveFcmToken(token)
                        val identity = store.identityNow()
                        if (identity.isComplete) SignalingApi.registerPushToken(identity, token)
                    }
                }
        }
    }
}
