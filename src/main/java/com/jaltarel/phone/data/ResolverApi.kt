package com.jaltarel.phone.data

import com.jaltarel.phone.BuildConfig

/**
 * Client for the number resolver's resolve-phone endpoint. Empty optional
 * fields in the response are mapped to null.
 */
object ResolverApi {
    private val base: String
        get() = BuildConfig.RESOLVE_BASE_URL

    suspend fun resolve(id: Identity, phone: String?): ApiResult<ResolveResult> =
        when (val r = Http.postJson("$base/api/v1/resolve-phone", id.toJson().put("phone", phone))) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> ApiResult.Ok(
                ResolveResult(
                    status = r.value.optString("status"),
                    googleId = r.value.optString("google_id").ifEmpty { null },
                    canonicalPhone = r.value.optString("canonical_phone").ifEmpty { null },
                    detail = r.value.optString("detail").ifEmpty { null },
                )
            )
        }
}
