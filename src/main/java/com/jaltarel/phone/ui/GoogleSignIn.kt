package com.jaltarel.phone.ui

import android.content.Context
import android.util.Base64
import com.jaltarel.phone.BuildConfig
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * تسجيل الدخول بجوجل عبر Credential Manager.
 * نحصل على رمز JSON Web Token فيه هوية المستخدم — sub (معرّف ثابت) و email و name.
 */
object GoogleSignIn {

    /** معرّف OAuth العميل. */
    private const val CLIENT_ID: String = BuildConfig.GOOGLE_OAUTH_CLIENT_ID

    val isConfigured: Boolean get() = CLIENT_ID.isNotBlank()

    data class Result(val googleId: String, val email: String, val displayName: String)

    /**
     * يفتح نافذة اختيار حساب جوجل ويُرجع البيانات. يُلغي/يُطلق خطأ عند الإلغاء.
     */
    suspend fun signIn(context: Context): Result {
        // Precondition: fails with IllegalStateException before any account picker opens when the
        // client ID is blank.
        check(isConfigured) { "GOOGLE_OAUTH_CLIENT_ID غير مهيأ في هذا البناء" }
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false) // اظهر كل الحسابات لا المصرح بها فقط
            .setServerClientId(CLIENT_ID)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(context)
        // Suspends until the user picks an account; a cancelled picker or no matching account
        // throws GetCredentialException, which friendlyError turns into a message.
        val response = credentialManager.getCredential(context, request)
        val cred = GoogleIdTokenCredential.createFrom(response.credential.data)

        // استخرج sub و email من حمولة رمز JWT (مطلوب sub ثابت الهوية).
        val payload = decodeJwtPayload(cred.idToken)
        val sub = payload.optString("sub")
        // Falls back to the credential id when the token carries no email; the name falls back to
        // an empty string, never null.
        val email = payload.optString("email").ifBlank { cred.id }
        val name = payload.optString("name").ifBlank { cred.displayName ?: "" }

        // Result is built only with a non-blank sub and an email containing "@"; anything else
        // ends sign-in here.
        if (sub.isBlank() || !email.contains("@")) {
            throw IllegalStateException("تعذّرت قراءة هوية جوجل")
        }
        return Result(googleId = sub, email = email.lowercase(), displayName = name)
    }

    /** يفك تشفير حمولة Base64 للجزء الثاني من JWT. */
    private fun decodeJwtPayload(jwt: String): JSONObject {
        val parts = jwt.split(".")
        // A JWT is header.payload.signature; any other part count throws IllegalArgumentException.
        require(parts.size == 3) { "رمز هوية غير صالح" }
        // JWT segments use the base64url alphabet ('-' and '_'), hence URL_SAFE.
        val bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
        val json = String(bytes, Charsets.UTF_8)
        return JSONObject(json)
    }

    /** رسالة خطأ ودّية من الإلغاء/العطل. */
    fun friendlyError(e: Exception): String = when (e) {
        is GetCredentialException ->
            "أُلغي تسجيل الدخول بجوجل أو تعذّر: ${e.message}" // يشمل NoCredential/Cancelled
        else -> e.message ?: "تعذّر تسجيل الدخول بجوجل"
    }
}
