package com.jaltarel.phone.ui

import com.jaltarel.phone.data.Identity
import kotlinx.coroutines.flow.FlowCollector

/**
 * يجمع قيم الهوية: يعلّم [AppViewModel.identityLoaded] بأن الهوية حُمّلت،
 * ويحدّث الفترة التجريبية متى كانت الهوية مكتملة.
 */
internal class IdentityCollector(private val viewModel: AppViewModel) :
    FlowCollector<Identity> {
    /**
     * Loading is marked done for every emission, but the trial refreshes only for a complete
     * identity.
     */
    override suspend fun emit(value: Identity) {
        viewModel.identityLoaded.value = true
        if (value.isComplete) viewModel.refreshTrial()
    }
}
