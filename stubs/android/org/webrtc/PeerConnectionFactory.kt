// Stand-in for org.webrtc (the WebRTC Android SDK): its native library cannot load in the host,
// so this plain Kotlin version keeps the same API shape and does the work in a simple form.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerConnectionFactory private constructor() {

    /** Every callback of the connections made here runs on this thread, as in the real library. */
    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "signaling_thread").apply { isDaemon = true }
    }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(rtcConfig.iceServers, observer, signalingThread)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
