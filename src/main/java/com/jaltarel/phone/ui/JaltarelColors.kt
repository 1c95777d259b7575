/*
 * Groups fixed Compose Color constants in one singleton object, each built once from a packed
 * 32-bit ARGB hex literal.
 */
package com.jaltarel.phone.ui

import androidx.compose.ui.graphics.Color

/** لوحة ألوان خطّاب. */
object JaltarelColors {
    /**
     * The leading FF byte in every literal here is the alpha channel, so each color is fully
     * opaque.
     */
    val Navy = Color(0xFF0B1B33)
    val Navy2 = Color(0xFF12264A)
    val Gold = Color(0xFFE0B050)
    val GoldLight = Color(0xFFEBC06A)
    val GoldDark = Color(0xFF8A6414)
    val Emerald = Color(0xFF0B8A6F)
    val Cream = Color(0xFFF7F3EA)
    val Ink = Color(0xFF1B2A45)
    val MutedLight = Color(0xFF55617A)
    val BorderLight = Color(0xFFE3DCCB)
    val DarkBg = Color(0xFF0D1526)
    val DarkSurface = Color(0xFF14203A)
    val DarkSurface2 = Color(0xFF182747)
    val DarkText = Color(0xFFEAE5D6)
    val DarkMuted = Color(0xFFA9B3C7)
    val DarkBorder = Color(0xFF26365C)
    val Danger = Color(0xFFC0392B)
    val Success = Color(0xFF1FA97E)
}
