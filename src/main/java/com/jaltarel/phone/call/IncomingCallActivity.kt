package com.jaltarel.phone.call

import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jaltarel.phone.ui.CallScreen
import com.jaltarel.phone.ui.JaltarelTheme

/** Full-screen in-app call UI, shown over the lock screen; closes when the call ends. */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            JaltarelTheme(isSystemInDarkTheme()) {
                val state by CallManager.state.collectAsState()
                CallScreen(
                    state = state,
                    engine = CallManager.engine(),
                    onAccept = { CallManager.acceptIncoming() },
                    onReject = { CallManager.rejectIncoming() },
                    onHangup = { CallManager.hangup() },
                    onToggleMute = { CallManager.setMuted(!state.muted) },
                    onToggleSpeaker = {
                        getSystemService(AudioManager::class.java)?.let { CallManager.setSpeaker(!state.speaker, it) }
                    },
                    onClose = { finish() },
                )
            }
        }
    }
}
