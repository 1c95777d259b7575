package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** When the last update check ran (ISO timestamp), or empty if none is stored. */
class LastUpdateCheckFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * Emits once per source snapshot, so the same timestamp can repeat when other keys change.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(LastUpdateCheckCollector(collector))
}
