/*
 * Maps an Identity to device and Google query parameters for GET requests.
 */
package com.jaltarel.phone.data

internal fun Identity.query(): Map<String, String> = mapOf(
    "device_id" to deviceId,
    "google_id" to googleId,
    "google_email" to googleEmail,
)
