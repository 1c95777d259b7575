/*
 * Robolectric UI test: it starts MainActivity from scratch, then checks for the sign-in label and
 * for a contacts permission request.
 */
package com.jaltarel.phone

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStart_showsSignIn_andAsksForPermissions() {
        backendUrl
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("تسجيل الدخول بجوجل")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("تسجيل الدخول بجوجل").assertExists()
        // Only the most recent permission request is examined, so READ_CONTACTS must be part of
        // that same batch.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
    }
}
