/*
 * Exercises the directory tab and the blocked-numbers screen through MainActivity, checking the
 * view model's flows as well as on-screen text. The first test runs one ordered story on a single
 * number. A too-short lookup is refused, and contributing without the consent toggle is refused.
 * Contributing, reporting and blocking then succeed, a lookup from another account appears in the
 * profile-views list, and the contribution is withdrawn. The second test blocks a number through
 * the view model and unblocks it from the list screen.
 */
package com.jaltarel.phone

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jaltarel.phone.data.DirectoryApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 9 and 16: the directory tab and the blocked list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DirectoryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun directory_validates_contributes_reports_blocks_showsViews_withdraws() {
        val vm = rule.signIn("dir9")
        rule.click("الدليل")
        rule.onNodeWithText("رقم الهاتف").performTextInput("123")
        rule.click("بحث في الدليل")
        // 123 has three digits, below the seven-digit minimum the message states.
        rule.waitMessage(vm, "رقم هاتف غير صالح — يلزم 7–15 رقمًا بصيغة E.164")

        rule.onNodeWithText("رقم هاتفي").performTextReplacement("01099999999")
        rule.onNodeWithText("الاسم كما يظهر للباحثين").performTextReplacement("سارة")
        rule.click("إضافة / تحديث")
        rule.waitMessage(vm, "يلزم موافقتك لإضافة الاسم إلى الدليل")
        // The only toggleable node is taken as the consent switch; onNode fails if more than one
        // node matches.
        rule.onNode(isToggleable()).performClick()
        rule.click("إضافة / تحديث")
        // 01099999999 is expected to be stored as 201099999999, with the leading 0 replaced by
        // country code 20.
        rule.awaitState { vm.myPhone.value == "201099999999" && vm.directoryResult.value?.name == "سارة" }

        rule.click("بلّغ كسبام")
        rule.waitFor("عدد البلاغات: 1")
        rule.click("حظر")
        rule.awaitState { "201099999999" in vm.blocked.value }

        // A lookup by a second account, made outside the UI, is the one expected to count as a
        // view.
        runBlocking { DirectoryApi.lookup(other("viewer9"), "201099999999") }
        rule.click("من شاهد ملف رقمي؟")
        rule.waitFor("viewer9@example.com")
        // The owner's own lookups (after contributing and reporting) are not views.
        assertEquals(listOf("viewer9@example.com"), vm.profileViews.value.map { it.viewerName })

        rule.click("سحب مساهمتي")
        rule.waitMessage(vm, "تم سحب مساهمتك من الدليل")
        rule.waitFor("غير موجود في الدليل")
    }

    @Test
    fun blocked_listsNumbers_andUnblocks() {
        val vm = rule.signIn("dir16")
        vm.block("201055555555")
        rule.awaitState { "201055555555" in vm.blocked.value }
        rule.click("المزيد")
        rule.click("الأرقام المحظورة")
        // The stored digits 201055555555 are expected to display grouped as +20 105 555 5555.
        rule.waitFor("+20 105 555 5555")
        // The list is sorted, so this number's row comes first.
        rule.onAllNodesWithText("إلغاء الحظر", useUnmergedTree = true).onFirst().performClick()
        rule.awaitState { "201055555555" !in vm.blocked.value }
        // The flow changes first; the row then has up to 10 seconds to leave the screen.
        rule.waitUntil(10_000) { !rule.has("+20 105 555 5555") }
    }
}
