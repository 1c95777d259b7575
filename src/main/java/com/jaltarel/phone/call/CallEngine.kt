package com.jaltarel.phone.call

import android.content.Context
import com.jaltarel.phone.data.TurnCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Holds one WebRTC peer connection at a time; close() ends it and the engine can open another.
 * The ready, error and local-ICE callbacks run on WebRTC's signaling thread.
 */
class CallEngine(context: Context) {

    private val eglBase = EglBase.create()
    private val factory: PeerConnectionFactory

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    private val _iceState = MutableStateFlow(PeerConnection.IceConnectionState.NEW.name)
    val iceState: StateFlow<String> = _iceState

    @Volatile private var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var muted = false
    @Volatile private var onLocalIce: ((JSONObject) -> Unit)? = null

    /** Bumped whenever a connection is opened or released, so late callbacks of an old one are dropped. */
    @Volatile private var session = 0

    /** Remote candidates that arrive before the remote description is set; guarded by itself. */
    private val pendingIce = mutableListOf<IceCandidate>()
    private var remoteSet = false

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun eglContext(): EglBase.Context? = eglBase.eglBaseContext

    fun setOnLocalIce(cb: (JSONObject) -> Unit) {
        onLocalIce = cb
    }

    fun createOffer(
        turn: TurnCredentials?,
        video: Boolean,
        onOfferReady: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        val p = newConnection(turn, video) ?: return onError("تعذّر تجهيز الاتصال")
        val id = session
        val fail: (String) -> Unit = { onError("تعذّر إنشاء عرض المكالمة") }
        p.createOffer(sdpObserver(id, fail, onCreated = { offer ->
            p.setLocalDescription(sdpObserver(id, fail, onSet = { onOfferReady(offer.description) }), offer)
        }), MediaConstraints())
    }

    fun answerOffer(
        turn: TurnCredentials?,
        sdp: String,
        video: Boolean,
        onAnswerReady: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        val p = newConnection(turn, video) ?: return onError("تعذّر تجهيز الاتصال")
        val id = session
        val fail: (String) -> Unit = { onError("تعذّر الرد على المكالمة") }
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        p.setRemoteDescription(sdpObserver(id, { onError("عرض المكالمة غير صالح") }, onSet = {
            remoteApplied(id, p)
            p.createAnswer(sdpObserver(id, fail, onCreated = { answer ->
                p.setLocalDescription(sdpObserver(id, fail, onSet = { onAnswerReady(answer.description) }), answer)
            }), MediaConstraints())
        }), offer)
    }

    fun applyAnswer(sdp: String) {
        val p = pc ?: return
        val id = session
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        p.setRemoteDescription(sdpObserver(id, {}, onSet = { remoteApplied(id, p) }), answer)
    }

    /** Candidates are held until the remote description is set, then handed to the connection. */
    fun addIce(c: JSONObject) {
        val candidate = IceCandidate(
            c.optString("sdpMid").ifEmpty { null },
            c.optInt("sdpMLineIndex"),
            c.optString("candidate"),
        )
        synchronized(pendingIce) {
            val p = pc
            if (p != null && remoteSet) p.addIceCandidate(candidate) else pendingIce.add(candidate)
        }
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        localAudio?.setEnabled(!muted)
    }

    fun close() {
        release()
        synchronized(pendingIce) { pendingIce.clear() }
        muted = false
        _iceState.value = PeerConnection.IceConnectionState.CLOSED.name
    }

    private fun newConnection(turn: TurnCredentials?, video: Boolean): PeerConnection? {
        release()
        val id = session
        // With no TURN credentials the list stays empty and only direct candidates are used.
        val servers = turn?.let { t ->
            t.urls.map { url ->
                PeerConnection.IceServer.builder(url)
                    .setUsername(t.username)
                    .setPassword(t.credential)
                    .createIceServer()
            }
        }.orEmpty()
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                if (id != session) return
                onLocalIce?.invoke(
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                )
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                if (id == session) _iceState.value = newState.name
            }

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
                val track = receiver.track() as? VideoTrack ?: return
                if (id == session) _remoteVideo.value = track
            }
        }
        val p = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer)
            ?: return null
        localAudio = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()))
            .also {
                it.setEnabled(!muted)
                p.addTrack(it, listOf(STREAM_ID))
            }
        if (video) {
            val track = factory.createVideoTrack("video0", factory.createVideoSource(false))
            p.addTrack(track, listOf(STREAM_ID))
            _localVideo.value = track
        }
        _iceState.value = PeerConnection.IceConnectionState.NEW.name
        pc = p
        return p
    }

    private fun release() {
        session++
        pc?.close()
        pc = null
        localAudio = null
        _localVideo.value = null
        _remoteVideo.value = null
        synchronized(pendingIce) { remoteSet = false }
    }

    private fun remoteApplied(id: Int, p: PeerConnection) {
        synchronized(pendingIce) {
            if (id != session) return
            remoteSet = true
            pendingIce.forEach { p.addIceCandidate(it) }
            pendingIce.clear()
        }
    }

    /** Forwards results only while connection [id] is still the current one. */
    private fun sdpObserver(
        id: Int,
        onError: (String) -> Unit,
        onCreated: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {},
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            if (id == session) onCreated(sdp)
        }

        override fun onSetSuccess() {
            if (id == session) onSet()
        }

        override fun onCreateFailure(error: String) {
            if (id == session) onError(error)
        }

        override fun onSetFailure(error: String) {
            if (id == session) onError(error)
        }
    }

    private companion object {
        const val STREAM_ID = "stream0"
    }
}
