/*
 * Draws the in-call screen for a SIM call from a PstnCallUiState snapshot and reports every button
 * press through the caller's callbacks, never changing call state itself. The contact name is
 * looked up once per number. One coroutine ticks a seconds counter while the call is active. A
 * second closes the screen shortly after disconnect. The Android call-state constant picks both
 * the status line and which control row is shown.
 */
package com.jaltarel.phone.ui

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltarel.phone.call.PstnCallUiState
import com.jaltarel.phone.data.PhoneNumbers
import kotlinx.coroutines.delay

/** In-call screen for SIM (PSTN) calls. */
@Composable
fun PstnCallScreen(
    state: PstnCallUiState,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
    onHangup: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the number, so the contacts query runs again only when the number changes, not on
    // every recomposition.
    val name = remember(state.number) { lookupContactName(context, state.number) }

    // Live timer while the call is up.
    var elapsed by remember { mutableStateOf(0L) }
    // The keys restart this loop whenever the state or connect time changes, and that restart is
    // what ends it. Example: connectedAtMs 125,000 ms in the past gives elapsed 125, shown as
    // 2:05.
    LaunchedEffect(state.state, state.connectedAtMs) {
        while (state.state == Call.STATE_ACTIVE && state.connectedAtMs > 0) {
            elapsed = (System.currentTimeMillis() - state.connectedAtMs) / 1000
            delay(1000)
        }
    }
    // If the state leaves DISCONNECTED within the 1200 ms wait, or hasCall changes, the effect is
    // cancelled and onClose is not called.
    LaunchedEffect(state.state, state.hasCall) {
        if (state.state == Call.STATE_DISCONNECTED) {
            delay(1200)
            onClose()
        }
    }

    // DISCONNECTING and DISCONNECTED share one label. Every state not listed, such as dialing or
    // connecting, falls through to the connecting text.
    val statusText = when (state.state) {
        Call.STATE_ACTIVE -> "%d:%02d".format(elapsed / 60, elapsed % 60)
        Call.STATE_HOLDING -> "قيد الانتظار"
        Call.STATE_RINGING -> "مكالمة واردة"
        Call.STATE_DISCONNECTED -> "انتهت المكالمة"
        Call.STATE_DISCONNECTING -> "انتهت المكالمة"
        else -> "جارٍ الاتصال…"
    }

    Box(modifier = Modifier.fillMaxSize().background(JaltarelColors.Navy)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(64.dp))
            // Avatar
            Box(
                modifier = Modifier.size(104.dp).clip(CircleShape).background(JaltarelColors.Gold),
                contentAlignment = Alignment.Center,
            ) {
                // Uses the first character of the trimmed name, or of the raw number when no
                // contact matched. A blank result becomes a fallback glyph, so the avatar is never
                // empty.
                val initial = (name ?: state.number).trim().take(1).ifBlank { "؟" }
                Text(
                    initial, color = JaltarelColors.Navy, fontSize = 44.sp,
                    fontWeight = FontWeight.ExtraBold, fontFamily = cairoFamily,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The heading shows the contact name when found, otherwise the formatted number.
            Text(name ?: PhoneNumbers.display(state.number), color = Color.White,
                style = MaterialTheme.typography.headlineMedium)
            // The formatted number gets its own line only under a name, so it is never shown
            // twice.
            if (name != null) {
                Text(PhoneNumbers.display(state.number), color = Color(0xFFB9C4D8),
                    style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(8.dp))
            Text(statusText, color = Color(0xFFB9C4D8), style = MaterialTheme.typography.bodyLarge)

            // The weighted spacer takes all leftover height, pinning the control row to the
            // bottom.
            Spacer(Modifier.weight(1f))

            // Controls
            if (state.state == Call.STATE_RINGING) {
                // A ringing call offers only reject and answer.
                Row(
                    modifier = Modifier.padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RoundCallButton(Color(0xFFC62828), "رفض", onClick = onReject, icon = ComposableSingletonsPstnCallScreenKt.rejectIcon)
                    RoundCallButton(JaltarelColors.Emerald, "رد", onClick = onAnswer, icon = ComposableSingletonsPstnCallScreenKt.answerIcon)
                }
            } else if (state.state != Call.STATE_DISCONNECTED) {
                // Any other state except DISCONNECTED shows mute, hang-up and speaker. A
                // disconnected call shows no controls while the close delay runs.
                Row(
                    modifier = Modifier.padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Mute's colour, label and icon all follow state.muted, so the button shows
                    // the current setting rather than the action.
                    RoundCallButton(
                        if (state.muted) JaltarelColors.Gold else Color(0xFF22355C),
                        if (state.muted) "إلغاء الكتم" else "كتم",
                        onClick = onToggleMute,
                    ) {
                        val icon = if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic
                        Icon(icon, contentDescription = "كتم", tint = Color.White)
                    }
                    RoundCallButton(Color(0xFFC62828), "إنهاء", onClick = onHangup, icon = ComposableSingletonsPstnCallScreenKt.hangupIcon)
                    // Only the colour marks speaker on or off; the label stays the same.
                    RoundCallButton(
                        if (state.speaker) JaltarelColors.Gold else Color(0xFF22355C),
                        "مكبر الصوت",
                        onClick = onToggleSpeaker,
                        icon = ComposableSingletonsPstnCallScreenKt.speakerIcon,
                    )
                }
            }
        }
    }
}

/** A round call-control button with a label underneath. */
@Composable
private fun RoundCallButton(
    color: Color,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Zero content padding keeps the icon centred inside the fixed 68 dp circle.
        Button(
            onClick = onClick,
            modifier = Modifier.size(68.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = color),
            contentPadding = PaddingValues(0.dp),
        ) { icon() }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color(0xFFB9C4D8), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Returns a display name for the number, or null when none can be found, so callers fall back to
 * the number.
 */
private fun lookupContactName(context: Context, number: String): String? {
    // A blank number skips the query entirely.
    if (number.isBlank()) return null
    return try {
        // PhoneLookup matches on the encoded number appended to the filter URI.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        // use closes the cursor. Only the first matching row's name is read. A null cursor or zero
        // rows gives null.
        context.contentResolver.query(
            uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        // Any exception from the query also yields null, so a failed lookup only hides the name
        // and never breaks the screen.
        null
    }
}
