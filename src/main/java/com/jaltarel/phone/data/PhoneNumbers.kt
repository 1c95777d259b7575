package com.jaltarel.phone.data

/**
 * Phone-number canonicalisation. The canonical form is bare digits (no '+'),
 * e.g. "201012345678".
 */
object PhoneNumbers {

    /** Normalise any number/query to canonical digits (no +). */
    fun canonical(raw: String?): String {
        val text = raw ?: ""
        // Fold Arabic / Persian digits to ASCII first.
        val folded = text.map { c ->
            when (c.code) {
                in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
                in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
                else -> c
            }
        }.joinToString("")

        val hasPlus = folded.trimStart().startsWith("+")
        val digits = folded.replace(Regex("[^0-9]"), "")
        if (hasPlus) return digits
        if (digits.startsWith("00")) return digits.drop(2)
        if (digits.startsWith("0")) return "20" + digits.drop(1) // Egypt local
        return digits
    }

    /**
     * A dialable string: a number with 7..15 canonical digits becomes the
     * '+' form, while special dial codes starting with "*" or "#" and
     * anything else are returned trimmed but otherwise untouched.
     */
    fun dialable(raw: String?): String {
        val stripped = (raw ?: "").trim()
        if (stripped.startsWith("*") || stripped.startsWith("#")) return stripped
        val bare = canonical(stripped)
        return if (bare.length in 7..15) "+$bare" else stripped
    }

    /** Loose sanity check — enough to decide whether a string is callable. */
    fun isValid(raw: String?): Boolean =
        canonical(raw).matches(Regex("[0-9]{7,15}"))

    /** Canonical number -> '+digits' for display/confirmation. */
    fun display(raw: String?): String {
        val digits = canonical(raw)
        if (digits.isEmpty()) return raw ?: ""
        // Egypt, 12 digits: +20 AAA BBB CCCC.
        if (digits.startsWith("20") && digits.length == 12) {
            return "+20 ${digits.substring(2, 5)} ${digits.substring(5, 8)} ${digits.substring(8)}"
        }
        return "+$digits"
    }
}
