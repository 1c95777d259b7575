/*
 * Looks for a newer release at most once per local calendar day unless forced, and puts any newer
 * release into the view model's update state. Confirmation and error messages appear only for
 * forced checks, so automatic checks stay silent.
 */
package com.jaltarel.phone.ui

import com.jaltarel.phone.BuildConfig
import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.UpdateApi
import java.time.LocalDate

/** The update check behind [AppViewModel.checkUpdate]. */
internal suspend fun AppViewModel.runUpdateCheck(force: Boolean) {
    // The date text is compared by equality with the stored value, so a new check becomes due
    // after local midnight.
    val today = LocalDate.now().toString()
    if (!force && store.lastUpdateCheck() == today) return
    when (val fetched = UpdateApi.fetch()) {
        is ApiResult.Ok -> {
            // The day is saved only on success, so a failed fetch is retried on the next unforced
            // call.
            store.saveLastUpdateCheck(today)
            val m = fetched.value
            if (m.isNewerThan(BuildConfig.VERSION_CODE)) update.value = m
            else if (force) showMessage("أنت على أحدث إصدار (${BuildConfig.VERSION_NAME})")
        }
        is ApiResult.Err -> if (force) {
            showMessage("تعذّر فحص التحديثات: ${fetched.message}", isError = true)
        }
    }
}
