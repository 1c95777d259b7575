/*
 * Turns each incoming SMS broadcast into a chat notification through CallNotifications.showChat.
 * It shows only the sender and body of the first decoded message part.
 */
package com.jaltarel.phone.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.jaltarel.phone.call.CallNotifications

/**
 * يستقبل الرسائل النصية الواردة ويُظهر إشعاراً بمرسل أول جزء منها ونصه.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action sent to this receiver is ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Later array entries are dropped, so a message split across several parts shows only the
        // first part's text.
        val first = messages.firstOrNull() ?: return
        // With no sender address, the Arabic fallback label fills the sender slot in the title.
        val from = first.displayOriginatingAddress ?: "رسالة نصية"
        val body = first.displayMessageBody ?: ""
        CallNotifications.showChat(context, "رسالة نصية — $from", body)
    }
}
