/*
 * Checks the three phone tabs of the main screen after signing in: the dial pad, the contacts list
 * and the call log. Device data comes from FakeProvider rows registered under the contacts and
 * call-log authorities, and the matching permission is granted before refreshDeviceData so that
 * those rows are read. Directory entries and spam reports are seeded on the backend under other
 * accounts before the signed-in user opens a contact. Calls are observed through Robolectric
 * shadows: the telecom manager's last outgoing call and the application's started activities.
 */
package com.jaltarel.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.CallLog
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.DeviceContact
import com.jaltarel.phone.data.DirectoryApi
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6, 7 and 8: dial pad, contacts and call log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PhoneTabsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dialPad_typesAndErases_callsOnSim_refusesUnknownInApp() {
        val vm = rule.signIn("tabs6")
        "010123456789".forEach { rule.click(it.toString()) }
        // Twelve digits were typed; one backspace leaves 01012345678, shown between left-to-right
        // isolate marks (U+2066 and U+2069) so the digits keep their order in a right-to-left
        // layout.
        rule.click("⌫")
        rule.onNodeWithText("\u206601012345678\u2069").assertExists()

        // A SIM call needs CALL_PHONE, and the number goes out in international form: 01012345678
        // becomes +201012345678.
        grant(Manifest.permission.CALL_PHONE)
        rule.click("على الشريحة")
        val call = shadowOf(rule.activity.getSystemService(TelecomManager::class.java)).lastOutgoingCall
        assertEquals("+201012345678", call.address.schemeSpecificPart)

        // The same number is not registered with the backend, so an in-app call is refused.
        rule.click("عبر التطبيق")
        rule.waitMessage(vm, "هذا الرقم غير مسجّل في نجم فون — جرّب مكالمة الشريحة")
    }

    @Test
    fun contacts_filter_dialogLookup_report_block() {
        // Canonical form of Bassem's device entry, +20 102 222 2222; the directory name and
        // reports seeded under it show in his contact dialog.
        val number = "201022222222"
        backendUrl
        runBlocking {
            // Seeded by accounts other than the signed-in user: a directory name and three spam
            // reports, which the dialog shows as a count of 3.
            DirectoryApi.contribute(other("owner7"), number, "بسام الدليل", true)
            listOf("r1", "r2", "r3").forEach { DirectoryApi.report(other(it), number, "spam") }
        }
        Robolectric.setupContentProvider(FakeProvider::class.java, "com.android.contacts")
        // Two device contacts, one in local form and one in spaced international form.
        FakeProvider.rows["com.android.contacts"] =
            listOf(arrayOf("Amal", "01011111111", null), arrayOf("Bassem", "+20 102 222 2222", null))
        val vm = rule.signIn("tabs7")
        grant(Manifest.permission.READ_CONTACTS)
        // Reloads contacts now that READ_CONTACTS is granted, since sign-in ran before the grant.
        vm.refreshDeviceData()
        rule.click("جهات الاتصال")
        rule.waitFor("Bassem")

        val search = rule.onNodeWithText("ابحث في جهات الاتصال")
        search.performTextInput("ama")
        assertTrue(rule.has("Amal") && !rule.has("Bassem"))
        // Digits match in canonical form: local "0102" finds "+20 102 …".
        search.performTextClearance()
        search.performTextInput("0102")
        assertTrue(!rule.has("Amal") && rule.has("Bassem"))

        rule.click("Bassem")
        rule.waitFor("الاسم في الدليل: بسام الدليل")
        assertTrue(rule.has("⚠ مُبلَّغ عنه كسبام (3 بلاغ)"))
        rule.click("بلّغ كسبام")
        rule.waitMessage(vm, "تم إرسال البلاغ — شكرًا لحماية المجتمع")
        // Read back as another account, the count shows the report reached the backend: three
        // seeded plus this one make 4.
        val after = runBlocking { DirectoryApi.lookup(other("r1"), number) } as ApiResult.Ok
        assertEquals(4, after.value.reportCount)
        // The blocked set holds the canonical number, not the spaced form the contact was stored
        // with.
        rule.click("حظر")
        rule.awaitState { vm.blocked.value == setOf(number) }

        // A lookup that returns after another contact is opened is not shown for that one.
        val scope = vm.viewModelScope.coroutineContext.job
        val running = scope.children.toSet()
        vm.openContact(vm.contacts.value.first { it.name == "Bassem" })
        vm.openContact(DeviceContact("Ambulance", "123", null))
        val lookups = scope.children.toSet() - running
        // Every new lookup job must finish before the assertion, so a late result from Bassem's
        // lookup would already have been applied.
        idleUntil { lookups.all { it.isCompleted } }
        assertNull(vm.contactLookup.value)
    }

    @Test
    fun callLog_newestFirst_callBackOpensDialerWithoutCallPermission() {
        // In these rows New has the later fourth value, 2000 against 1000, and must be listed
        // above Old.
        Robolectric.setupContentProvider(FakeProvider::class.java, "call_log")
        FakeProvider.rows["call_log"] = listOf(
            arrayOf("01033333333", "Old", CallLog.Calls.INCOMING_TYPE, 1_000L, 30L),
            arrayOf("01044444444", "New", CallLog.Calls.MISSED_TYPE, 2_000L, 0L),
        )
        val vm = rule.signIn("tabs8")
        grant(Manifest.permission.READ_CALL_LOG)
        vm.refreshDeviceData()
        // The text matches more than one node in the unmerged tree, so the first match is clicked.
        rule.onAllNodesWithText("المكالمات", useUnmergedTree = true).onFirst().performClick()
        rule.waitFor("New")
        // Compares vertical positions in the root, so the newer entry must be drawn higher up.
        val y = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("New") < y("Old"))

        // CALL_PHONE is not granted here; the test skips other started activities until it finds
        // ACTION_DIAL and expects the number in international form.
        rule.onAllNodesWithContentDescription("اتصال").onFirst().performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val dial = generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals("+201044444444", dial.data!!.schemeSpecificPart)
    }
}
