// Stand-in for org.webrtc (the WebRTC Android SDK): its native library cannot load in the host.
// No media is captured or played; tracks are plain objects with an enabled flag.
package org.webrtc

abstract class MediaStreamTrack internal constructor(private val trackId: String) {
    @Volatile private var active = true

    fun id(): String = trackId

    abstract fun kind(): String

    fun enabled(): Boolean = active

    fun setEnabled(enable: Boolean): Boolean {
        active = enable
        return true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id) {
    override fun kind(): String = "audio"
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = java.util.concurrent.CopyOnWriteArraySet<VideoSink>()

    override fun kind(): String = "video"

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

/** Receives frames of a [VideoTrack]; the stand-in produces no frames, so it has no callback. */
interface VideoSink

class AudioSource internal constructor()

class VideoSource internal constructor()

class MediaStream internal constructor(val id: String)

class RtpSender internal constructor(private val senderTrack: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = senderTrack
}

class RtpReceiver internal constructor(private val receiverTrack: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = receiverTrack
}
