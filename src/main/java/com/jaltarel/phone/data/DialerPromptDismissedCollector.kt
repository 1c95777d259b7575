/*
 * Maps each preferences snapshot to the dialer-prompt-dismissed flag and forwards it.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DialerPromptDismissedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key reads as not dismissed (false).
        collector.emit(value[Store.DIALER_PROMPT_DISMISSED] ?: false)
    }
}
