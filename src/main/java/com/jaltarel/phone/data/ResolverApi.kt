package com.jaltarel.phone.data

/**
 * Client for the number resolver's resolve-phone endpoint. Empty optional
 * fields in the response are mapped to null.
 */
object ResolverApi {
    private val base: String
        get() = "https://phone-ws.service.example/resolve".trimEnd(*charArrayOf())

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
