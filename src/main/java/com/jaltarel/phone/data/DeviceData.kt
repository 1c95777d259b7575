/*
 * Reads device contacts, call log and SMS through the content resolver on the IO dispatcher. Each
 * method first checks its own read permission and returns an empty list when it is missing, so
 * callers cannot tell a denied permission from an empty store. A null cursor also yields an empty
 * list, and use closes each cursor. Contacts are deduplicated by canonical number, while call log
 * and SMS rows come newest first and are capped by limit.
 */
package com.jaltarel.phone.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the device's contacts / call log / SMS — only when each permission is granted. */
object DeviceData {

    /**
     * True only when the permission is currently granted; no request is made.
     */
    fun hasPermission(context: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    suspend fun contacts(context: Context): List<DeviceContact> = withContext(Dispatchers.IO) {
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) return@withContext emptyList()
        val out = mutableListOf<DeviceContact>()
        // Holds canonical numbers already emitted, so the first row per key wins. Rows are sorted
        // by name, so a number listed under both Ali and Zed is kept only as Ali.
        val seen = mutableSetOf<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ), null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a name or number are skipped rather than failing.
                val name = c.getString(0) ?: continue
                val number = c.getString(1) ?: continue
                val key = PhoneNumbers.canonical(number)
                // An empty canonical key drops the row, and add returns false for a repeated key.
                if (key.isEmpty() || !seen.add(key)) continue
                out += DeviceContact(name, number, c.getString(2))
            }
        }
        out
    }

    /**
     * The loop stops once limit entries are collected, so a limit of zero or less returns nothing.
     */
    suspend fun callLog(context: Context, limit: Int = 100): List<CallLogEntry> = withContext(Dispatchers.IO) {
        if (!hasPermission(context, Manifest.permission.READ_CALL_LOG)) return@withContext emptyList()
        val out = mutableListOf<CallLogEntry>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                CallLog.Calls.DATE, CallLog.Calls.DURATION),
            null, null, CallLog.Calls.DATE + " DESC",
        )?.use { c ->
            while (c.moveToNext() && out.size < limit) {
                // A null number becomes an empty string, while a null cached name stays null.
                out += CallLogEntry(
                    number = c.getString(0) ?: "",
                    name = c.getString(1),
                    type = c.getInt(2),
                    dateMs = c.getLong(3),
                    durationSec = c.getLong(4),
                )
            }
        }
        out
    }

    suspend fun smsInbox(context: Context, limit: Int = 200): List<SmsEntry> = withContext(Dispatchers.IO) {
        if (!hasPermission(context, Manifest.permission.READ_SMS)) return@withContext emptyList()
        val out = mutableListOf<SmsEntry>()
        // Provider errors yield whatever was read so far.
        try {
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE,
                    Telephony.Sms.TYPE, Telephony.Sms.READ),
                null, null, Telephony.Sms.DATE + " DESC",
            )?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    // Read is true only when the column holds exactly 1; null text fields become
                    // empty strings.
                    out += SmsEntry(
                        address = c.getString(0) ?: "",
                        body = c.getString(1) ?: "",
                        dateMs = c.getLong(2),
                        type = c.getInt(3),
                        read = c.getInt(4) == 1,
                    )
                }
            }
        } catch (e: Exception) {
        }
        out
    }
}
