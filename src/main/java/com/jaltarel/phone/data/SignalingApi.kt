/*
 * Wraps the signaling server's endpoints. Every call except health posts the identity JSON,
 * sometimes with extra keys. The typed calls parse an Ok body and pass an Err through unchanged.
 */
package com.jaltarel.phone.data

import com.jaltarel.phone.BuildConfig
import org.json.JSONObject

/** Client for the signaling server. */
object SignalingApi {
    /**
     * A getter, so the build-config URL is read on every access.
     */
    private val base: String
        get() = BuildConfig.SIGNALING_BASE_URL

    /** Unauthenticated connectivity probe. */
    suspend fun health(): ApiResult<JSONObject> = Http.getJson("$base/health")

    /**
     * Only an Ok body reaches TrialStatus.fromJson; errors are returned unchanged.
     */
    suspend fun registerTrial(id: Identity): ApiResult<TrialStatus> =
        when (val r = Http.postJson("$base/api/v1/trial/register", id.toJson())) {
            is ApiResult.Ok -> ApiResult.Ok(TrialStatus.fromJson(r.value))
            is ApiResult.Err -> r
        }

    /**
     * A null token leaves the key out, because org.json's put with null removes it.
     */
    suspend fun registerPushToken(id: Identity, token: String?): ApiResult<JSONObject> =
        Http.postJson(
            "$base/api/v1/push/register",
            id.toJson().put("token", token).put("platform", "android")
        )

    suspend fun unregisterPushToken(id: Identity, token: String?): ApiResult<JSONObject> =
        Http.postJson("$base/api/v1/push/unregister", id.toJson().put("token", token))

    suspend fun mintTurn(id: Identity): ApiResult<TurnCredentials> =
        when (val r = Http.postJson("$base/api/v1/turn/credentials", id.toJson())) {
            is ApiResult.Ok -> ApiResult.Ok(TurnCredentials.fromJson(r.value))
            is ApiResult.Err -> r
        }
}
