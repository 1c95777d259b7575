/*
 * Exposes a Preferences flow as a String flow of display names.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DisplayNameFlow(private val flow: Flow<Preferences>) : Flow<String> {
  
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collect call wraps the caller's collector, so every upstream snapshot yields one name.
    flow.collect(DisplayNameCollector(collector))
  }
}
