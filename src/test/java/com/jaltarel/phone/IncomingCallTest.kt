/*
 * Plays a full incoming-call sequence against the signaling server, with two Peer clients, b and
 * c, calling the account in-a. The app is signed in by setting ANDROID_ID and saving an identity
 * straight into the view model's store. The test then waits for the signaling connection. b's
 * offer rings and starts IncomingCallActivity, while c's overlapping offer gets call-busy.
 * Answering sends call-answer and reaches IN_CALL, and b's call-end returns the phase to IDLE. A
 * second offer from b is then rejected from the screen.
 */
package com.jaltarel.phone

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallPhase
import com.jaltarel.phone.call.IncomingCallActivity
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.ui.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: a call offered over signaling rings, is accepted or rejected; a second caller gets busy. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun incomingCall_rings_acceptAnswers_secondCallerBusy_rejectSendsReject() {
        backendUrl
        val b = Peer("in-b")
        val c = Peer("in-c")
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // A fixed device id is set before the identity is saved, so it is in place for the
        // signaling session.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-in")
        vm.viewModelScope.launch { vm.store.saveIdentity("in-a", "in-a@example.com", "A") }
        // Nothing below can be offered until the app's signaling link is connected.
        idleUntil { CallManager.signaling.state.value == SignalingState.CONNECTED }
        val state = CallManager.state
        // Every offer targets in-a with a minimal SDP and video false, so the ringing screen shows
        // the voice-call text.
        fun offer(p: Peer) = p.send(JSONObject().put("type", "call-offer").put("to", "in-a").put("sdp", "v=0\r\n").put("video", false))

        offer(b)
        // A candidate sent while ringing is kept for the accepted call.
        b.send(JSONObject().put("type", "ice-candidate").put("to", "in-a").put("candidate", "candidate:1 1 udp 2122260223 10.0.0.2 50000 typ host"))
        idleUntil { state.value.phase == CallPhase.INCOMING_RINGING }
        assertEquals(IncomingCallActivity::class.java.name,
            shadowOf(rule.activity.application).nextStartedActivity.component?.className)
        rule.onNodeWithText("مكالمة صوتية واردة").assertExists()
        offer(c)
        // c's offer arrives while b's is ringing; it must be answered busy, and the ringing call
        // must still belong to in-b.
        c.next("call-busy")
        assertEquals("in-b", state.value.peerGoogleId)

        rule.onNodeWithContentDescription("رد").performClick()
        assertTrue(b.next("call-answer").getString("sdp").startsWith("v=0"))
        // Both the phase and the engine's ICE state are checked, since the phase alone could be
        // reached before media connects.
        idleUntil { state.value.phase == CallPhase.IN_CALL && CallManager.engine().iceState.value == "CONNECTED" }
        b.send(JSONObject().put("type", "call-end").put("to", "in-a"))
        idleUntil { state.value.phase == CallPhase.IDLE }

        offer(b)
        idleUntil { state.value.phase == CallPhase.INCOMING_RINGING }
        rule.onNodeWithContentDescription("رفض").performClick()
        b.next("call-reject")
        // Checked right after call-reject arrives, with no idle wait, so the phase must already be
        // IDLE by the time the reject is sent.
        assertEquals(CallPhase.IDLE, state.value.phase)
        b.close()
        c.close()
    }
}
