/*
 * Tracks one telecom Call at a time and republishes its state, the audio mute and route, and the
 * time it first became active as an immutable snapshot in a StateFlow. The service registers
 * itself and hands calls in through attach and detach. Call callbacks and onAudioStateChanged each
 * rebuild the snapshot through publish. Screen commands go to the Call (answer, reject, hang up)
 * or to the bound service (mute, speaker), and do nothing when that target is null.
 */
package com.jaltarel.phone.call

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ينسّق المكالمة العادية (PSTN) بين خدمة المكالمات وشاشة المكالمة.
 *
 * الخدمة تُمرّر إليه الـ Call/الصوت، والشاشة تستهلك [state] وتُوجّه إليه الأوامر.
 */
object PstnCalls {

    /** نسخة الخدمة النشطة — لأوامر الصوت (كتم/مكبر). */
    private var service: PhoneInCallService? = null

    private val _state = MutableStateFlow(PstnCallUiState())
    val state: StateFlow<PstnCallUiState> = _state

    private var call: Call? = null
    /**
     * Set on the first publish that sees STATE_ACTIVE and kept after that, so the shown call
     * duration doesn't restart on later changes. attach resets it.
     */
    private var connectedAtMs: Long = 0L

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = publish()
        override fun onDetailsChanged(call: Call, details: Call.Details) = publish()
    }

    fun onServiceBound(svc: PhoneInCallService) { service = svc }
    fun onServiceUnbound() { service = null }

    fun attach(call: Call) {
        // Unregister from the previous call so its callbacks can't overwrite the new call's
        // snapshot.
        this.call?.unregisterCallback(callback)
        this.call = call
        this.connectedAtMs = 0L
        call.registerCallback(callback)
        publish()
    }

    fun detach(call: Call) {
        if (this.call === call) {
            call.unregisterCallback(callback)
            this.call = null
            // A fresh snapshot leaves hasCall false. A detach for a call other than the tracked
            // one is ignored.
            _state.value = PstnCallUiState(state = Call.STATE_DISCONNECTED)
        }
    }

    private fun publish() {
        val c = call ?: return
        val st = c.state
        if (st == Call.STATE_ACTIVE && connectedAtMs == 0L) {
            connectedAtMs = System.currentTimeMillis()
        }
        // With no bound service, both muted and speaker are published as false.
        val audio = service?.callAudioState
        _state.value = PstnCallUiState(
            number = c.details?.handle?.schemeSpecificPart.orEmpty(),
            state = st,
            muted = audio?.isMuted ?: false,
            speaker = audio?.route == CallAudioState.ROUTE_SPEAKER,
            connectedAtMs = connectedAtMs,
            hasCall = true,
        )
    }

    /** يُستدعى عند تغيّر مسار/كتم الصوت ليتحدّث العرض. */
    fun onAudioStateChanged() = publish()

    // ── الأوامر من الشاشة ───────────────────────────────────────────
    fun answer() { call?.answer(VideoProfile.STATE_AUDIO_ONLY) }
    fun reject() {
        val c = call ?: return
        // A ringing call is rejected without a reply text. A call in any other state is
        // disconnected.
        if (c.state == Call.STATE_RINGING) c.reject(false, null) else c.disconnect()
    }
    fun hangup() { call?.disconnect() }
    fun setMuted(muted: Boolean) { service?.setMuted(muted) }
    fun setSpeaker(on: Boolean) {
        service?.setAudioRoute(
            if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
        )
    }
}
