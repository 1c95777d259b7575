// Stand-in for the Google ID library used with Credential Manager (sign in with Google).
// The credential's data bundle carries the id token, the account email (id) and display name.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential

class GetGoogleIdOption private constructor(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
) : CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {

    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true

        fun setFilterByAuthorizedAccounts(filterByAuthorizedAccounts: Boolean): Builder =
            apply { this.filterByAuthorizedAccounts = filterByAuthorizedAccounts }

        fun setServerClientId(serverClientId: String): Builder =
            apply { this.serverClientId = serverClientId }

        /**
         * An empty server client id is accepted here. The real builder rejects it when building.
         */
        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts)
    }
}

/**
 * The real credential also carries given name, family name, picture and phone number, which this
 * stub lacks.
 */
class GoogleIdTokenCredential(
    val id: String,
    val idToken: String,
    val displayName: String?,
) : CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
    putString(BUNDLE_KEY_ID, id)
    putString(BUNDLE_KEY_ID_TOKEN, idToken)
    putString(BUNDLE_KEY_DISPLAY_NAME, displayName)
}) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val BUNDLE_KEY_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        private const val BUNDLE_KEY_DISPLAY_NAME =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            id = requireNotNull(data.getString(BUNDLE_KEY_ID)),
            idToken = requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)),
            displayName = data.getString(BUNDLE_KEY_DISPLAY_NAME),
        )
    }
}
