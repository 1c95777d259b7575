package com.jaltarel.phone.call

/** حالة المكالمة العادية (GSM) المعروضة في الشاشة. */
data class PstnCallUiState(
    val number: String = "",
    val state: Int = 0,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val connectedAtMs: Long = 0L,
    val hasCall: Boolean = false,
)
