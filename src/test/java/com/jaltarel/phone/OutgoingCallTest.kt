/*
 * Places in-app calls from the view model against the test backend, with a scripted second user,
 * out-b, acting as the callee over signaling. Both accounts are bound to phone numbers first, and
 * the test waits until signaling is connected and the trial is loaded before dialling. It checks
 * the refusals for calling oneself and for an unregistered number, then an answered call with
 * mute, speaker and hang-up driven through the call screen while the foreground call service
 * starts and stops. Last come the busy and reject replies, which end the call and return to IDLE
 * after a delay.
 */
package com.jaltarel.phone

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jaltarel.phone.call.CallForegroundService
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallPhase
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.data.ChatApi
import com.jaltarel.phone.data.Identity
import com.jaltarel.phone.ui.AppViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 10 (and the call service of job 21): an in-app call placed from the view model. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun outgoingCall_connectsTogglesHangsUp_andEndsWithPeerMessages() {
        // Only read, its value unused, before the backend calls below.
        backendUrl
        runBlocking {
            // Binds both accounts so that 01001110001 resolves to out-b, while 01001110000 is the
            // caller's own number.
            ChatApi.bindPhone(Identity("d", "out-a", "out-a@example.com"), "01001110000")
            ChatApi.bindPhone(Identity("d", "out-b", "out-b@example.com"), "01001110001")
        }
        val b = Peer("out-b")
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-out")
        // Launched on the view model's scope rather than blocking; the wait below gives the store
        // write and the connection that follows time to complete.
        vm.viewModelScope.launch { vm.store.saveIdentity("out-a", "out-a@example.com", "A") }
        idleUntil { CallManager.signaling.state.value == SignalingState.CONNECTED && vm.trial.value != null }
        val app = shadowOf(rule.activity.application)
        val state = CallManager.state

        // Waits for the next view-model message, returns its text and clears it, so each refusal
        // is read on its own and the next wait cannot see the previous one.
        fun message(): String? { idleUntil { vm.message.value != null }; return vm.message.value?.text.also { vm.clearMessage() } }
        vm.callInApp("01001110000", "", false)
        assertEquals("لا يمكنك الاتصال بنفسك", message())
        vm.callInApp("01009999999", "", false)
        assertEquals("هذا الرقم غير مسجّل في نجم فون — جرّب مكالمة الشريحة", message())

        vm.callInApp("01001110001", "Bob", false)
        // The callee receives the offer with an SDP body; the answer sent back to out-a moves the
        // call to IN_CALL.
        assertTrue(b.next("call-offer").getString("sdp").startsWith("v=0"))
        assertEquals(CallForegroundService::class.java.name, app.nextStartedService.component?.className)
        b.send(JSONObject().put("type", "call-answer").put("to", "out-a").put("sdp", "v=0\r\n"))
        idleUntil { state.value.phase == CallPhase.IN_CALL }
        rule.onNodeWithText("Bob").assertExists()
        rule.onNodeWithContentDescription("كتم").performClick()
        rule.onNodeWithContentDescription("مكبر الصوت").performClick()
        assertTrue(state.value.muted && state.value.speaker)
        // Hanging up sends call-end to the peer, returns the call to IDLE and stops the foreground
        // service started above.
        rule.onNodeWithContentDescription("إنهاء").performClick()
        b.next("call-end")
        assertEquals(CallPhase.IDLE, state.value.phase)
        assertEquals(CallForegroundService::class.java.name, app.nextStoppedService.component?.className)

        // Each refusal is tried in turn, and each ends the call with its own message on screen.
        for ((reply, text) in listOf("call-busy" to "الطرف الآخر مشغول أو غير متاح", "call-reject" to "رفض الطرف الآخر المكالمة")) {
            vm.callInApp("01001110001", "Bob", false)
            b.next("call-offer")
            b.send(JSONObject().put("type", reply).put("to", "out-a"))
            idleUntil { state.value.phase == CallPhase.ENDED }
            rule.onNodeWithText(text).assertExists()
            // Three seconds of main-looper time pass, after which the ended call is back to IDLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(CallPhase.IDLE, state.value.phase)
        }
        b.close()
    }
}
