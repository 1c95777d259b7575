package com.jaltarel.phone.call

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jaltarel.phone.ui.JaltarelTheme
import com.jaltarel.phone.ui.PstnCallScreen

/** In-call screen for SIM calls, shown over the lock screen. */
class PstnCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            JaltarelTheme(isSystemInDarkTheme()) {
                val s by PstnCalls.state.collectAsState()
                PstnCallScreen(
                    state = s,
                    onAnswer = PstnCalls::answer,
                    onReject = PstnCalls::reject,
                    onHangup = PstnCalls::hangup,
                    onToggleMute = { PstnCalls.setMuted(!s.muted) },
                    onToggleSpeaker = { PstnCalls.setSpeaker(!s.speaker) },
                    onClose = { finish() },
                )
            }
        }
    }
}
