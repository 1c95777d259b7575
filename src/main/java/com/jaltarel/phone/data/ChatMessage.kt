package com.jaltarel.phone.data

import org.json.JSONObject

/** One chat message as returned by the inbox (server-shaped fields). */
data class ChatMessage(
    val id: String,
    val kind: String,
    val from: String,
    val to: String?,
    val groupId: String?,
    val type: String,
    val body: String,
    val createdAt: String?,
    val outgoing: Boolean,
    val state: String?,
) {
    /** Heuristic: the body looks like a JSON object carrying a "v" field. */
    val looksEncrypted: Boolean get() = body.trim().startsWith("{") && body.contains("\"v\"")

    companion object {
        // Absent required strings become "", and absent optional ones become null via ifEmpty.
        // type defaults to "text" only when the key is missing, and outgoing defaults to false.
        fun fromJson(o: JSONObject) = ChatMessage(
            id = o.optString("id"),
            kind = o.optString("kind"),
            from = o.optString("from"),
            to = o.optString("to").ifEmpty { null },
            groupId = o.optString("group_id").ifEmpty { null },
            type = o.optString("type", "text"),
            body = o.optString("body"),
            createdAt = o.optString("created_at").ifEmpty { null },
            outgoing = o.optBoolean("outgoing"),
            state = o.optString("my_state").ifEmpty { null },
        )
    }
}
