/*
 * Holds three icon lambdas for the call screen's buttons, each with a RowScope receiver so it fits
 * a row-shaped content slot. Each draws a filled Material icon with an Arabic content description.
 * Reject and hang-up share the CallEnd glyph.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** أيقونات أزرار شاشة المكالمة: الرفض والرد والإنهاء. */
internal object ComposableSingletonsCallScreenKt {
    internal val rejectIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CallEnd, "رفض")
    }

    internal val answerIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Call, "رد")
    }

    internal val hangupIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CallEnd, "إنهاء")
    }
}
