// Stand-in for org.webrtc (the WebRTC Android SDK): its native library cannot load in the host.
// Descriptions and candidates are generated here and no network is touched: once both
// descriptions are set and a remote candidate is added, the connection reports CHECKING then
// CONNECTED. All callbacks run on the factory's signaling thread, as in the real library.
package org.webrtc

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executor

class PeerConnection internal constructor(
    private val iceServers: List<IceServer>,
    private val pcObserver: Observer,
    private val signalingThread: Executor,
) {
    /**
     * Unlike the real enum, there is no COMPLETED, FAILED or DISCONNECTED state, so a connection
     * here never reports failing or dropping ICE.
     */
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    class IceServer private constructor(
        val urls: List<String>,
        val username: String,
        val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>)
    }

    /** One m= section of a description: its media kind, mid and "stream track" msid if sending. */
    private class Section(val kind: String, val mid: String, val msid: String?)

    private val random = SecureRandom()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private val ufrag = iceToken(4)
    private val pwd = iceToken(24)
    /**
     * This hashes random bytes rather than a DTLS certificate, so the fingerprint belongs to no
     * certificate.
     */
    private val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(ByteArray(64).also { random.nextBytes(it) })
        .joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

    /** Local tracks with the stream id they were added under. */
    private val senders = mutableListOf<Pair<MediaStreamTrack, String>>()
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var closed = false
    private var connected = false
    private var remoteCandidate = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        senders.add(track to (streamIds.firstOrNull() ?: "-"))
        return RtpSender(track)
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        signalingThread.execute {
            if (closed) {
                observer.onCreateFailure("PeerConnection is closed.")
            } else {
                val media = senders.mapIndexed { i, (track, _) -> track.kind() to i.toString() }
                observer.onCreateSuccess(
                    SessionDescription(SessionDescription.Type.OFFER, describe(media, "actpass")))
            }
        }
    }

    /** The answer has the offer's sections, sending only where a local track of that kind exists. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        signalingThread.execute {
            val offer = remote
            if (closed || offer == null || offer.type != SessionDescription.Type.OFFER) {
                observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
            } else {
                val media = sections(offer.description).map { it.kind to it.mid }
                observer.onCreateSuccess(
                    SessionDescription(SessionDescription.Type.ANSWER, describe(media, "active")))
            }
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        signalingThread.execute {
            if (closed) {
                observer.onSetFailure("PeerConnection is closed.")
                return@execute
            }
            local = sdp
            observer.onSetSuccess()
            gather(sections(sdp.description))
            reportConnected()
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        signalingThread.execute {
            // Only a leading v=0 is checked. The real library parses the whole description and
            // rejects malformed ones.
            if (closed || !sdp.description.startsWith("v=0")) {
                observer.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: " +
                    "Failed to parse SessionDescription.")
                return@execute
            }
            remote = sdp
            for (s in sections(sdp.description)) {
                val msid = s.msid ?: continue
                val trackId = msid.substringAfter(' ')
                val track = when (s.kind) {
                    "audio" -> AudioTrack(trackId)
                    "video" -> VideoTrack(trackId)
                    else -> continue
                }
                // This runs on every remote description that is set, so setting the same
                // description again reports its tracks again, as new objects. The real library
                // reports only newly added receivers.
                pcObserver.onAddTrack(RtpReceiver(track), arrayOf(MediaStream(msid.substringBefore(' '))))
            }
            observer.onSetSuccess()
            reportConnected()
        }
    }

    /** Accepted once a remote description is set, as in the real library. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        // The candidate line is never parsed. Any candidate, even a malformed one, counts as the
        // remote candidate.
        if (closed || remote == null) return false
        signalingThread.execute {
            remoteCandidate = true
            reportConnected()
        }
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        signalingThread.execute { pcObserver.onIceConnectionChange(IceConnectionState.CLOSED) }
    }

    /** A host candidate (mDNS name), plus a relay candidate when a TURN server is configured. */
    private fun gather(sections: List<Section>) {
        val mid = sections.firstOrNull()?.mid ?: return
        if (closed) return
        fun candidate(priority: Long, address: String, type: String) = IceCandidate(mid, 0,
            "candidate:${random.nextInt(Int.MAX_VALUE)} 1 udp $priority $address " +
                "${1024 + random.nextInt(64000)} typ $type generation 0 ufrag $ufrag network-id 1")
        pcObserver.onIceCandidate(candidate(2122260223, "${UUID.randomUUID()}.local", "host"))
        val turn = iceServers.flatMap { it.urls }.firstOrNull { it.startsWith("turn") } ?: return
        val hostPort = turn.substringAfter(':').substringBefore('?')
        // For turn:h:3478?transport=udp the relay address is h, the server's own host, taken
        // without contacting it. A real relay candidate carries the address the TURN server
        // allocates.
        pcObserver.onIceCandidate(candidate(41885439, hostPort.substringBeforeLast(':'), "relay"))
    }

    private fun reportConnected() {
        if (connected || closed || local == null || remote == null || !remoteCandidate) return
        connected = true
        pcObserver.onIceConnectionChange(IceConnectionState.CHECKING)
        pcObserver.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun describe(media: List<Pair<String, String>>, setup: String): String = buildString {
        fun line(s: String) {
            append(s).append("\r\n")
        }
        line("v=0")
        line("o=- $sessionId 2 IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE " + media.joinToString(" ") { it.second })
        for ((kind, mid) in media) {
            val sender = senders.firstOrNull { it.first.kind() == kind }
            // Only one codec per kind is described, where the real library lists many.
            val (payload, codec) = if (kind == "video") 96 to "VP8/90000" else 111 to "opus/48000/2"
            line("m=$kind 9 UDP/TLS/RTP/SAVPF $payload")
            line("c=IN IP4 0.0.0.0")
            line("a=ice-ufrag:$ufrag")
            line("a=ice-pwd:$pwd")
            line("a=fingerprint:sha-256 $fingerprint")
            line("a=setup:$setup")
            line("a=mid:$mid")
            if (sender != null) {
                line("a=sendrecv")
                line("a=msid:${sender.second} ${sender.first.id()}")
            } else {
                line("a=recvonly")
            }
            line("a=rtcp-mux")
            line("a=rtpmap:$payload $codec")
        }
    }

    private fun sections(sdp: String): List<Section> {
        val result = mutableListOf<Section>()
        var kind: String? = null
        var mid = ""
        var msid: String? = null
        // The trailing "m=" closes the last section.
        for (line in sdp.lines().map { it.trim() } + "m=") {
            when {
                line.startsWith("m=") -> {
                    kind?.let { result.add(Section(it, mid, msid)) }
                    kind = line.removePrefix("m=").substringBefore(' ')
                    mid = result.size.toString()
                    msid = null
                }
                line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> msid = line.removePrefix("a=msid:")
            }
        }
        return result
    }

    private fun iceToken(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        return String(CharArray(length) { chars[random.nextInt(chars.length)] })
    }
}
