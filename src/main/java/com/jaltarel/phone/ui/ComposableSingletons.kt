/*
 * Keeps a fixed set of composable lambdas as fields of one internal object. Each piece of slot
 * content is built once when the object initialises, so callers that read a field get the same
 * lambda instance every time. The receiver type decides where a field fits: RowScope lambdas match
 * row-shaped content slots such as a Material Button's, LazyItemScope lambdas match lazy list
 * items, and plain () -> Unit lambdas fit label or icon slots. None of them holds state, and
 * @JvmField exposes each one as a plain field without a getter.
 */
package com.jaltarel.phone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jaltarel.phone.R

// Shared composable lambdas used by the screens in Screens.kt.
internal object ComposableSingletons {
    /**
     * Has no receiver and emits a Row, a Spacer and a Text as siblings, so they stack only if the
     * caller places this in a vertical layout. Inside a Row, the 8 dp Spacer would add no vertical
     * gap between the header line and the body text.
     */
    @JvmField
    val googleNotConfiguredNotice: @Composable (() -> Unit) = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, null, tint = JaltarelColors.GoldDark)
            Spacer(Modifier.width(8.dp))
            Text("تسجيل جوجل غير مهيأ بعد", style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "تسجيل الدخول بجوجل لم يُفعَّل في هذا الإصدار بعد — يُفعَّل بتحديث قريب. الدخول يكون بزر جوجل فقط، ولا توجد أي حقول يدوية.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Renders the same text as reportSpamTextB but is a separate lambda object, so either one
     * gives identical output in a RowScope slot.
     */
    @JvmField
    val reportSpamTextA: @Composable (RowScope.() -> Unit) = @Composable {
        Text("بلّغ كسبام")
    }

    @JvmField
    val unblockButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("إلغاء الحظر")
    }

    /**
     * The 18 dp size makes this icon smaller than Icon's default 24 dp, and the 4 dp Spacer keeps
     * it just clear of the label. The icon has no content description, so the Text next to it
     * supplies the accessible label.
     */
    @JvmField
    val blockButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Block, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("حظر")
    }

    @JvmField
    val profileViewsButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Person, null)
        Spacer(Modifier.width(6.dp))
        Text("من شاهد ملف رقمي؟")
    }

    @JvmField
    val withdrawButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("سحب مساهمتي")
    }

    @JvmField
    val directorySearchButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Search, null)
        Spacer(Modifier.width(6.dp))
        Text("بحث في الدليل")
    }

    @JvmField
    val contributeButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("إضافة / تحديث")
    }

    /**
     * homeSpacer6A and homeSpacer6B both emit a 6 dp vertical gap, as homeSpacer10A and
     * homeSpacer10B do for 10 dp. Because they are LazyItemScope lambdas, each can be passed
     * directly as a lazy list item.
     */
    @JvmField
    val homeSpacer6A: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(Modifier.height(6.dp))
    }

    @JvmField
    val closeButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("إغلاق")
    }

    @JvmField
    val inAppCallButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Call, null)
        Spacer(Modifier.width(6.dp))
        Text("عبر التطبيق")
    }

    /**
     * Uses the same Call icon and 6 dp gap as inAppCallButtonContent; only the label text differs.
     */
    @JvmField
    val inAppVoiceCallButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Call, null)
        Spacer(Modifier.width(6.dp))
        Text("مكالمة صوتية عبر التطبيق")
    }

    @JvmField
    val inAppVideoCallButtonContentA: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Videocam, null)
        Spacer(Modifier.width(6.dp))
        Text("مكالمة فيديو عبر التطبيق")
    }

    @JvmField
    val downloadUpdateButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("تنزيل التحديث")
    }

    /**
     * Row measures the unweighted icon first and gives the Text the width that is left, so the
     * long sentence wraps beside the shield icon instead of pushing the icon out of view.
     */
    @JvmField
    val spamProtectionText: @Composable (() -> Unit) = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Shield, null, tint = JaltarelColors.Emerald)
            Spacer(Modifier.width(8.dp))
            Text(
                "تعريف المتصل وحظر السبام يعملان قبل الرنين عند تعيين التطبيق لفحص المكالمات من إعدادات النظام.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * The padding is applied after the height, so it sits inside the 96 dp box. The image is drawn
     * in 96 − 2×14 = 68 dp of height, and 2×28 = 56 dp of the width goes to horizontal padding.
     * The string argument is the image's content description.
     */
    @JvmField
    val logoImage: @Composable (() -> Unit) = @Composable {
        Image(
            painterResource(R.drawable.logo_dark),
            "خطاب فون",
            Modifier.height(96.dp).padding(horizontal = 28.dp, vertical = 14.dp),
        )
    }

    @JvmField
    val homeSimCallButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Phone, null)
        Spacer(Modifier.width(6.dp))
        Text("على الشريحة")
    }

    @JvmField
    val displayNameLabel: @Composable (() -> Unit) = @Composable {
        Text("الاسم كما يظهر للباحثين")
    }

    @JvmField
    val dialPadButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("لوحة الاتصال")
    }

    @JvmField
    val phoneNumberLabel: @Composable (() -> Unit) = @Composable {
        Text("رقم الهاتف")
    }

    @JvmField
    val reportSpamTextB: @Composable (RowScope.() -> Unit) = @Composable {
        Text("بلّغ كسبام")
    }

    @JvmField
    val homeSpacer10A: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(Modifier.height(10.dp))
    }

    @JvmField
    val myPhoneLabel: @Composable (() -> Unit) = @Composable {
        Text("رقم هاتفي")
    }

    /**
     * Has the same Videocam icon, spacing and text as inAppVideoCallButtonContentA, but is a
     * separate lambda instance.
     */
    @JvmField
    val inAppVideoCallButtonContentB: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Videocam, null)
        Spacer(Modifier.width(6.dp))
        Text("مكالمة فيديو عبر التطبيق")
    }

    @JvmField
    val newestViewsTitle: @Composable (RowScope.() -> Unit) = @Composable {
        Text("الأحدث")
    }

    /**
     * fillMaxWidth makes the Text span the whole list item, which TextAlign.Center needs. With a
     * wrap-content width the centring would have no visible effect. The 2 dp vertical padding
     * keeps this line close to the items around it.
     */
    @JvmField
    val homeCopyrightText: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Text(
            "© 2026 خطاب فون — جميع الحقوق محفوظة",
            Modifier.fillMaxWidth().padding(vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }

    @JvmField
    val contactSimCallButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Phone, null)
        Spacer(Modifier.width(6.dp))
        Text("مكالمة على الشريحة")
    }

    @JvmField
    val backspaceButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("⌫")
    }

    @JvmField
    val dialPadButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Phone, null)
        Spacer(Modifier.width(6.dp))
        Text("لوحة الاتصال")
    }

    /**
     * Unlike the icons placed beside a Text, this icon stands alone, so it carries its own content
     * description for accessibility services.
     */
    @JvmField
    val callIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Phone, "اتصال")
    }

    /**
     * The null content description leaves the meaning of this icon to whatever label or field the
     * caller puts next to it.
     */
    @JvmField
    val searchIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Search, null)
    }

    @JvmField
    val spamProtectionCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // This reads spamProtectionText only when composed, not while the object initialises, so
        // declaration order does not matter here.
        SectionCard("حماية من السبام", spamProtectionText)
    }

    /**
     * This label is text only, unlike contactSimCallButtonContent and homeSimCallButtonContent,
     * which put a Phone icon and a 6 dp Spacer before their text.
     */
    @JvmField
    val directorySimCallButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("اتصال بالشريحة")
    }

    @JvmField
    val homeSpacer6B: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(Modifier.height(6.dp))
    }

    @JvmField
    val contactSearchLabel: @Composable (() -> Unit) = @Composable {
        Text("ابحث في جهات الاتصال")
    }

    @JvmField
    val homeSpacer10B: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(Modifier.height(10.dp))
    }
}
