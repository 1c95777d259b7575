/*
 * Drives one call at a time between this device and a peer, keeping its progress in one observable
 * state that the UI reads. Outgoing calls go from IDLE to OUTGOING_RINGING, then to IN_CALL when
 * the peer's call-answer arrives. Incoming offers go to INCOMING_RINGING, then CONNECTING, then
 * IN_CALL once the local answer is produced. onSignal routes signaling messages by type, while a
 * lazily created engine builds offers and answers with TURN credentials fetched for the stored
 * identity. init must run first, and every ending path resets through cleanup.
 */
package com.jaltarel.phone.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager

import androidx.core.content.ContextCompat

import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.Identity
import com.jaltarel.phone.data.SignalingApi
import com.jaltarel.phone.data.Store
import com.jaltarel.phone.data.TurnCredentials

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Singleton owning the call lifecycle. */
object CallManager {

    /**
     * Launches run on the main dispatcher, so state updates from them happen on the main thread;
     * the supervisor job keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val signaling = SignalingClient()
    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state
    private var appContext: Context? = null
    private var engine: CallEngine? = null
    private var identity: Identity? = null

    /**
     * Must be called before any call action: it saves the application context, which engine()
     * dereferences with !!, and starts collecting incoming signals and errors.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        scope.launch { signaling.incoming.collect { onSignal(it) } }
        scope.launch {
            signaling.errors.collect { e ->
                if (_state.value.phase != CallPhase.IDLE)
                    _state.value = _state.value.copy(error = e)
            }
        }
    }

    fun engine(): CallEngine {
        var e = engine
        // Created on first use and kept in the field for later calls.
        if (e == null) { e = CallEngine(appContext!!).also { engine = it } }
        return e
    }

    suspend fun ensureConnected(store: Store) {
        identity = store.identityNow()
        // Without a stored identity nothing connects; an incomplete identity is still kept for
        // turn() but does not open the connection.
        val id = identity ?: return
        if (id.isComplete) signaling.connect(id)
    }

    private suspend fun turn(): TurnCredentials? {
        val id = identity ?: return null
        // Any result other than Ok yields null, and the engine then gets no TURN credentials.
        return (SignalingApi.mintTurn(id) as? ApiResult.Ok)?.value
    }

    fun startCall(peerGoogleId: String, peerLabel: String, video: Boolean) {
        // A start request in any non-idle phase is ignored.
        if (_state.value.phase != CallPhase.IDLE) return
        _state.value = CallState(CallPhase.OUTGOING_RINGING, peerGoogleId, peerLabel, video)
        startForeground()
        scope.launch {
            val eng = engine()
            // Registered before the offer is created, so the candidates gathered for it are sent
            // to this peer.
            eng.setOnLocalIce { signaling.send(Signaling.ice(peerGoogleId, it)) }
            val ice = turn()
            eng.createOffer(ice, video,
                onOfferReady = { sdp ->
                    val sent = signaling.send(Signaling.offer(peerGoogleId, sdp, video))
                    if (!sent) endWithError("تعذّر إرسال عرض المكالمة — تحقق من الاتصال")
                },
                onError = { endWithError(it) })
        }
    }

    fun acceptIncoming() {
        val s = _state.value
        // Needs a ringing offer that carries its SDP; otherwise nothing happens.
        if (s.phase != CallPhase.INCOMING_RINGING || s.incomingSdp == null) return
        _state.value = s.copy(phase = CallPhase.CONNECTING)
        startForeground()
        scope.launch {
            val eng = engine()
            eng.setOnLocalIce { signaling.send(Signaling.ice(s.peerGoogleId, it)) }
            val ice = turn()
            eng.answerOffer(ice, s.incomingSdp, s.video,
                onAnswerReady = { sdp ->
                    signaling.send(Signaling.answer(s.peerGoogleId, sdp))
                    _state.value = _state.value.copy(phase = CallPhase.IN_CALL,
                        startedAtMs = System.currentTimeMillis())
                },
                onError = { endWithError(it) })
        }
    }

    fun rejectIncoming() {
        val s = _state.value
        // The peer is told only when one is known; the local reset happens either way.
        if (s.peerGoogleId.isNotBlank())
            signaling.send(Signaling.simple("call-reject", s.peerGoogleId))
        cleanup()
    }

    fun hangup() {
        val s = _state.value
        // Hanging up while idle sends nothing, so a stray tap produces no call-end message.
        if (s.peerGoogleId.isNotBlank() && s.phase != CallPhase.IDLE)
            signaling.send(Signaling.simple("call-end", s.peerGoogleId))
        cleanup()
    }

    fun setMuted(muted: Boolean) {
        engine?.setMuted(muted)
        _state.value = _state.value.copy(muted = muted)
    }

    fun setSpeaker(on: Boolean, audioManager: AudioManager) {
        // The speakerphone is switched on the given audio manager, and the state only mirrors it.
        audioManager.isSpeakerphoneOn = on
        _state.value = _state.value.copy(speaker = on)
    }

    // ── Signaling handling ───────────────────────────────────────────
    private fun onSignal(msg: JSONObject) {
        val type = msg.optString("type")
        val from = msg.optString("from")
        // Only a call-offer may come from anyone; any other type is ignored unless it is from the
        // current peer, so a call-end from a third user does not end this call.
        if (type != "call-offer" && from != _state.value.peerGoogleId) return
        when (type) {
            "call-offer" -> {
                // A second offer during any active phase gets call-busy and leaves the current
                // call untouched.
                if (_state.value.phase != CallPhase.IDLE) {
                    signaling.send(Signaling.simple("call-busy", from))
                    return
                }
                val video = msg.optBoolean("video")
                val sdp = msg.optString("sdp")
                _state.value = CallState(CallPhase.INCOMING_RINGING, from,
                    peerLabel = from, video = video, incomingSdp = sdp)
                appContext?.let { ctx ->
                    val intent = Intent(ctx, IncomingCallActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    // If the activity cannot be launched, a notification for the caller is shown
                    // instead.
                    try { ctx.startActivity(intent) } catch (_: Exception) {
                        CallNotifications.showIncoming(ctx, from)
                    }
                }
            }
            "call-answer" -> {
                engine?.applyAnswer(msg.optString("sdp"))
                // startedAtMs marks the start of the call on the caller's side.
                _state.value = _state.value.copy(phase = CallPhase.IN_CALL,
                    startedAtMs = System.currentTimeMillis())
            }
            "ice-candidate" -> {
                // A candidate may arrive as an object or as a bare string; a string is wrapped
                // under the "candidate" key. One that comes while still ringing is held by the
                // engine until the call is accepted.
                val c = msg.opt("candidate")
                when (c) {
                    is JSONObject -> engine().addIce(c)
                    is String -> engine().addIce(JSONObject().put("candidate", c))
                }
            }
            "call-ringing" -> { _state.value = _state.value.copy(error = null) }
            "call-busy" -> endWithError("الطرف الآخر مشغول أو غير متاح")
            "call-reject" -> endWithError("رفض الطرف الآخر المكالمة")
            "call-end" -> cleanup()
        }
    }

    /** Call hint arrived via FCM — ensure signaling is connected. */
    fun onFcmCallHint() {
        // Reads the identity through a new Store and connects; does nothing if init never ran.
        scope.launch { appContext?.let { ensureConnected(Store(it)) } }
    }

    private fun startForeground() {
        val ctx = appContext ?: return
        try {
            // Failures starting the service are swallowed, so the call goes on without it.
            ContextCompat.startForegroundService(ctx, Intent(ctx, CallForegroundService::class.java))
        } catch (_: Exception) {}
    }

    private fun stopForeground() {
        val ctx = appContext ?: return
        try { ctx.stopService(Intent(ctx, CallForegroundService::class.java)) } catch (_: Exception) {}
    }

    private fun endWithError(msg: String) {
        // ENDED keeps the error visible to the UI before the reset.
        _state.value = _state.value.copy(phase = CallPhase.ENDED, error = msg)
        scope.launch {
            // After 2.5 seconds the state is cleared only if it is still ENDED; if a hangup reset
            // it and a new call began meanwhile, that call is left alone.
            delay(2500)
            if (_state.value.phase == CallPhase.ENDED) cleanup()
        }
    }

    private fun cleanup() {
        engine?.close()
        stopForeground()
        // A fresh CallState returns the phase to IDLE and clears peer, error, mute and timing
        // fields.
        _state.value = CallState()
    }
}
