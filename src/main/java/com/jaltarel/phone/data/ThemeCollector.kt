/*
 * Forwards the THEME value of each Preferences snapshot to a wrapped String collector.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ThemeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  
  override suspend fun emit(value: Preferences) {
    // A missing key falls back to "system".
    return collector.emit(value[Store.THEME] ?: "system")
  }
}
