/*
 * Wraps the chat server's HTTP endpoints, building each URL from a configured base and returning
 * ApiResult values. GET calls send the identity as query parameters via query(), while POST calls
 * send it in a JSON body from toJson() with extra fields put onto it. The list endpoints parse a
 * JSON array into ChatMessage or ChatGroup values and pass an Err through unchanged.
 */
package com.jaltarel.phone.data

import com.jaltarel.phone.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

object ChatApi {
    /**
     * Read on every access; trimming trailing slashes stops a configured value ending in "/" from
     * giving a double slash before paths like "/health".
     */
    private val base: String get() = BuildConfig.CHAT_BASE_URL.trimEnd('/')

    /** Health check; takes no identity. */
    suspend fun health(): ApiResult<JSONObject> =
        Http.getJson("$base/health")

    /** Fetch the inbox messages. */
    suspend fun inbox(id: Identity): ApiResult<List<ChatMessage>> =
        when (val r = Http.getJson("$base/api/v1/chat/inbox", id.query())) {
            is ApiResult.Ok -> ApiResult.Ok(
                buildList {
                    // A missing or non-array "messages" field gives an empty list, not an error.
                    r.value.optJSONArray("messages")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            // Elements that are not JSON objects are skipped, so the list can be
                            // shorter than the array.
                            arr.optJSONObject(i)?.let { add(ChatMessage.fromJson(it)) }
                        }
                    }
                },
            )
            is ApiResult.Err -> r
        }

    /** Mark the given messages as read. */
    suspend fun markRead(id: Identity, messageIds: List<String>) =
        Http.postJson(
            "$base/api/v1/chat/read",
            id.toJson().put("message_ids", JSONArray(messageIds)),
        )

    /** Groups I belong to. */
    suspend fun groups(id: Identity): ApiResult<List<ChatGroup>> =
        when (val r = Http.getJson("$base/api/v1/chat/groups", id.query())) {
            is ApiResult.Ok -> ApiResult.Ok(
                buildList {
                    r.value.optJSONArray("groups")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            // Non-object entries are skipped here too, and an absent "groups"
                            // array yields an empty list.
                            arr.optJSONObject(i)?.let {
                                // The length of a "members" array wins; only without one is
                                // "member_count" used, and optInt gives 0 if that is missing too.
                                // Example: three members with member_count 5 gives 3. An empty
                                // creator becomes null.
                                add(ChatGroup(
                                    id = it.optString("id"),
                                    name = it.optString("name"),
                                    creator = it.optString("creator").ifEmpty { null },
                                    memberCount = it.optJSONArray("members")?.length()
                                        ?: it.optInt("member_count"),
                                ))
                            }
                        }
                    }
                },
            )
            is ApiResult.Err -> r
        }

    /** Bind this identity to a phone number. */
    suspend fun bindPhone(id: Identity, phone: String) =
        Http.postJson("$base/api/v1/chat/bind-phone", id.toJson().put("phone", phone))

    /** Remove the binding. */
    suspend fun unbindPhone(id: Identity) =
        Http.postJson("$base/api/v1/chat/unbind-phone", id.toJson())
}
