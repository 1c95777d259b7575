/*
 * Suspending preferences edit, shaped like DataStore's edit transform, that stores the caller-ID
 * enabled flag and replaces any earlier value.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCallerIdEnabled(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) = preferences.set(Store.CALLER_ID_ENABLED, enabled)
}
