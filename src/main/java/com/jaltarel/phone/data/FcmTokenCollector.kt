package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FcmTokenCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /** A missing token reads as an empty string. */
    override suspend fun emit(value: Preferences) = collector.emit(value[Store.FCM_TOKEN].orEmpty())
}
