/*
 * Adapts a preferences flow into a string flow: collecting it passes each preferences emission
 * through an FcmTokenCollector.
 */
package com.jaltarel.phone.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The locally stored FCM token. */
class FcmTokenFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(FcmTokenCollector(collector))
}
