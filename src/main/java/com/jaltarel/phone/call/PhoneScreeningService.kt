package com.jaltarel.phone.call

import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.DirectoryApi
import com.jaltarel.phone.data.PhoneNumbers
import com.jaltarel.phone.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Rejects incoming calls from blocked numbers; shows caller ID for the others. */
class PhoneScreeningService : CallScreeningService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onScreenCall(details: Call.Details) {
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            allow(details)
            return
        }
        val number = details.handle?.schemeSpecificPart
        val canonical = PhoneNumbers.canonical(number)
        scope.launch {
            val store = Store(this@PhoneScreeningService)
            if (canonical in store.blockedNumbers.first()) {
                respondToCall(
                    details,
                    CallResponse.Builder()
                        .setDisallowCall(true)
                        .setRejectCall(true)
                        .setSkipCallLog(false)
                        .setSkipNotification(true)
                        .build(),
                )
                return@launch
            }
            // The call rings at once; the directory lookup only adds a notification.
            allow(details)
            if (!store.callerIdEnabled.first() || !PhoneNumbers.isValid(number)) return@launch
            val identity = store.identityNow()
            if (!identity.isComplete) return@launch
            val r = DirectoryApi.lookup(identity, canonical)
            if (r is ApiResult.Ok && (r.value.known || r.value.spam)) {
                CallNotifications.showCallerId(
                    this@PhoneScreeningService,
                    r.value.name ?: PhoneNumbers.display(canonical),
                    r.value.spam,
                )
            }
        }
    }

    private fun allow(details: Call.Details) = respondToCall(details, CallResponse.Builder().build())
}
