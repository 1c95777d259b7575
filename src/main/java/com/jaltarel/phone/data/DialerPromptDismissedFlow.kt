/*
 * Presents a preferences flow as the dialer-prompt-dismissed flag; each collect starts its own
 * collection of source, mapped by DialerPromptDismissedCollector.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DialerPromptDismissedFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DialerPromptDismissedCollector(collector))
    }
}
