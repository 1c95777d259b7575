package com.jaltarel.phone.data

import kotlin.text.Regex
import org.json.JSONObject

/**
 * The SHA-256 pattern accepts only lowercase hex, so an uppercase digest makes isNewerThan false.
 */
data class UpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
) {
    /** True when this release is newer than the installed versionCode and carries a well-formed SHA-256. */
    fun isNewerThan(currentCode: Int): Boolean =
        versionCode > currentCode && sha256.matches(Regex("[0-9a-f]{64}"))

    companion object {
        // A missing versionCode parses as 0, so it is never newer than a positive installed code.
        fun fromJson(o: JSONObject): UpdateManifest = UpdateManifest(
            versionName = o.optString("versionName"),
            versionCode = o.optInt("versionCode"),
            apkUrl = o.optString("apkUrl"),
            sha256 = o.optString("sha256"),
            notes = o.optString("notes"),
        )
    }
}
