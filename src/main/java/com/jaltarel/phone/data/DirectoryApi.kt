/*
 * Calls the directory service over HTTP with JSON, one method per endpoint, and each request
 * carries the caller's identity. lookup and views use GET with the identity's query parameters
 * plus phone, while the other calls POST the identity's JSON with extra fields. Errors from Http
 * pass through unchanged, and only successful bodies are parsed.
 */
package com.jaltarel.phone.data

import com.jaltarel.phone.BuildConfig
import org.json.JSONObject

/**
 * Client for the directory service (/api/v1/directory). Raw HTTP+JSON.
 */
object DirectoryApi {

    /**
     * Recomputed on each access. Trailing slashes are trimmed so that joining with a path that
     * starts with a slash gives one slash, e.g. host/ becomes host.
     */
    private val base: String
        get() = BuildConfig.DIRECTORY_BASE_URL.trimEnd('/')

    suspend fun lookup(id: Identity, phone: String): ApiResult<DirectoryResult> =
        when (val r = Http.getJson("$base/api/v1/directory/lookup", id.query() + ("phone" to phone))) {
            is ApiResult.Ok -> ApiResult.Ok(DirectoryResult.fromJson(r.value))
            is ApiResult.Err -> r
        }

    suspend fun contribute(id: Identity, phone: String, name: String, optIn: Boolean): ApiResult<JSONObject> =
        Http.postJson(
            "$base/api/v1/directory/contribute",
            id.toJson().put("phone", phone).put("name", name).put("opt_in", optIn),
        )

    /** «إزالة اسمي»: withdraws the directory entry for [phone]. */
    suspend fun withdraw(id: Identity, phone: String): ApiResult<JSONObject> =
        Http.postJson("$base/api/v1/directory/withdraw", id.toJson().put("phone", phone))

    /** «الإبلاغ عن هذا الهاتف»: reports [phone] with a [reason]. */
    suspend fun report(id: Identity, phone: String, reason: String): ApiResult<JSONObject> =
        Http.postJson("$base/api/v1/directory/report", id.toJson().put("phone", phone).put("reason", reason))

    /** Who viewed the entry for [phone]; empty fields become null. */
    suspend fun views(id: Identity, phone: String): ApiResult<List<ProfileView>> =
        when (val r = Http.getJson("$base/api/v1/directory/views", id.query() + ("phone" to phone))) {
            is ApiResult.Ok -> {
                // A missing views array gives an empty list instead of an error.
                val arr = r.value.optJSONArray("views")
                val list = buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects are skipped.
                            val o = arr.optJSONObject(i) ?: continue
                            // Absent or empty fields read as empty strings and become null.
                            add(ProfileView(o.optString("viewer_name").ifEmpty { null }, o.optString("viewed_at").ifEmpty { null }))
                        }
                    }
                }
                ApiResult.Ok(list)
            }
            is ApiResult.Err -> r
        }
}
