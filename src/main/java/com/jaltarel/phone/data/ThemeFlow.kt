package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of source, passing every snapshot through
 * ThemeCollector.
 */
class ThemeFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ThemeCollector(collector))
    }
}
