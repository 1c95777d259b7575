/*
 * Exposes a Preferences flow as an Identity flow, giving the store to each collector so it can
 * supply the device id.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class IdentityFlow(private val flow: Flow<Preferences>, private val store: Store) : Flow<Identity> {
  
  override suspend fun collect(collector: FlowCollector<Identity>) {
    flow.collect(IdentityCollector(collector, store))
  }
}
