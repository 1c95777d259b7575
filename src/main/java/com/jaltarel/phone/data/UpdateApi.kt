package com.jaltarel.phone.data

/**
 * HTTP failures pass through unchanged; the manifest is parsed only on success.
 */
object UpdateApi {
    /** Fetch the update manifest. */
    suspend fun fetch(): ApiResult<UpdateManifest> =
        when (val r = Http.getJson("https://updates.example/app/version.json")) {
            is ApiResult.Ok -> ApiResult.Ok(UpdateManifest.fromJson(r.value))
            is ApiResult.Err -> r
        }
}
