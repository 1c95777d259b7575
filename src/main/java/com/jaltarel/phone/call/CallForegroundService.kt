package com.jaltarel.phone.call

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat

/** Keeps the process in the foreground during an in-app call; started and stopped by [CallManager]. */
class CallForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The phoneCall type is refused on API 34+ unless the app holds the dialer role or
        // MANAGE_OWN_CALLS; the service then stops instead of crashing the call.
        try {
            ServiceCompat.startForeground(
                this, CallNotifications.ONGOING_ID, CallNotifications.ongoingCall(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
        } catch (_: Exception) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
