/*
 * Exposes a Preferences flow as a String flow of MY_PHONE values, with one emission for each
 * upstream snapshot.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MyPhoneFlow(private val flow: Flow<Preferences>) : Flow<String> {
  
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(MyPhoneCollector(collector))
  }
}
