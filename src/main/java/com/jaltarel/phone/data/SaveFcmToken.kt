/*
 * Preferences edit that stores the given FCM token exactly as passed, replacing the previous one.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveFcmToken(
    private val token: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) = preferences.set(Store.FCM_TOKEN, token)
}
