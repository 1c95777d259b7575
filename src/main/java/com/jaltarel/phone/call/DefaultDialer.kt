package com.jaltarel.phone.call

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager

/** Whether the app is the system dialer, and the intent that asks the user to make it so. */
object DefaultDialer {

    private fun roleManager(context: Context): RoleManager? =
        context.getSystemService(RoleManager::class.java)?.takeIf { it.isRoleAvailable(RoleManager.ROLE_DIALER) }

    fun isDefault(context: Context): Boolean {
        val rm = roleManager(context)
        if (rm != null) return rm.isRoleHeld(RoleManager.ROLE_DIALER)
        return context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage == context.packageName
    }

    /** Null when the app already is the default dialer. */
    @Suppress("DEPRECATION")
    fun requestIntent(context: Context): Intent? {
        if (isDefault(context)) return null
        val rm = roleManager(context)
        if (rm != null) return rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        return Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
    }
}
