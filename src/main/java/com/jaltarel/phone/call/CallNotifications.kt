package com.jaltarel.phone.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jaltarel.phone.MainActivity
import com.jaltarel.phone.R

/** Notification channels and the app's call, chat and caller-ID notifications. */
object CallNotifications {

    private const val CALL_CHANNEL = "calls"
    private const val CHAT_CHANNEL = "chat"
    private const val GENERAL_CHANNEL = "general"

    const val INCOMING_ID = 1001
    const val CHAT_ID = 1002
    const val ONGOING_ID = 1003
    const val CALLER_ID_ID = 1004

    /** Incoming in-app call: full-screen intent to [IncomingCallActivity]. */
    fun showIncoming(ctx: Context, from: String) {
        val pi = activityIntent(ctx, Intent(ctx, IncomingCallActivity::class.java))
        val n = NotificationCompat.Builder(ctx, channel(ctx, CALL_CHANNEL))
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText("مكالمة واردة من $from")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        post(ctx, INCOMING_ID, n)
    }

    fun showChat(ctx: Context, title: String, body: String) {
        val n = NotificationCompat.Builder(ctx, channel(ctx, CHAT_CHANNEL))
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(activityIntent(ctx, Intent(ctx, MainActivity::class.java)))
            .setAutoCancel(true)
            .build()
        post(ctx, CHAT_ID, n)
    }

    /** Caller ID for a ringing SIM call, from the directory lookup. */
    fun showCallerId(ctx: Context, name: String, spam: Boolean) {
        val n = NotificationCompat.Builder(ctx, channel(ctx, GENERAL_CHANNEL))
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("المتصل: $name")
            .setContentText(if (spam) "⚠ مُبلَّغ عنه كسبام" else null)
            .setContentIntent(activityIntent(ctx, Intent(ctx, MainActivity::class.java)))
            .setAutoCancel(true)
            .build()
        post(ctx, CALLER_ID_ID, n)
    }

    /** Notification of [CallForegroundService] while an in-app call is up. */
    fun ongoingCall(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, channel(ctx, CALL_CHANNEL))
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText("مكالمة جارية")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(activityIntent(ctx, Intent(ctx, IncomingCallActivity::class.java)))
            .build()

    private fun post(ctx: Context, id: Int, n: Notification) {
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return
        nm.notify(id, n)
    }

    private fun activityIntent(ctx: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            ctx, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Creates the channel (a no-op when it exists) and returns its id. */
    private fun channel(ctx: Context, id: String): String {
        val (name, desc, importance) = when (id) {
            CALL_CHANNEL -> Triple(R.string.call_channel_name, R.string.call_channel_desc, NotificationManager.IMPORTANCE_HIGH)
            CHAT_CHANNEL -> Triple(R.string.chat_channel_name, R.string.chat_channel_desc, NotificationManager.IMPORTANCE_DEFAULT)
            else -> Triple(R.string.general_channel_name, R.string.general_channel_desc, NotificationManager.IMPORTANCE_DEFAULT)
        }
        val ch = NotificationChannel(id, ctx.getString(name), importance).apply { description = ctx.getString(desc) }
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        return id
    }
}
