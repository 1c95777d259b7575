package com.jaltarel.phone.call

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat

/** Keeps the process in the foreground during an in-app call; started and stopped by [CallManager]. */
class CallForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The phoneCall type needs MANAGE_OWN_CALLS (in the manifest) or the dialer role.
        ServiceCompat.startForeground(
            this, CallNotifications.ONGOING_ID, CallNotifications.ongoingCall(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
