/*
 * Holds reusable, stateless composable lambdas as top-level internal vals, so screen code can pass
 * the same instance into slots instead of writing inline lambdas. Each receiver type decides where
 * a val fits: RowScope for button content, LazyItemScope for LazyColumn item blocks, ColumnScope
 * for card bodies, and no receiver for plain label, title or icon slots. They read MaterialTheme
 * and JaltarelColors only when composed, so they must be called inside a themed composition.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MarkChatRead
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// extracted composable lambdas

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
internal val encryptionCardContent: @Composable ColumnScope.() -> Unit = { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) { Icon(Icons.Filled.Lock, null, tint = JaltarelColors.goldDark); Spacer(Modifier.width(10.dp)); Text("رسائل الشات مشفّرة من الطرف للطرف بمفاتيح على الأجهزة (X3DH). هذا الإصدار الأصلي يعرض صندوق الوارد والمجموعات وإيصالات القراءة، وإرسال الرسائل المشفّرة يُفعَّل بعد نقل مكتبة التشفير — لن نرسل أي رسالة غير مشفّرة أبدًا. رسائلك الحالية محفوظة ويمكن قراءتها من إصدار 1.4.5.", style = MaterialTheme.typography.bodySmall) } }

/**
 * The 16dp icon and 4dp gap are smaller than the 6dp gap used by the other icon buttons, which
 * keeps this button compact.
 */
internal val markReadButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.MarkChatRead, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("تعليم كمقروءة") }

internal val numberLabel: @Composable () -> Unit = { Text("الرقم") }

internal val messageTextLabel: @Composable () -> Unit = { Text("نص الرسالة") }

internal val sendViaShareContent: @Composable RowScope.() -> Unit = { Text("إرسال عبر الشريحة") }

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
