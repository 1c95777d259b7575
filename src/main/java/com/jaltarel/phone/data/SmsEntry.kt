/*
 * Holds one SMS message's address, text, millisecond timestamp, type code and read flag.
 */
package com.jaltarel.phone.data

data class SmsEntry(
    val address: String,   // phone number
    val body: String,
    val dateMs: Long,
    val type: Int,
    val read: Boolean,
)
