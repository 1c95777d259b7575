/*
 * Exercises the push messaging service directly, without an activity. A new token is saved locally
 * and registered on the backend for the stored identity. A call push posts an incoming-call
 * notification and brings signaling up, a chat push posts a chat notification, and a push carrying
 * only a notification payload posts nothing. The test then starts the call foreground service and
 * checks its ongoing notification and the names of the calls and chat channels. The identity must
 * be stored before the service runs, because the token is registered under push-a.
 */
package com.jaltarel.phone

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.jaltarel.phone.backend.Backend
import com.jaltarel.phone.call.CallForegroundService
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallNotifications
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.data.Store
import com.jaltarel.phone.fcm.PhoneMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 20 and 21: push messages, the notification channels and the call service. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun push_savesAndRegistersToken_wakesSignalingOnCall_andNotifies() {
        backendUrl
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "dev-push")
        val store = Store(ctx)
        runBlocking { store.saveIdentity("push-a", "push-a@example.com") }
        val svc = Robolectric.setupService(PhoneMessagingService::class.java)

        svc.onNewToken("tok-1")
        // Registration runs asynchronously, so the test idles until both the local store and the
        // backend's token list for push-a hold the token.
        idleUntil { runBlocking { store.fcmToken() } == "tok-1" && "tok-1" in Backend.pushTokens["push-a"].orEmpty() }

        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Extras of the active notification with this id, or null when none is posted.
        fun posted(id: Int) = nm.activeNotifications.firstOrNull { it.id == id }?.notification?.extras
        // A call push shows the caller from from_label and, as the next wait shows, connects
        // signaling.
        svc.onMessageReceived(RemoteMessage(mapOf("type" to "call", "from_label" to "X")))
        assertEquals("مكالمة واردة من X", posted(CallNotifications.INCOMING_ID)?.getString(Notification.EXTRA_TEXT))
        idleUntil { CallManager.signaling.state.value == SignalingState.CONNECTED }
        svc.onMessageReceived(RemoteMessage(mapOf("type" to "chat")))
        assertEquals("رسالة جديدة — مرسال", posted(CallNotifications.CHAT_ID)?.getString(Notification.EXTRA_TITLE))
        // Cleared so that the next check sees only what the following push posts.
        nm.cancelAll()
        svc.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("T", " ")))
        assertTrue(nm.activeNotifications.isEmpty())

        // Creates the service and delivers one start command; the shadow records the id passed to
        // startForeground.
        val fg = shadowOf(Robolectric.buildService(CallForegroundService::class.java).create().startCommand(0, 1).get())
        assertEquals(CallNotifications.ONGOING_ID, fg.lastForegroundNotificationId)
        assertEquals(ctx.getString(R.string.call_channel_name), nm.getNotificationChannel("calls").name)
        assertEquals(ctx.getString(R.string.chat_channel_desc), nm.getNotificationChannel("chat").description)
    }
}
