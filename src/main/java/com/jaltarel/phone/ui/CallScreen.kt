/*
 * Draws the full-screen call interface from a CallState snapshot and from video and ICE flows read
 * off the CallEngine. User actions go back out through the callbacks only, so the screen changes
 * nothing itself and redraws when a new state arrives. A coroutine ticks the elapsed-time label
 * while the call is live, and another calls onClose once the phase reaches IDLE. Video renderers
 * are layered under an information column whose status line and control buttons are chosen by
 * phase. formatDuration turns that elapsed count of seconds into the clock text.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jaltarel.phone.call.CallEngine
import com.jaltarel.phone.call.CallPhase
import com.jaltarel.phone.call.CallState
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

/**
 * شاشة المكالمة عبر واجهة التطبيق — تدعم المكالمة الصوتية والفيديو.
 */
@Composable
fun CallScreen(
    state: CallState,
    engine: CallEngine,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangup: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onClose: () -> Unit,
) {
    // مؤقّت مدّة المكالمة
    var elapsed by remember { mutableStateOf(0L) }
    // Keyed on phase and start time, so the loop is cancelled and relaunched whenever either
    // changes. It runs only while IN_CALL with a positive start stamp, and recomputes from the
    // wall clock each second instead of counting ticks. For example, a start 125,000 ms ago gives
    // 125, shown as "02:05". When the loop stops, elapsed keeps its last value.
    LaunchedEffect(state.phase, state.startedAtMs) {
        while (state.phase == CallPhase.IN_CALL && state.startedAtMs > 0) {
            elapsed = (System.currentTimeMillis() - state.startedAtMs) / 1000
            delay(1000)
        }
    }

    // إقفال الشاشة عند انتهاء الحالة
    LaunchedEffect(state.phase) { if (state.phase == CallPhase.IDLE) onClose() }

    // Each flow is turned into Compose state, so a new remote or local track or ICE value redraws
    // the screen.
    val remoteTrack by engine.remoteVideo.collectAsState()
    val localTrack  by engine.localVideo.collectAsState()
    val iceState    by engine.iceState.collectAsState()

    // Box draws its children in order, so the remote video is the bottom layer, the local preview
    // sits above it and the text and buttons column is drawn last, on top.
    Box(modifier = Modifier.fillMaxSize().background(JaltarelColors.Navy)) {

        // ─── عارض الفيديو البعيد (الطرف الآخر) ──────────────────────
        if (remoteTrack != null && state.video) {
            // The delegated property can't be smart-cast, so the current track is copied into a
            // local for the view lambdas to capture. It is still nullable there, hence the safe
            // calls below.
            val track = remoteTrack
            // The factory builds the renderer once per entry into composition. The update block
            // reruns on recomposition and attaches the view as a sink of the current remote track;
            // on leaving composition the view is taken off the track and released.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // The renderer is set up with the engine's EGL context only when one is
                        // returned. When it is null, init is skipped.
                        engine.eglContext()?.let { init(it, null) }
                        // The far side's video is shown as received, unmirrored.
                        setMirror(false)
                    }
                },
                update = { view -> track?.addSink(view) },
                onRelease = { view -> track?.removeSink(view); view.release() },
            )
        }

        // ─── عارض الفيديو المحلي (PiP صغير) ──────────────────────────
        if (localTrack != null && state.video) {
            // Same capture pattern as the remote view, for the camera preview track.
            val track = localTrack
            // Small 110×150 dp preview inset 16 dp from the top-start corner. The clip rounds its
            // corners over the full-screen remote video.
            AndroidView(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .size(width = 110.dp, height = 150.dp)
                    .clip(RoundedCornerShape(14.dp)),
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        engine.eglContext()?.let { init(it, null) }
                        // The local preview is mirrored so the user sees themselves as in a
                        // mirror. The remote view is not.
                        setMirror(true)
                    }
                },
                update = { view -> track?.addSink(view) },
                onRelease = { view -> track?.removeSink(view); view.release() },
            )
        }

        // ─── طبقة المعلومات الرئيسية ──────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Leaves room at the top before the avatar circle.
            Spacer(Modifier.height(48.dp))

            // شارة الهوية (أول حرف من اسم الطرف الآخر)
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .clip(CircleShape)
                    .background(JaltarelColors.Gold),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the peer label. If that character is blank, it
                // falls back to a fixed letter. For example, a label of " Sam" takes " ", which is
                // blank, so the fallback is used; an empty label does the same.
                Text(
                    text = state.peerLabel.take(1).ifBlank { "خ" },
                    color = JaltarelColors.Navy,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = cairoFamily,
                )
            }

            Spacer(Modifier.height(16.dp))
            // Full peer label, or a fixed app name when the label is empty or whitespace.
            Text(
                state.peerLabel.ifBlank { "خطاب فون" },
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            // One status line per phase. CONNECTING appends the current ICE state's text. IN_CALL
            // shows the ticking duration. ENDED shows the error if present, else a plain ended
            // message. Any other phase, such as IDLE, gives an empty string.
            val statusText = when (state.phase) {
                CallPhase.INCOMING_RINGING -> if (state.video) "مكالمة فيديو واردة" else "مكالمة صوتية واردة"
                CallPhase.OUTGOING_RINGING -> "جارٍ الاتصال…"
                CallPhase.CONNECTING       -> "جارٍ التوصيل… ($iceState)"
                CallPhase.IN_CALL          -> formatDuration(elapsed)
                CallPhase.ENDED            -> state.error ?: "انتهت المكالمة"
                else                       -> ""
            }
            Text(statusText, color = Color(0xFFAFC0DB), style = MaterialTheme.typography.bodyLarge)
            // In ENDED the error is already the status text, so the separate red line is shown
            // only in other phases to avoid printing it twice.
            if (state.error != null && state.phase != CallPhase.ENDED) {
                Spacer(Modifier.height(8.dp))
                Text(state.error, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium)
            }

            // The weighted spacer takes all free height, pushing the control rows to the bottom of
            // the screen.
            Spacer(Modifier.weight(1f))

            // ─── أزرار التحكم ──────────
            when (state.phase) {
                // Incoming call: reject on one side, answer on the other, each a round button with
                // a caption underneath.
                CallPhase.INCOMING_RINGING -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // رفض
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Button(
                                onClick = onReject,
                                modifier = Modifier.size(68.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFD94F4F),
                                    contentColor = Color.White,
                                ),
                                content = ComposableSingletonsCallScreenKt.rejectIcon,
                            )
                            // Caption under the reject button.
                            Text("رفض", color = Color(0xFFAFC0DB))
                        }
                        // قبول
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Button(
                                onClick = onAccept,
                                modifier = Modifier.size(68.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = JaltarelColors.Success,
                                    contentColor = Color.White,
                                ),
                                content = ComposableSingletonsCallScreenKt.answerIcon,
                            )
                            // Caption under the answer button.
                            Text("رد", color = Color(0xFFAFC0DB))
                        }
                    }
                }
                // These three phases share one control row: mute, hang up and speaker. Hang-up is
                // therefore available while ringing out and while connecting, not only once the
                // call is live.
                CallPhase.OUTGOING_RINGING,
                CallPhase.CONNECTING,
                CallPhase.IN_CALL -> {
                    // SpaceEvenly spreads the three controls across the full width with equal
                    // gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // كتم
                        Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.12f)) {
                            // The icon follows state.muted. The click only fires the callback, so
                            // the icon flips once the new state is delivered back.
                            IconButton(onClick = onToggleMute, modifier = Modifier.size(56.dp)) {
                                Icon(
                                    imageVector = if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                                    contentDescription = "كتم",
                                    tint = Color.White,
                                )
                            }
                        }
                        // إنهاء
                        Button(
                            onClick = onHangup,
                            modifier = Modifier.size(68.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFD94F4F),
                                contentColor = Color.White,
                            ),
                            content = ComposableSingletonsCallScreenKt.hangupIcon,
                        )
                        // مكبّر الصوت
                        Surface(
                            shape = CircleShape,
                            color = if (state.speaker) JaltarelColors.Gold else Color.White.copy(alpha = 0.12f),
                        ) {
                            // Speaker on is shown by a gold circle with a navy icon; off uses the
                            // translucent white circle and a white icon.
                            IconButton(onClick = onToggleSpeaker, modifier = Modifier.size(56.dp)) {
                                Icon(
                                    Icons.Filled.VolumeUp,
                                    contentDescription = "مكبر الصوت",
                                    tint = if (state.speaker) JaltarelColors.Navy else Color.White,
                                )
                            }
                        }
                    }
                    // إشارة فيديو في وضع المكالمة
                    if (state.video) {
                        // Small video note under the controls, shown only for video calls in these
                        // phases.
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Videocam, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFAFC0DB))
                            Text(" مكالمة فيديو مشفّرة", color = Color(0xFFAFC0DB), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                else -> Unit
            }
            // Bottom margin below the controls.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Splits a count of seconds into hours, minutes and seconds. Hours appear only when non-zero, and
 * minutes and seconds are always zero-padded to two digits. For example, 3725 gives h=1, m=2, s=5,
 * so "1:02:05", and 65 gives "01:05".
 */
fun formatDuration(totalSec: Long): String {
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
