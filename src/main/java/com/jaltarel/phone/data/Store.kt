package com.jaltarel.phone.data

import android.content.Context
import android.provider.Settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Store(private val context: Context) {
    /**
     * Null unless both Google id and email are stored; the phone number is optional and may be
     * null inside Identity.
     */
    val identity: Flow<Identity?> = context.dataStore.data.map { p ->
        val g = p[GOOGLE_ID]; val e = p[GOOGLE_EMAIL]; val ph = p[MY_PHONE]
        if (g == null || e == null) null else Identity(g, e, ph)
    }
    val displayName: Flow<String?> = context.dataStore.data.map { p -> p[DISPLAY_NAME] }
    val myPhone: Flow<String?> = context.dataStore.data.map { p -> p[MY_PHONE] }
    val theme: Flow<String> = context.dataStore.data.map { p -> p[THEME] ?: "light" }
    /**
     * Stored as one comma-joined string, so "a,,b" reads as {a, b}; empty pieces are dropped, so
     * an empty string reads as no blocked numbers.
     */
    val blockedNumbers: Flow<Set<String>> = context.dataStore.data.map { p ->
        p[BLOCKED]?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }
    /** Default true: Caller ID on unless explicitly disabled. */
    val callerIdEnabled: Flow<Boolean> = context.dataStore.data.map { p -> p[CALLER_ID_ENABLED] ?: true }
    /** Whether the "set as default dialer" upsell was dismissed. */
    val dialerPromptDismissed: Flow<Boolean> = context.dataStore.data.map { p -> p[DIALER_PROMPT_DISMISSED] ?: false }

    /**
     * Empty string when the system returns no ANDROID_ID.
     */
    fun deviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    suspend fun identityNow(): Identity? = identity.first()

    /** [displayName] is optional. Blank/whitespace is never written, so an
     *  existing stored name is left untouched. */
    suspend fun saveIdentity(googleId: String, googleEmail: String, displayName: String = "") {
        context.dataStore.edit { p ->
            p[GOOGLE_ID] = googleId; p[GOOGLE_EMAIL] = googleEmail
            if (displayName.isNotBlank()) p[DISPLAY_NAME] = displayName
        }
    }

    /**
     * Display name and phone are kept, yet identity reads as null afterwards because id and email
     * are gone.
     */
    suspend fun clearIdentity() {
        context.dataStore.edit { p -> p.remove(GOOGLE_ID); p.remove(GOOGLE_EMAIL) }
    }

    suspend fun saveMyPhone(phone: String) = context.dataStore.edit { p -> p[MY_PHONE] = phone }
    suspend fun saveTheme(theme: String) = context.dataStore.edit { p -> p[THEME] = theme }
    suspend fun saveFcmToken(token: String) = context.dataStore.edit { p -> p[FCM_TOKEN] = token }
    /**
     * Never actually null: a missing token reads as an empty string.
     */
    suspend fun fcmToken(): String? = context.dataStore.data.map { p -> p[FCM_TOKEN] ?: "" }.first()

    /**
     * The whole set is rewritten as one comma-joined string; adding a number already present
     * changes nothing because the set drops duplicates.
     */
    suspend fun blockNumber(canonical: String) {
        val current = blockedNumbers.first().toMutableSet()
        current.add(canonical)
        context.dataStore.edit { p -> p[BLOCKED] = current.joinToString(",") }
    }

    /**
     * Removing a number that is not blocked still rewrites the same set unchanged.
     */
    suspend fun unblockNumber(canonical: String) {
        val current = blockedNumbers.first().toMutableSet()
        current.remove(canonical)
        context.dataStore.edit { p -> p[BLOCKED] = current.joinToString(",") }
    }

    suspend fun saveCallerIdEnabled(v: Boolean) =
        context.dataStore.edit { p -> p[CALLER_ID_ENABLED] = v }

    /** Returns the date of the last update check, or null if none was saved. */
    suspend fun lastUpdateCheck(): String? =
        context.dataStore.data.map { p -> p[LAST_UPDATE_CHECK] }.first()

    /** Saves the date string of the last update check. */
    suspend fun saveLastUpdateCheck(iso: String) =
        context.dataStore.edit { p -> p[LAST_UPDATE_CHECK] = iso }

    /** Saves the "set as default dialer" prompt dismissed state. */
    suspend fun saveDialerPromptDismissed(v: Boolean) =
        context.dataStore.edit { p -> p[DIALER_PROMPT_DISMISSED] = v }

    /**
     * These key names are what is stored on disk; renaming one makes its saved value unreadable.
     */
    companion object {
        private val GOOGLE_ID = stringPreferencesKey("google_id")
        private val GOOGLE_EMAIL = stringPreferencesKey("google_email")
        private val DISPLAY_NAME = stringPreferencesKey("display_name")
        private val MY_PHONE = stringPreferencesKey("my_phone")
        private val THEME = stringPreferencesKey("theme")
        private val FCM_TOKEN = stringPreferencesKey("fcm_token")
        private val BLOCKED = stringPreferencesKey("blocked_numbers")
        private val CALLER_ID_ENABLED = booleanPreferencesKey("caller_id_enabled")
        private val LAST_UPDATE_CHECK = stringPreferencesKey("last_update_check")
        private val DIALER_PROMPT_DISMISSED = booleanPreferencesKey("dialer_prompt_dismissed")
    }
}
