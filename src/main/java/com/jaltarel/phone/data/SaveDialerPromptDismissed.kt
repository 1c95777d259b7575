package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether the dialer prompt has been dismissed. */
internal class SaveDialerPromptDismissed(
    private val dismissed: Boolean,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Writes unconditionally, so passing false undoes an earlier dismissal.
     */
    override suspend fun invoke(preferences: MutablePreferences) =
        preferences.set(Store.DIALER_PROMPT_DISMISSED, dismissed)
}
