/*
 * Forwards the display name from each Preferences snapshot to a wrapped String collector.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DisplayNameCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  
  override suspend fun emit(value: Preferences) {
    // A missing key is sent as an empty string.
    return collector.emit(value[Store.DISPLAY_NAME] ?: "")
  }
}
