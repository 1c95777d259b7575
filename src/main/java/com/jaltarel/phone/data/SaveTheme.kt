/*
 * Preferences edit that stores the theme name without checking it, replacing the previous choice.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveTheme(
    private val theme: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) = preferences.set(Store.THEME, theme)
}
