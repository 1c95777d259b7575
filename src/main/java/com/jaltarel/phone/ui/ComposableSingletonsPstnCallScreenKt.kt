/*
 * Supplies four white-tinted icon lambdas for the phone call screen's buttons. Unlike the
 * call-screen set, they take no RowScope receiver, so any composable slot can host them. Each is
 * one object property, so every use gets the same lambda instance.
 */
package com.jaltarel.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** أيقونات بيضاء لأزرار شاشة المكالمة الهاتفية: مكبر الصوت والرد والإنهاء والرفض. */
internal object ComposableSingletonsPstnCallScreenKt {
    /**
     * The Arabic string is the content description that accessibility services read aloud.
     */
    internal val speakerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.VolumeUp,
            "مكبر الصوت",
            tint = Color.White,
        )
    }

    internal val answerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Call,
            "رد",
            tint = Color.White,
        )
    }

    /**
     * Hang-up and reject draw the same CallEnd glyph and differ only in their content
     * descriptions.
     */
    internal val hangupIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.CallEnd,
            "إنهاء",
            tint = Color.White,
        )
    }

    internal val rejectIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.CallEnd,
            "رفض",
            tint = Color.White,
        )
    }
}
