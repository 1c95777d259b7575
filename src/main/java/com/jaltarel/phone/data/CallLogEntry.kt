package com.jaltarel.phone.data

/** One entry from the device call log. */
data class CallLogEntry(
    val number: String,
    val name: String?,
    val type: Int,
    val dateMs: Long,
    val durationSec: Long,
)
