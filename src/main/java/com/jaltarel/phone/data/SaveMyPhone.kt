/*
 * Preferences edit that stores the user's phone number in the form PhoneNumbers.canonical returns,
 * not as typed.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveMyPhone(
    private val phone: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) =
        preferences.set(Store.MY_PHONE, PhoneNumbers.canonical(phone))
}
