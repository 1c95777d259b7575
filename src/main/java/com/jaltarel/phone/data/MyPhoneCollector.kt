/*
 * Forwards the MY_PHONE value from each Preferences snapshot to a wrapped String collector.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MyPhoneCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  
  override suspend fun emit(value: Preferences) {
    // A missing key is sent as an empty string.
    return collector.emit(value[Store.MY_PHONE] ?: "")
  }
}
