package com.jaltarel.phone.call

/** Where an in-app call stands. */
enum class CallPhase { IDLE, OUTGOING_RINGING, INCOMING_RINGING, CONNECTING, IN_CALL, ENDED }

/** حالة المكالمة عبر التطبيق كما تعرضها شاشة المكالمة. */
data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    val peerGoogleId: String = "",
    val peerLabel: String = "",
    val video: Boolean = false,
    val incomingSdp: String? = null,
    val error: String? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    /** When the call connected (epoch ms); 0 until then. */
    val startedAtMs: Long = 0L,
)
