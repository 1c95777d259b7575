package com.jaltarel.phone.call

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/** System in-call service (default dialer): hands SIM calls to [PstnCalls] and shows [PstnCallActivity]. */
class PhoneInCallService : InCallService() {

    override fun onBind(intent: Intent?): IBinder? {
        PstnCalls.onServiceBound(this)
        return super.onBind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        PstnCalls.onServiceUnbound()
        return super.onUnbind(intent)
    }

    override fun onCallAdded(call: Call) {
        PstnCalls.attach(call)
        startActivity(Intent(this, PstnCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        PstnCalls.detach(call)
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        PstnCalls.onAudioStateChanged()
    }
}
