package com.jaltarel.phone.call

import org.json.JSONObject

/**
 * هذه دوال مجرّدة صرفة (pure) لبناء رسائل الإشارة والتحقق منها.
 * لا تلمس الشبكة ولا Android جانبياً
 */
object Signaling {

    val MESSAGE_TYPES = setOf(
        "call-offer", "call-answer", "ice-candidate",
        "call-reject", "call-end", "call-busy"
    )

    /** يُعيد رسالة خطأ عربية إن كانت الرسالة غير صالحة، وإلا null. */
    fun validationError(msg: JSONObject): String? {
        val type = msg.optString("type")
        // A missing type reads as "", which is not in the set, so missing and unknown types share
        // one error.
        if (type !in MESSAGE_TYPES) return "نوع رسالة غير معروف أو مفقود"
        if (msg.optString("to").isBlank()) return "حقل to مطلوب"
        // call-reject, call-end and call-busy need only type and to.
        when (type) {
            "call-offer" -> {
                if (msg.optString("sdp").isBlank()) return "حقل sdp مطلوب في call-offer"
                // Optional, but when present it must be a JSON boolean; the string "true" is
                // rejected.
                if (msg.has("video") && msg.opt("video") !is Boolean) return "حقل video يجب أن يكون true/false"
            }
            "call-answer" -> {
                if (msg.optString("sdp").isBlank()) return "حقل sdp مطلوب في call-answer"
            }
            "ice-candidate" -> {
                val c = msg.opt("candidate")
                // candidate يُقبل كـ string غير فارغ أو كـ object
                if (!(c is String && c.isNotBlank()) && c !is JSONObject) {
                    return "حقل candidate مطلوب في ice-candidate"
                }
            }
        }
        return null
    }

    fun offer(to: String, sdp: String, video: Boolean): JSONObject =
        JSONObject().put("type", "call-offer").put("to", to).put("sdp", sdp).put("video", video)

    fun answer(to: String, sdp: String): JSONObject =
        JSONObject().put("type", "call-answer").put("to", to).put("sdp", sdp)

    /**
     * Sent as an object; validation also accepts a non-blank string candidate.
     */
    fun ice(to: String, candidate: JSONObject): JSONObject =
        JSONObject().put("type", "ice-candidate").put("to", to).put("candidate", candidate)

    fun simple(type: String, to: String): JSONObject =
        JSONObject().put("type", type).put("to", to)
}
