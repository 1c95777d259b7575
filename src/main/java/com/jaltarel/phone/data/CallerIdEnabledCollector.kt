/*
 * Maps each preferences snapshot to the caller-ID flag and forwards it downstream.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CallerIdEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key reads as enabled (true).
        collector.emit(value[Store.CALLER_ID_ENABLED] ?: true)
    }
}
