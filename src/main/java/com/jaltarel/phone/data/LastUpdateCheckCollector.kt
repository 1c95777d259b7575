/*
 * Forwards each preferences snapshot downstream as its stored last-update-check string.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastUpdateCheckCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * An absent key is emitted as an empty string.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[Store.LAST_UPDATE_CHECK].orEmpty())
}
