/*
 * Carries the three identity strings, checks that they are filled in, and builds the JSON object
 * that request bodies then extend.
 */
package com.jaltarel.phone.data

import org.json.JSONObject

/** The identity tuple sent with signaling and resolver requests. */
data class Identity(
    val deviceId: String,
    val googleId: String,
    val googleEmail: String,
) {
    /**
     * Both ids must be non-blank; the email is only checked for containing '@'.
     */
    val isComplete: Boolean
        get() = deviceId.isNotBlank() && googleId.isNotBlank() && googleEmail.contains("@")

    /**
     * Builds a new object on each call, so callers can add their own keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("google_id", googleId)
        .put("google_email", googleEmail)
}
