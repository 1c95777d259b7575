/*
 * Presents a preferences flow as blocked-number sets; each collect starts its own collection of
 * source, decoded by BlockedNumbersCollector.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockedNumbersFlow(
    private val source: Flow<Preferences>,
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(BlockedNumbersCollector(collector))
    }
}
