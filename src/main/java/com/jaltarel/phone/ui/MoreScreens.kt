/*
 * Holds reusable, stateless composable lambdas as top-level internal vals, so screen code can pass
 * the same instance into slots instead of writing inline lambdas. Each receiver type decides where
 * a val fits: RowScope for button content, LazyItemScope for LazyColumn item blocks, ColumnScope
 * for card bodies, and no receiver for plain label, title or icon slots. They read MaterialTheme
 * and JaltarelColors only when composed, so they must be called inside a themed composition.
 */
package com.jaltarel.phone.ui

import android.Manifest
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MarkChatRead
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.BuildConfig
import com.jaltarel.phone.R
import com.jaltarel.phone.call.DefaultDialer
import com.jaltarel.phone.data.PhoneNumbers

internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") }

/**
 * Because its receiver is LazyItemScope, this can only be used as a LazyColumn item block.
 */
internal val spacer6Item: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }

/**
 * The null contentDescription leaves the label next to the icon as the only text that
 * accessibility services read, so the action is not announced twice.
 */
internal val logoutButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.Logout, null); Spacer(Modifier.width(6.dp)); Text("تسجيل الخروج") }

internal val spacer10A: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(10.dp)) }

/**
 * Top alignment keeps the lock icon level with the first line of this long, wrapping notice rather
 * than centring it on the whole paragraph.
 */
internal val encryptionCardContent: @Composable ColumnScope.() -> Unit = { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) { Icon(Icons.Filled.Lock, null, tint = JaltarelColors.GoldDark); Spacer(Modifier.width(10.dp)); Text("رسائل الشات مشفّرة من الطرف للطرف بمفاتيح على الأجهزة (X3DH). هذا الإصدار الأصلي يعرض صندوق الوارد والمجموعات وإيصالات القراءة، وإرسال الرسائل المشفّرة يُفعَّل بعد نقل مكتبة التشفير — لن نرسل أي رسالة غير مشفّرة أبدًا. رسائلك الحالية محفوظة ويمكن قراءتها من إصدار 1.4.5.", style = MaterialTheme.typography.bodySmall) } }

/**
 * The 16dp icon and 4dp gap are smaller than the 6dp gap used by the other icon buttons, which
 * keeps this button compact.
 */
internal val markReadButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.MarkChatRead, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("تعليم كمقروءة") }

internal val numberLabel: @Composable () -> Unit = { Text("الرقم") }

internal val messageTextLabel: @Composable () -> Unit = { Text("نص الرسالة") }

internal val sendViaSimContent: @Composable RowScope.() -> Unit = { Text("إرسال عبر الشريحة") }

internal val confirmSendText: @Composable () -> Unit = { Text("تأكيد الإرسال") }

internal val sendButtonText: @Composable RowScope.() -> Unit = { Text("إرسال") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("إلغاء") }

internal val cancelBlockText: @Composable RowScope.() -> Unit = { Text("إلغاء الحظر") }

internal val refreshButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.Refresh, null); Spacer(Modifier.width(6.dp)); Text("تحديث الحالة") }

/**
 * This emits two texts and a spacer with no wrapping Column of its own, so the parent that calls
 * it decides how they are laid out.
 */
internal val premiumInfoText: @Composable () -> Unit = { Text("السنة الأولى مجانية كاملة من التسجيل، وبعدها 99 جنيه/شهر — كل المزايا مفتوحة من أول يوم. التفعيل يدوي من إدارة خطاب؛ تواصل معنا لتفعيل اشتراكك.", style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(8.dp)); Text("حذف التطبيق وإعادة تثبيته لا يعيد السنة المجانية.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val assignFonButtonContent: @Composable RowScope.() -> Unit = { Text("تعيين خطاب فون لفحص المكالمات") }

internal val assignDefaultFonButtonContent: @Composable RowScope.() -> Unit = { Text("تعيين خطاب فون افتراضيًا للاتصال") }

/**
 * Uses the same icon, 6dp gap and label pattern as the logout and refresh buttons.
 */
internal val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.SystemUpdate, null); Spacer(Modifier.width(6.dp)); Text("فحص التحديثات الآن") }

/**
 * Same as spacer10A; it is kept as a separate val so each list position has its own.
 */
internal val spacer10B: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(10.dp)) }

/**
 * fillMaxWidth makes TextAlign.Center centre the line across the whole list row, not just within
 * the text's own width.
 */
internal val copyrightText: @Composable LazyItemScope.() -> Unit = { Text("© 2026 خطاب فون — جميع الحقوق محفوظة", modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }

internal val spacer10C: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(10.dp)) }

// screens

/** The More tab's menu: one entry per sub-screen; chat shows the unread count. */
@Composable
fun MoreMenuScreen(vm: AppViewModel) {
    val inbox by vm.chatInbox.collectAsState()
    val unread = inbox.count { !it.outgoing }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        MoreScreen.entries.filter { it != MoreScreen.MENU }.forEach { screen ->
            val (title, icon) = menuEntry(screen)
            ListItem(
                headlineContent = { Text(title) },
                leadingContent = { Icon(icon, null, tint = JaltarelColors.GoldDark) },
                trailingContent = if (screen == MoreScreen.CHAT && unread > 0) {
                    { Badge { Text(unread.toString()) } }
                } else null,
                modifier = Modifier.clickable { vm.moreScreen.value = screen },
            )
        }
    }
}

private fun menuEntry(screen: MoreScreen): Pair<String, ImageVector> = when (screen) {
    MoreScreen.CHAT -> "الدردشة" to Icons.AutoMirrored.Filled.Chat
    MoreScreen.SMS -> "الرسائل النصية" to Icons.Filled.Sms
    MoreScreen.SETTINGS -> "الإعدادات" to Icons.Filled.Settings
    MoreScreen.BLOCKED -> "الأرقام المحظورة" to Icons.Filled.Block
    MoreScreen.SUBSCRIPTION -> "الاشتراك" to Icons.Filled.WorkspacePremium
    MoreScreen.ABOUT -> "حول التطبيق" to Icons.Filled.Info
    MoreScreen.MENU -> "" to Icons.Filled.Info
}

/** Back button and title at the top of every sub-screen. */
@Composable
private fun SubHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = backIcon)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun ChatScreen(vm: AppViewModel, onBack: () -> Unit) {
    val status by vm.chatStatus.collectAsState()
    val groups by vm.chatGroups.collectAsState()
    val inbox by vm.chatInbox.collectAsState()
    LaunchedEffect(Unit) { vm.refreshChat() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { SubHeader("الدردشة", onBack) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    status.orEmpty(),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                IconButton(onClick = { vm.refreshChat() }) { Icon(Icons.Filled.Refresh, "تحديث") }
            }
        }
        item(content = spacer6Item)
        item { Card(modifier = Modifier.fillMaxWidth(), content = encryptionCardContent) }
        item(content = spacer10A)
        if (groups.isNotEmpty()) {
            item { Text("المجموعات", style = MaterialTheme.typography.titleMedium) }
            items(groups) { group ->
                ListItem(
                    headlineContent = { Text(group.name) },
                    supportingContent = { Text("${group.memberCount} عضو") },
                    leadingContent = { Icon(Icons.Filled.Group, null) },
                )
            }
        }
        item { Text("الوارد", style = MaterialTheme.typography.titleMedium) }
        if (inbox.isEmpty()) {
            item { Text("لا توجد رسائل", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(
            count = inbox.size,
            contentType = ChatItemsContentTypeLambda(ChatItemsNullLambda, inbox),
        ) { ChatItemContent(inbox, vm)(this, it) }
    }
}

@Composable
fun SmsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val list by vm.smsList.collectAsState()
    var number by rememberSaveable { mutableStateOf("") }
    var text by rememberSaveable { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { SubHeader("الرسائل النصية", onBack) }
        item {
            Column {
                OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(), label = numberLabel, singleLine = true)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = messageTextLabel)
                Button(
                    onClick = {
                        when {
                            !PhoneNumbers.isValid(number) -> vm.showMessage("رقم هاتف غير صالح", true)
                            text.isBlank() -> vm.showMessage("اكتب نص الرسالة أولًا", true)
                            else -> confirming = true
                        }
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    content = sendViaSimContent,
                )
            }
        }
        item(content = spacer10B)
        items(
            count = list.size,
            contentType = SmsItemsContentTypeLambda(SmsItemsNullLambda, list),
        ) { SmsItemContent(list)(this, it) }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = { confirming = false; if (sendSms(context, vm, number, text)) text = "" },
                    content = sendButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirming = false }, content = cancelButtonText) },
            title = confirmSendText,
            text = { Text("إلى: ${PhoneNumbers.display(number)}\n\n$text") },
        )
    }
}

/** Sends [text] over the SIM; returns true when it was handed to the system. */
private fun sendSms(context: Context, vm: AppViewModel, number: String, text: String): Boolean {
    if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
        vm.showMessage("امنح إذن إرسال الرسائل أولًا", true)
        return false
    }
    return try {
        val smsManager = context.getSystemService(SmsManager::class.java)!!
        smsManager.sendMultipartTextMessage(PhoneNumbers.dialable(number), null, smsManager.divideMessage(text), null, null)
        vm.showMessage("تم إرسال الرسالة", false)
        true
    } catch (e: Exception) {
        vm.showMessage("تعذّر إرسال الرسالة", true)
        false
    }
}

@Composable
fun BlockedScreen(vm: AppViewModel, onBack: () -> Unit) {
    val blocked by vm.blocked.collectAsState()
    val list = remember(blocked) { blocked.sorted() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { SubHeader("الأرقام المحظورة", onBack) }
        if (list.isEmpty()) {
            item { Text("لا توجد أرقام محظورة", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(
            count = list.size,
            key = BlockedItemKey({ it }, list),
            contentType = BlockedItemContentType(BlockedItemDefaultContentType, list),
        ) { BlockedItemContent(list, vm)(this, it) }
    }
}

@Composable
fun SubscriptionScreen(vm: AppViewModel, onBack: () -> Unit) {
    val trial by vm.trial.collectAsState()
    LaunchedEffect(Unit) { vm.refreshTrial() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { SubHeader("الاشتراك", onBack) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val t = trial
                    if (t == null) {
                        Text("لم تُعرف حالة الاشتراك بعد")
                    } else {
                        Text(
                            when (t.state) {
                                "trial_active" -> "الفترة التجريبية نشطة"
                                "subscribed" -> "الاشتراك نشط"
                                "expired" -> "انتهت الفترة التجريبية"
                                else -> t.state
                            },
                            style = MaterialTheme.typography.titleMedium,
                            color = if (t.isActive) JaltarelColors.Success else JaltarelColors.Danger,
                        )
                        Text("الأيام المتبقية: ${t.daysRemaining}")
                        t.trialEndsAt?.let { Text("تنتهي الفترة التجريبية: ${it.take(10)}") }
                        Text(if (t.subscriptionActive) "الاشتراك مفعّل" else "الاشتراك غير مفعّل")
                        t.subscriptionExpiresAt?.let { Text("ينتهي الاشتراك: ${it.take(10)}") }
                    }
                }
            }
        }
        item(content = spacer10C)
        item { Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { premiumInfoText() } } }
        item {
            Button(onClick = { vm.refreshTrial() }, modifier = Modifier.padding(top = 10.dp), content = refreshButtonContent)
        }
    }
}

@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val theme by vm.themePref.collectAsState()
    val callerId by vm.callerIdEnabled.collectAsState()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SubHeader("الإعدادات", onBack) }
        item {
            SectionCard("المظهر") {
                Column {
                    listOf("system" to "حسب النظام", "light" to "فاتح", "dark" to "داكن").forEach { (value, label) ->
                        Row(
                            Modifier.fillMaxWidth().selectable(theme == value, role = Role.RadioButton) { vm.setTheme(value) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = theme == value, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(label)
                        }
                    }
                }
            }
        }
        item {
            SectionCard("تعريف المتصل") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("إظهار اسم المتصل من الدليل", Modifier.weight(1f))
                    Switch(checked = callerId, onCheckedChange = { vm.setCallerIdEnabled(it) })
                }
            }
        }
        item {
            Button(
                onClick = {
                    context.getSystemService(RoleManager::class.java)
                        ?.let { launcher.launch(it.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)) }
                },
                modifier = Modifier.fillMaxWidth(),
                content = assignFonButtonContent,
            )
        }
        item {
            Button(
                onClick = {
                    val intent = DefaultDialer.requestIntent(context)
                    if (intent != null) launcher.launch(intent)
                    else vm.showMessage("التطبيق هو تطبيق الاتصال الافتراضي بالفعل", false)
                },
                modifier = Modifier.fillMaxWidth(),
                content = assignDefaultFonButtonContent,
            )
        }
        item {
            Button(onClick = { vm.checkUpdate(true) }, modifier = Modifier.fillMaxWidth(), content = checkUpdatesButtonContent)
        }
        item { UpdateCard(vm) }
        item {
            OutlinedButton(onClick = { vm.signOut() }, modifier = Modifier.fillMaxWidth(), content = logoutButtonContent)
        }
    }
}

/** The available update with a download button; shows nothing when there is none. */
@Composable
internal fun UpdateCard(vm: AppViewModel) {
    val update by vm.update.collectAsState()
    val manifest = update ?: return
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = JaltarelColors.Gold.copy(alpha = 0.16f)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("تحديث جديد: ${manifest.versionName}", style = MaterialTheme.typography.titleMedium)
            if (manifest.notes.isNotBlank()) Text(manifest.notes, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl)))
                    } catch (e: ActivityNotFoundException) {
                        vm.showMessage("لا يوجد تطبيق لفتح رابط التحديث", true)
                    }
                },
                modifier = Modifier.padding(top = 8.dp),
                content = ComposableSingletons.downloadUpdateButtonText,
            )
        }
    }
}

@Composable
fun AboutScreen(darkTheme: Boolean, onBack: () -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item { SubHeader("حول التطبيق", onBack) }
        item {
            Image(
                painterResource(if (darkTheme) R.drawable.logo_dark else R.drawable.logo_light),
                "خطاب فون",
                Modifier.height(120.dp).padding(16.dp),
            )
        }
        item { Text("خطاب فون", style = MaterialTheme.typography.headlineSmall) }
        item { Text("الإصدار ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item(content = copyrightText)
    }
}
