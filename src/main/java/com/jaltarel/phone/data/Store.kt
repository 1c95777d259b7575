package com.jaltarel.phone.data

import android.content.Context
import android.provider.Settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** The app's preferences file. */
internal val Context.dataStore by preferencesDataStore(name = "settings")

class Store(private val context: Context) {
    /**
     * Always an Identity: missing Google keys read as empty strings, so isComplete tells whether
     * someone is signed in.
     */
    val identity: Flow<Identity> = IdentityFlow(context.dataStore.data, this)
    val displayName: Flow<String> = DisplayNameFlow(context.dataStore.data)
    val myPhone: Flow<String> = MyPhoneFlow(context.dataStore.data)
    /** "system" until a theme is saved. */
    val theme: Flow<String> = ThemeFlow(context.dataStore.data)
    /**
     * Stored as one comma-joined string, so "a,,b" reads as {a, b}; empty pieces are dropped, so
     * an empty string reads as no blocked numbers.
     */
    val blockedNumbers: Flow<Set<String>> = BlockedNumbersFlow(context.dataStore.data)
    /** Default true: Caller ID on unless explicitly disabled. */
    val callerIdEnabled: Flow<Boolean> = CallerIdEnabledFlow(context.dataStore.data)
    /** Whether the "set as default dialer" upsell was dismissed. */
    val dialerPromptDismissed: Flow<Boolean> = DialerPromptDismissedFlow(context.dataStore.data)

    /**
     * Empty string when the system returns no ANDROID_ID.
     */
    fun deviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    suspend fun identityNow(): Identity = identity.first()

    /** [displayName] is optional. Blank/whitespace is never written, so an
     *  existing stored name is left untouched. */
    suspend fun saveIdentity(googleId: String, googleEmail: String, displayName: String = "") {
        context.dataStore.edit(SaveIdentity(googleId, googleEmail, displayName))
    }

    /**
     * Display name and phone are kept, yet identity reads as incomplete afterwards because id and
     * email are gone.
     */
    suspend fun clearIdentity() {
        context.dataStore.edit { p -> p.remove(GOOGLE_ID); p.remove(GOOGLE_EMAIL) }
    }

    suspend fun saveMyPhone(phone: String) = context.dataStore.edit(SaveMyPhone(phone))
    suspend fun saveTheme(theme: String) = context.dataStore.edit(SaveTheme(theme))
    suspend fun saveFcmToken(token: String) = context.dataStore.edit(SaveFcmToken(token))
    /**
     * Never actually null: a missing token reads as an empty string.
     */
    suspend fun fcmToken(): String? = FcmTokenFlow(context.dataStore.data).first()

    /**
     * The whole set is rewritten as one comma-joined string; adding a number already present
     * changes nothing because the set drops duplicates.
     */
    suspend fun blockNumber(canonical: String) {
        val current = blockedNumbers.first().toMutableSet()
        current.add(canonical)
        context.dataStore.edit(SaveBlockedNumbers(current))
    }

    /**
     * Removing a number that is not blocked still rewrites the same set unchanged.
     */
    suspend fun unblockNumber(canonical: String) {
        val current = blockedNumbers.first().toMutableSet()
        current.remove(canonical)
        context.dataStore.edit(SaveBlockedNumbers(current))
    }

    suspend fun saveCallerIdEnabled(v: Boolean) =
        context.dataStore.edit(SaveCallerIdEnabled(v))

    /** Returns the date of the last update check, or null if none was saved. */
    suspend fun lastUpdateCheck(): String? =
        LastUpdateCheckFlow(context.dataStore.data).first().ifEmpty { null }

    /** Saves the date string of the last update check. */
    suspend fun saveLastUpdateCheck(iso: String) =
        context.dataStore.edit(SaveLastUpdateCheck(iso))

    /** Saves the "set as default dialer" prompt dismissed state. */
    suspend fun saveDialerPromptDismissed(v: Boolean) =
        context.dataStore.edit(SaveDialerPromptDismissed(v))

    /**
     * These key names are what is stored on disk; renaming one makes its saved value unreadable.
     */
    companion object {
        internal val GOOGLE_ID = stringPreferencesKey("google_id")
        internal val GOOGLE_EMAIL = stringPreferencesKey("google_email")
        internal val DISPLAY_NAME = stringPreferencesKey("display_name")
        internal val MY_PHONE = stringPreferencesKey("my_phone")
        internal val THEME = stringPreferencesKey("theme")
        internal val FCM_TOKEN = stringPreferencesKey("fcm_token")
        internal val BLOCKED = stringPreferencesKey("blocked_numbers")
        internal val CALLER_ID_ENABLED = booleanPreferencesKey("caller_id_enabled")
        internal val LAST_UPDATE_CHECK = stringPreferencesKey("last_update_check")
        internal val DIALER_PROMPT_DISMISSED = booleanPreferencesKey("dialer_prompt_dismissed")
    }
}
