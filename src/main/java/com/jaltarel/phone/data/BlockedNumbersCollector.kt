/*
 * Decodes each preferences snapshot's comma-joined blocked string into a set of numbers and
 * forwards it.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BlockedNumbersCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val raw = value[Store.BLOCKED].orEmpty()
        // Blank pieces are dropped, so a missing key gives an empty set rather than one holding an
        // empty string.
        collector.emit(raw.split(",").filter { it.isNotBlank() }.toSet())
    }
}
