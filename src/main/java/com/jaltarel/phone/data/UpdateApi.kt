/*
 * Fetches the manifest JSON from the build-configured URL, turns a success into an UpdateManifest
 * and passes any error result through unchanged.
 */
package com.jaltarel.phone.data

import com.jaltarel.phone.BuildConfig

object UpdateApi {
    /** Fetch the update manifest. */
    suspend fun fetch(): ApiResult<UpdateManifest> =
        when (val r = Http.getJson(BuildConfig.UPDATE_MANIFEST_URL)) {
            is ApiResult.Ok -> ApiResult.Ok(UpdateManifest.fromJson(r.value))
            is ApiResult.Err -> r
        }
}
