/*
 * Drives MainActivity through the More menu to the chat and SMS screens under Robolectric. The
 * chat test points the app at a seed file through a system property before signing in. It then
 * checks the broker status, the group name, the encrypted-body notice and the unread badge, and
 * that marking a message read reaches the server's inbox. The SMS test installs a fake isms binder
 * and SMS content provider before sign-in, grants permissions and refreshes device data. It then
 * checks that empty text is refused, the confirm step, what SmsManager was handed, and a
 * notification raised by SmsReceiver from a raw PDU.
 */
package com.jaltarel.phone

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.android.internal.telephony.ISms
import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.ChatApi
import com.jaltarel.phone.sms.SmsReceiver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** Jobs 14 and 15: the chat inbox and SMS, both under More. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ChatSmsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chat_health_inbox_groups_badge_markRead_encryptedNotice() {
        // The seed holds two messages to chat14, c1 direct and c2 in group g1, and one message
        // from chat14, c3. The test expects c2's JSON envelope body to render as the encrypted
        // notice.
        val seed = File.createTempFile("chat", ".json").apply {
            writeText(
                """{"messages":[
                {"id":"c1","from":"amir","to":"chat14","body":"مرحبا","created_at":"2025-01-01T09:00:00"},
                {"id":"c2","from":"amir","group_id":"g1","body":"{\"v\":1,\"ct\":\"x\"}","created_at":"2025-01-02T09:00:00"},
                {"id":"c3","from":"chat14","to":"amir","body":"أهلًا","created_at":"2025-01-03T09:00:00"}],
                "groups":[{"id":"g1","name":"العائلة","members":["chat14","amir"]}]}""",
            )
        }
        // Set before sign-in and navigation, so the seed path is already present when the app
        // reads it.
        System.setProperty("jaltarel.chat.seed", seed.path)
        val vm = rule.signIn("chat14")
        rule.click("المزيد")
        rule.click("الدردشة")
        rule.waitFor("متصل بوسيط الرسائل")
        rule.waitFor("العائلة")
        assertTrue(rule.has("مرحبا") && rule.has("🔒 رسالة مشفّرة من الطرف للطرف — تُقرأ من إصدار 1.4.5 حتى اكتمال نقل التشفير"))
        // The badge counts incoming messages only: two of three.
        assertTrue(rule.has("2"))

        // Newest first: c3 is mine (no button), so the first button is c2's.
        rule.onAllNodesWithText("تعليم كمقروءة", useUnmergedTree = true).onFirst().performClick()
        // Read once, so each poll below queries the inbox as the signed-in identity.
        val idy = vm.identity.value
        rule.awaitState {
            // Each poll fetches the inbox afresh from the server, so the check passes only once
            // the read state has actually been stored there.
            val inbox = runBlocking { ChatApi.inbox(idy) } as ApiResult.Ok
            inbox.value.single { it.id == "c2" }.state == "read"
        }
    }

    @Test
    fun sms_inbox_refusesEmptyText_sendsOnSimAfterConfirm() {
        // A phone with SMS: Robolectric has no "isms" service, which SmsManager.divideMessage needs.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDeepProxy(ISms::class.java))
        Robolectric.setupContentProvider(FakeProvider::class.java, "sms")
        // One row is seeded before sign-in; its address and body are what the inbox screen is
        // later expected to show.
        FakeProvider.rows["sms"] = listOf(arrayOf("+201066666666", "رمز التحقق 1234", 1_000L, 1, 0))
        val vm = rule.signIn("sms15")
        grant(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        // Called after the grant, so the device data load runs with READ_SMS already held.
        vm.refreshDeviceData()
        rule.click("المزيد")
        rule.click("الرسائل النصية")
        rule.waitFor("رمز التحقق 1234")

        // Typed in local form, but the assertions below expect SmsManager to receive the +20 form.
        rule.onNodeWithText("الرقم").performTextInput("01066666666")
        rule.click("إرسال عبر الشريحة")
        // The first send has no body, so it must be refused with a message before any confirm
        // dialog appears.
        rule.waitMessage(vm, "اكتب نص الرسالة أولًا")
        rule.onNodeWithText("نص الرسالة").performTextInput("سأصل بعد قليل")
        rule.click("إرسال عبر الشريحة")
        rule.waitFor("تأكيد الإرسال")
        rule.click("إرسال")
        rule.waitMessage(vm, "تم إرسال الرسالة")
        // Robolectric's shadow records the last multipart send; the short text is expected to stay
        // one part.
        val sent = shadowOf(rule.activity.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+201066666666", sent.destinationAddress)
        assertEquals(listOf("سأصل بعد قليل"), sent.parts)

        // An incoming SMS (a GSM deliver PDU from +201066666666 saying "Hi") is notified.
        val pdu = "00040C9102016666666600005210612100000002C834".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The receiver is called directly instead of through a broadcast; the 3gpp format selects
        // GSM PDU parsing.
        SmsReceiver().onReceive(rule.activity, Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        // single() also fails the test unless exactly one notification is active.
        val n = rule.activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.single().notification
        assertEquals("رسالة نصية — +201066666666", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT))
    }
}
