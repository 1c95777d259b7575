// Stand-in for androidx.credentials.CredentialManager: the real one asks the device's account
// provider. Here the signed-in Google account comes from the JVM system property
// jaltarel.google.account ("sub|email|name", name optional); without it the device has no account.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class CredentialManager private constructor() {

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val account = System.getProperty("jaltarel.google.account").orEmpty()
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        // The context and the option's account filter are ignored. The real manager shows its
        // account picker to the user.
        if (account.isBlank() || option == null) {
            throw NoCredentialException("لا يوجد حساب جوجل على هذا الجهاز")
        }
        val parts = account.split("|")
        val sub = parts[0]
        val email = parts.getOrElse(1) { "" }
        val name = parts.getOrNull(2)?.ifBlank { null }
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "RS256").put("typ", "JWT")
        val payload = JSONObject()
            .put("sub", sub)
            .put("email", email)
            .put("name", name)
            .put("aud", option.serverClientId)
            .put("iat", now)
            .put("exp", now + 3600)
        // The signature is random bytes, not a signature by Google, so this token cannot be
        // verified the way a real Google ID token can.
        val signature = ByteArray(256).also { SecureRandom().nextBytes(it) }
        val idToken = listOf(header.toString().toByteArray(), payload.toString().toByteArray(), signature)
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        return GetCredentialResponse(GoogleIdTokenCredential(email, idToken, name))
    }

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}
