package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the whole blocked set, after a number was added to it or removed from it. */
internal class SaveBlockedNumbers(
    private val current: Set<String>,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces the whole stored value with the comma-joined form that BlockedNumbersCollector
        // splits.
        preferences[Store.BLOCKED] = current.joinToString(",")
    }
}
