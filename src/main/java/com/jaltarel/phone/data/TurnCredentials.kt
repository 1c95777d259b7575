/*
 * Parses TURN server credentials from a JSON object, collecting the urls array into a list and
 * supplying a default lifetime.
 */
package com.jaltarel.phone.data

import org.json.JSONObject

data class TurnCredentials(
    val username: String,
    val credential: String,
    val ttl: Long,
    val urls: List<String>,
) {
    companion object {
        fun fromJson(o: JSONObject): TurnCredentials {
            val urlsArr = o.optJSONArray("urls")
            val urls = buildList {
                // A missing urls array yields an empty list rather than an error.
                if (urlsArr != null) for (i in 0 until urlsArr.length()) add(urlsArr.optString(i))
            }
            // ttl falls back to 86400 when absent; missing username or credential become empty
            // strings.
            return TurnCredentials(
                username = o.optString("username"),
                credential = o.optString("credential"),
                ttl = o.optLong("ttl", 86400),
                urls = urls,
            )
        }
    }
}
