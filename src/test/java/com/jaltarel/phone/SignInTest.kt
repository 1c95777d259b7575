package com.jaltarel.phone

import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jaltarel.phone.backend.Backend
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.DefaultDialer
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.ui.AppViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every message the view model shows (the snackbar clears each one after showing it). */
internal fun AppViewModel.shownMessages(): List<String> =
    mutableListOf<String>().also { seen -> viewModelScope.launch { message.collect { m -> m?.let { seen += it.text } } } }

/** Waits for [condition], letting the main looper and Compose run between checks. */
internal fun AndroidComposeTestRule<*, *>.await(condition: () -> Boolean) = waitUntil(20_000) { waitForIdle(); condition() }

internal fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = false) =
    await { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    private fun pushTokens(gid: String) = Backend::class.java.getDeclaredField("pushTokens")
        .apply { isAccessible = true }.get(null).let { (it as Map<*, *>)[gid] as Set<*>? }.orEmpty()

    @Test
    fun failedSignIn_signIn_dialerPrompt_signOut() {
        backendUrl
        // Robolectric has no ANDROID_ID; a device always does.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "signin-device")
        val seen = vm.shownMessages()
        System.clearProperty("jaltarel.google.account")
        rule.waitText("تسجيل الدخول بجوجل")
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.waitText("أُلغي تسجيل الدخول بجوجل أو تعذّر", substring = true)
        assertFalse(vm.identity.value.isComplete)

        System.setProperty("jaltarel.google.account", "signin-ta|Sign.In@Example.com|Ta")
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.await {
            CallManager.signaling.state.value == SignalingState.CONNECTED && pushTokens("signin-ta").isNotEmpty() &&
                seen.any { it.startsWith("تم تسجيل الدخول — تجربتك نشطة (365") }
        }
        assertEquals("sign.in@example.com", vm.identity.value.googleEmail)
        assertEquals("trial_active", vm.trial.value?.state)

        // Default-dialer prompt: "continue" asks for the role, "later" is stored.
        rule.waitText("تطبيق الاتصال الافتراضي")
        rule.onNodeWithText("الاستمرار").performClick()
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertTrue(asked.filterEquals(DefaultDialer.requestIntent(rule.activity)))
        rule.onNodeWithText("لاحقاً").performClick()
        rule.await { vm.dialerPromptDismissed.value }
        rule.onNodeWithText("تطبيق الاتصال الافتراضي").assertDoesNotExist()

        rule.onNodeWithText("المزيد").performClick()
        rule.onNodeWithText("الإعدادات").performClick()
        rule.onNodeWithText("تسجيل الخروج").performClick()
        rule.waitText("تسجيل الدخول بجوجل")
        assertEquals(SignalingState.DISCONNECTED, CallManager.signaling.state.value)
        assertFalse(vm.identity.value.isComplete)

        // Signed in again: the dismissed prompt stays away.
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.waitText("المزيد")
        rule.waitForIdle()
        rule.onNodeWithText("تطبيق الاتصال الافتراضي").assertDoesNotExist()
    }
}
