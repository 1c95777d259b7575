/*
 * Feeds SIM calls to the app's in-call and screening services the way telecom would, and checks
 * what the app shows and what it sends back. Ringing calls are built through the hidden Call
 * constructor by reflection, with an adapter proxy that records in sent the name of each command a
 * call sends. Button presses can then be checked against rejectCall, answerCall and
 * disconnectCall. The screening test seeds a directory name, a locally blocked number and three
 * spam reports, then passes incoming call details to the screening service and reads both its
 * response and the caller-ID notification.
 */
package com.jaltarel.phone

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.internal.telecom.IInCallAdapter
import com.jaltarel.phone.call.CallNotifications
import com.jaltarel.phone.call.PhoneInCallService
import com.jaltarel.phone.call.PhoneScreeningService
import com.jaltarel.phone.call.PstnCallActivity
import com.jaltarel.phone.call.PstnCalls
import com.jaltarel.phone.data.DirectoryApi
import com.jaltarel.phone.data.Identity
import com.jaltarel.phone.data.PhoneNumbers
import com.jaltarel.phone.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.reflect.Proxy

/** Jobs 12 and 13: SIM calls handed over by the system while the app is the dialer and screener. */
@RunWith(RobolectricTestRunner::class)
class SimCallTest {
    @get:Rule
    val rule = createAndroidComposeRule<PstnCallActivity>()

    /** What the calls asked telecom to do. */
    private val sent = mutableListOf<String>()

    /**
     * Builds a ringing call whose commands all land in sent: the proxy handles every
     * IInCallAdapter method by recording its name and returning null. Constructor arguments are
     * passed by type through ReflectionHelpers, and the details are set separately so that the
     * call has a tel: handle.
     */
    private fun ringing(number: String): Call {
        val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ ->
            sent.add(m.name); null
        } as IInCallAdapter
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null),
            from(String::class.java, number), from(InCallAdapter::class.java, InCallAdapter(adapter)),
            from(Int::class.javaPrimitiveType, Call.STATE_RINGING), from(String::class.java, "pkg"),
            from(Int::class.javaPrimitiveType, 35))
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).build())
        return call
    }

    @Test
    fun ringingSimCall_showsScreen_rejectAnswerHangUpReachTheCall() {
        // The service is bound before any call is added; the first added call then starts
        // PstnCallActivity.
        val svc = Robolectric.buildService(PhoneInCallService::class.java).create().get()
        svc.onBind(Intent())
        svc.onCallAdded(ringing("+201001234567"))
        assertEquals(PstnCallActivity::class.java.name,
            shadowOf(rule.activity.application).nextStartedActivity.component?.className)
        assertEquals(Call.STATE_RINGING, PstnCalls.state.value.state)
        // The incoming number is shown grouped, +201001234567 as +20 100 123 4567.
        rule.onNodeWithText("+20 100 123 4567").assertExists()
        rule.onNodeWithText("مكالمة واردة").assertExists()
        rule.onNodeWithContentDescription("رفض").performClick()
        // Rejecting sends exactly one command to telecom.
        assertEquals(listOf("rejectCall"), sent)

        val call = ringing("+201007654321")
        svc.onCallAdded(call)
        rule.onNodeWithContentDescription("رد").performClick()
        // Answering only sends answerCall; the test moves the call to ACTIVE itself and notifies
        // its callbacks, after which the timer shows 0:00.
        shadowOf(call).setState(Call.STATE_ACTIVE)
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        rule.onNodeWithText("0:00").assertExists()
        rule.onNodeWithContentDescription("إنهاء").performClick()
        assertEquals(listOf("rejectCall", "answerCall", "disconnectCall"), sent)
        // Removing the call from the service after the disconnect leaves the ended screen showing.
        svc.onCallRemoved(call)
        rule.onNodeWithText("انتهت المكالمة").assertExists()
    }

    @Test
    fun screening_rejectsBlockedNumber_allowsOthers_andShowsCallerId() {
        backendUrl
        val ctx = rule.activity.application
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "dev-scr")
        runBlocking {
            DirectoryApi.contribute(Identity("d", "scr-b", "scr-b@example.com"), "01002220002", "Basma", true)
            Store(ctx).saveIdentity("scr-a", "scr-a@example.com")
            // The block list holds canonical numbers, so the local number is converted before
            // being blocked.
            Store(ctx).blockNumber(PhoneNumbers.canonical("01002220001"))
        }
        val svc = Robolectric.setupService(PhoneScreeningService::class.java)
        // Screens one incoming call, then waits until the service's last response belongs to these
        // exact details, compared by identity, so an earlier response is never mistaken for this
        // one.
        fun screen(number: String): Call.Details {
            val d = CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.parse("tel:$number")).build()
            svc.onScreenCall(d)
            idleUntil { shadowOf(svc).lastRespondToCallInput.map { it.callDetails === d }.orElse(false) }
            return d
        }
        screen("01002220001")
        val rejected = shadowOf(svc).lastRespondToCallInput.get().callResponse
        // The blocked number is both disallowed and rejected, while Basma's number is allowed
        // through.
        assertTrue(rejected.disallowCall && rejected.rejectCall)
        screen("01002220002")
        assertFalse(shadowOf(svc).lastRespondToCallInput.get().callResponse.disallowCall)

        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // The caller-ID notification appears after screening returns, so the test idles until it
        // is posted.
        idleUntil { nm.activeNotifications.any { it.id == CallNotifications.CALLER_ID_ID } }
        val n = nm.activeNotifications.first { it.id == CallNotifications.CALLER_ID_ID }.notification
        assertEquals("المتصل: Basma", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's channel is checked by the general channel's localised name.
        assertEquals(ctx.getString(R.string.general_channel_name), nm.getNotificationChannel(n.channelId).name)

        // A number three accounts reported, with no name in the directory, is still announced as spam.
        runBlocking { for (i in 1..3) DirectoryApi.report(Identity("d", "scr-r$i", "r$i@example.com"), "201002220003", "spam") }
        // The reports were filed under 201002220003 while the call arrives as 01002220003; with no
        // directory name, the title falls back to the grouped international number.
        screen("01002220003")
        idleUntil { nm.activeNotifications.any { it.notification.extras.getString(Notification.EXTRA_TITLE) == "المتصل: +20 100 222 0003" } }
        val spam = nm.activeNotifications.first { it.id == CallNotifications.CALLER_ID_ID }.notification
        assertEquals("⚠ مُبلَّغ عنه كسبام", spam.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
