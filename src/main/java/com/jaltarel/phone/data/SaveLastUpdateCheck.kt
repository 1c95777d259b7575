/*
 * Preferences edit that stores the last update-check time string exactly as passed, without
 * parsing it.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastUpdateCheck(
    private val iso: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) = preferences.set(Store.LAST_UPDATE_CHECK, iso)
}
