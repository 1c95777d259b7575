/*
 * Holds one directory lookup answer and builds it from a JSON object, where missing fields fall
 * back to false, zero or an empty string.
 */
package com.jaltarel.phone.data

import org.json.JSONObject

data class DirectoryResult(
    val known: Boolean,
    val name: String?,
    val spam: Boolean,
    val reportCount: Int,
    val canonicalPhone: String,
) {
    companion object {
        fun fromJson(o: JSONObject): DirectoryResult = DirectoryResult(
            known = o.optBoolean("known"),
            name = if (o.isNull("name")) null else o.optString("name").ifEmpty { null },
            spam = o.optBoolean("spam"),
            reportCount = o.optInt("report_count"),
            canonicalPhone = o.optString("canonical_phone"),
        )
    }
}
