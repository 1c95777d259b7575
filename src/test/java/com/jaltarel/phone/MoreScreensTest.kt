/*
 * Drives the More tab end to end in one Compose test: signing in, the subscription screen with a
 * trial that the server then shortens, the About screen, and the settings screen's theme,
 * caller-ID switch and update checks. Update checks read a JSON manifest whose file path is passed
 * through a system property, so each step writes a new temp manifest and repoints the property
 * before it triggers a check. The newer manifest must be in place before the activity rule starts,
 * because the view model checks at start. The saved day of the last check is read back from the
 * view model's store to tell checks that ran from checks that were skipped.
 */
package com.jaltarel.phone

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallPhase
import com.jaltarel.phone.ui.AppViewModel
import com.jaltarel.phone.ui.JaltarelColors
import com.jaltarel.phone.ui.runUpdateCheck
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * System property that points the app at the update manifest file; every update check in this test
 * reads the path from it.
 */
private const val MANIFEST = "jaltarel.update.manifest"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class MoreScreensTest {
    private fun manifest(code: Int, sha: String = "ab".repeat(32)) = File.createTempFile("manifest", ".json").apply {
        writeText(JSONObject().put("versionName", "9.$code").put("versionCode", code).put("sha256", sha)
            .put("apkUrl", "https://updates.example/$code.apk").put("notes", "ملاحظات $code").toString())
    }.path

    // Set before the rule starts the activity, whose view model checks for updates at start.
    private val newer = manifest(6000).also { backendUrl; System.setProperty(MANIFEST, it) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, because rule.activity can only be read once the rule
     * has started the activity, which happens after the class's fields are initialised.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * Blocks on the store so the saved day can be compared directly with the ISO date string in
     * today.
     */
    private fun lastCheck() = runBlocking { vm.store.lastUpdateCheck() }

    /** The window's colour at (x, y); by default the screen's background, left of the content. */
    private fun background(x: Int = 2, y: Int? = null): Int {
        // Waits for Compose to settle, renders the whole decor view into an ARGB bitmap and
        // samples one pixel; by default that is x = 2 at half the window height, left of the
        // content.
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(x, y ?: (v.height / 2))
    }

    @Test
    fun subscription_about_settings_updates() {
        // Captured at the start so the day saved by the start-up check can be compared with it.
        val today = LocalDate.now().toString()
        // From here on, shown messages collect in seen, so later steps can wait for a message or
        // count its repeats even after the current message has been cleared.
        val seen = vm.shownMessages()
        // The check at app start found the newer release and saved the day.
        rule.awaitState { vm.update.value != null }
        assertEquals(today, lastCheck())
        // Given before signing in, as in SignInTest.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "more-device")
        // Dismissed ahead of sign-in; SignInTest shows that a dismissed prompt stays away after
        // signing in.
        vm.dismissDialerPrompt()
        // Fields are account id, email and name, read when the sign-in button is pressed.
        System.setProperty("jaltarel.google.account", "more-ta|more@example.com|More")
        rule.waitFor("تسجيل الدخول بجوجل")
        rule.onNodeWithText("تسجيل الدخول بجوجل").performClick()
        rule.waitFor("المزيد")
        rule.onNodeWithText("المزيد").performClick()

        // Subscription: an active trial; refreshed after the server's trial length drops to 0 days.
        rule.onNodeWithText("الاشتراك").performClick()
        rule.waitFor("الفترة التجريبية نشطة")
        rule.onNodeWithText("الأيام المتبقية: 365").assertExists()
        rule.onNodeWithText("الاشتراك غير مفعّل").assertExists()
        rule.onNodeWithText("ينتهي الاشتراك", substring = true).assertDoesNotExist()
        System.setProperty("jaltarel.trial.days", "0")
        rule.onNodeWithText("تحديث الحالة").performClick()
        rule.waitFor("انتهت الفترة التجريبية")
        rule.onNodeWithText("الأيام المتبقية: 0").assertExists()
        // With the trial over, an in-app call is refused with a message and the call manager never
        // leaves IDLE.
        vm.callInApp("01001234567", "", false)
        rule.awaitState { "انتهت الفترة التجريبية — اشترك للمكالمات داخل التطبيق" in seen }
        assertEquals(CallPhase.IDLE, CallManager.state.value.phase)

        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.onNodeWithText("حول التطبيق").performClick()
        // The version label shown here is the same one that appears in the "latest" messages
        // further down.
        rule.onNodeWithText("الإصدار 2.0.2-native").assertExists()
        rule.onNodeWithContentDescription("رجوع").performClick()

        // Settings: theme and caller ID are stored and applied.
        rule.onNodeWithText("الإعدادات").performClick()
        // Light theme is the starting point, so the background sampled left of the content is
        // Cream before the dark option is chosen.
        assertEquals(JaltarelColors.Cream.toArgb(), background())
        rule.onNodeWithText("داكن").performClick()
        rule.awaitState { vm.themePref.value == "dark" }
        assertEquals(JaltarelColors.DarkBg.toArgb(), background())
        // onNode fails unless exactly one node matches, so the settings screen has a single
        // toggleable node, the caller-ID switch, and clicking it turns caller ID off.
        rule.onNode(isToggleable()).performClick()
        rule.awaitState { !vm.callerIdEnabled.value }

        // The release found at start: its notes, and download opens its apk.
        rule.onNodeWithText("ملاحظات 6000").assertExists()
        rule.onNodeWithText("تنزيل التحديث").performClick()
        // Robolectric records started activities instead of launching them; the download button's
        // VIEW intent carries the apk URL from the manifest found at start.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://updates.example/6000.apk"), view.data)

        // Forced checks: the same code, or a newer one with a malformed digest, is "latest".
        System.setProperty(MANIFEST, manifest(5002))
        rule.onNodeWithText("فحص التحديثات الآن").performClick()
        rule.awaitState { "أنت على أحدث إصدار (2.0.2-native)" in seen }
        System.setProperty(MANIFEST, manifest(7000, "AB".repeat(32)))
        // The message is cleared first; the wait then needs two identical entries in seen, which
        // shows this second forced check reported as well.
        vm.clearMessage()
        vm.checkUpdate(true)
        rule.awaitState { seen.count { it == "أنت على أحدث إصدار (2.0.2-native)" } == 2 }

        // Unforced: skipped when already checked today.
        vm.update.value = null
        System.setProperty(MANIFEST, newer)
        runBlocking { vm.runUpdateCheck(false) }
        assertNull(vm.update.value)

        // A failed fetch reports only when forced and does not save the day.
        runBlocking { vm.store.saveLastUpdateCheck("2000-01-01") }
        // With the property cleared, no manifest path is given and the fetch fails.
        System.clearProperty(MANIFEST)
        vm.checkUpdate(true)
        rule.awaitState { seen.any { it.startsWith("تعذّر فحص التحديثات") } }
        runBlocking { vm.runUpdateCheck(false) }
        assertEquals("2000-01-01", lastCheck())

        // The saved day is still stale, so this unforced check runs, finds release 6000 and saves
        // today.
        System.setProperty(MANIFEST, newer)
        runBlocking { vm.runUpdateCheck(false) }
        assertEquals("ملاحظات 6000", vm.update.value?.notes)
        assertEquals(today, lastCheck())

        // The About logo follows the theme shown (dark, chosen above), not the device's light mode.
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.onNodeWithText("حول التطبيق").performClick()
        // Picks the logo inside the scrollable About content rather than another node with the
        // same description, and takes its centre in window coordinates for the pixel sample.
        val logo = rule.onNode(hasContentDescription("خطاب فون") and hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNode().boundsInWindow.center
        assertEquals(JaltarelColors.Gold.toArgb(), background(logo.x.toInt(), logo.y.toInt()))
    }
}
