/*
 * Preferences edit that stores a Google identity, trimming each value before writing it.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveIdentity(
    private val googleId: String,
    private val googleEmail: String,
    private val displayName: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Store.GOOGLE_ID] = googleId.trim()
        preferences[Store.GOOGLE_EMAIL] = googleEmail.trim().lowercase()
        // A blank name leaves any previously stored display name unchanged.
        if (displayName.isNotBlank()) preferences[Store.DISPLAY_NAME] = displayName.trim()
    }
}
