/*
 * Parses a trial and subscription status from a JSON object into an immutable value, with isActive
 * derived from the state string alone.
 */
package com.jaltarel.phone.data

import org.json.JSONObject

data class TrialStatus(
    val state: String,
    val trialStartedAt: String?,
    val trialEndsAt: String?,
    val daysRemaining: Int,
    val subscriptionActive: Boolean,
    val subscriptionExpiresAt: String?,
) {
    /**
     * subscriptionActive and daysRemaining play no part here; a missing state parses as an empty
     * string and so counts as inactive.
     */
    val isActive: Boolean get() = state == "trial_active" || state == "subscribed"

    companion object {
        /**
         * Absent or empty date strings become null, while an absent days_remaining gives 0 and an
         * absent subscription_active gives false.
         */
        fun fromJson(o: JSONObject): TrialStatus = TrialStatus(
            state = o.optString("state"),
            trialStartedAt = o.optString("trial_started_at").takeIf { it.isNotEmpty() },
            trialEndsAt = o.optString("trial_ends_at").takeIf { it.isNotEmpty() },
            daysRemaining = o.optInt("days_remaining"),
            subscriptionActive = o.optBoolean("subscription_active"),
            subscriptionExpiresAt = o.optString("subscription_expires_at").takeIf { it.isNotEmpty() },
        )
    }
}
