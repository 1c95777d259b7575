/*
 * Turns each Preferences snapshot into an Identity that joins the store's device id with the
 * stored Google id and email.
 */
package com.jaltarel.phone.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class IdentityCollector(private val collector: FlowCollector<Identity>,
    private val store: Store) : FlowCollector<Preferences> {
  
  override suspend fun emit(value: Preferences) {
    val gid = value[Store.GOOGLE_ID] ?: ""
    val ge = value[Store.GOOGLE_EMAIL] ?: ""
    // deviceId() is called on every snapshot, and missing keys become empty strings.
    return collector.emit(Identity(store.deviceId(), gid, ge))
  }
}
