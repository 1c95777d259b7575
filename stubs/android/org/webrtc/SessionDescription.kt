// Stand-in for org.webrtc (the WebRTC Android SDK): its native library cannot load in the host.
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

/** Constraints are not interpreted by the stand-in; tracks decide the media sections. */
class MediaConstraints

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}
