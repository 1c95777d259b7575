/*
 * Walks the sign-in lifecycle on the main activity: a sign-in that fails because no account
 * property is set, a successful one, the default-dialer prompt that follows, signing out from
 * settings, and signing in again. The account comes from the jaltarel.google.account system
 * property, so clearing or setting it decides how the next press of the sign-in button ends.
 * Success is judged by three things together: signaling connecting, a push token registered for
 * the account id, and the welcome message showing the 365-day trial.
 */
package com.jaltarel.phone

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.jaltarel.phone.backend.Backend
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.DefaultDialer
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @Test
    fun failedSignIn_signIn_dialerPrompt_signOut() {
        backendUrl
        // Robolectric has no ANDROID_ID; a device always does.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "signin-device")
        val seen = vm.shownMessages()
        // With no account property the press fails, and no complete identity is stored.
        System.clearProperty("jaltarel.google.account")
        rule.waitFor("تسجيل الدخول بجوجل")
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.waitFor("أُلغي تسجيل الدخول بجوجل أو تعذّر", substring = true)
        assertFalse(vm.identity.value.isComplete)

        // Fields are account id, email and name; the email is stored in lower case, as the
        // assertion below shows.
        System.setProperty("jaltarel.google.account", "signin-ta|Sign.In@Example.com|Ta")
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.awaitState {
            CallManager.signaling.state.value == SignalingState.CONNECTED && Backend.pushTokens["signin-ta"].orEmpty().isNotEmpty() &&
                seen.any { it.startsWith("تم تسجيل الدخول — تجربتك نشطة (365") }
        }
        assertEquals("sign.in@example.com", vm.identity.value.googleEmail)
        assertEquals("trial_active", vm.trial.value?.state)

        // Default-dialer prompt: "continue" asks for the role, "later" is stored.
        rule.waitFor("تطبيق الاتصال الافتراضي")
        rule.onNodeWithText("الاستمرار").performClick()
        rule.waitForIdle()
        // Continuing starts the role request for a result; filterEquals compares action, data,
        // type, component and categories with DefaultDialer's own intent, but not extras.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertTrue(asked.filterEquals(DefaultDialer.requestIntent(rule.activity)))
        // The prompt is still on screen after continuing, so the later option can be pressed and
        // stored.
        rule.onNodeWithText("لاحقاً").performClick()
        rule.awaitState { vm.dialerPromptDismissed.value }
        rule.onNodeWithText("تطبيق الاتصال الافتراضي").assertDoesNotExist()

        rule.onNodeWithText("المزيد").performClick()
        rule.onNodeWithText("الإعدادات").performClick()
        rule.onNodeWithText("تسجيل الخروج").performClick()
        rule.waitFor("تسجيل الدخول بجوجل")
        // Signing out disconnects signaling and clears the identity.
        assertEquals(SignalingState.DISCONNECTED, CallManager.signaling.state.value)
        assertFalse(vm.identity.value.isComplete)

        // Signed in again: the dismissed prompt stays away.
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.waitFor("المزيد")
        // Idles first, so a prompt that was going to return would already be composed before its
        // absence is checked.
        rule.waitForIdle()
        rule.onNodeWithText("تطبيق الاتصال الافتراضي").assertDoesNotExist()
    }
}
