/*
 * Keeps composable UI pieces as top-level lambda values so callers can pass them straight into
 * content slots. mainAppContent is the root: it resolves light or dark mode, then renders
 * PhoneAppRoot inside JaltarelTheme. The rest supply the texts for a default-dialer prompt, the
 * navy top bar with logo and two-line title, and a menu icon with its "more" label.
 */
package com.jaltarel.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jaltarel.phone.ui.AppViewModel
import com.jaltarel.phone.ui.JaltarelColors
import com.jaltarel.phone.ui.JaltarelTheme

/**
 * collectAsState recomposes this lambda whenever themePref emits, so a changed preference rethemes
 * the whole tree at once. Any value other than "dark" or "light", for example "system", follows
 * isSystemInDarkTheme.
 */
val mainAppContent: @Composable () -> Unit = {
    val viewModel: AppViewModel = viewModel()
    // إعداد المستخدم ("dark" أو "light") يتقدّم على وضع الجهاز، وغير ذلك يتبع الجهاز.
    val pref by viewModel.themePref.collectAsState()
    val systemDark = isSystemInDarkTheme()
    val overrideDark: Boolean = when (pref) {
        "dark" -> true
        "light" -> false
        else -> systemDark // system
    }

    JaltarelTheme(overrideDark) {
        // The root gets the same AppViewModel instance that supplied themePref, so theme and app
        // state come from one model.
        PhoneAppRoot(vm = viewModel)
    }
}

val defaultDialerTitleText: @Composable () -> Unit = {
    Text("عيّن خطاب فون تطبيق الاتصال الافتراضي")
}

val defaultDialerHintText: @Composable () -> Unit = {
    Text(
        "حتى تظهر مكالمات الشريحة داخل خطاب فون بواجهته الخاصة بدل متصل الهاتف الأصلي، عيّن خطاب فون تطبيق الاتصال الافتراضي. يمكنك تغيير ذلك لاحقًا من الإعدادات.",
    )
}

/**
 * The RowScope receiver lets this lambda fill a Row-scoped content slot, such as a Material3
 * button's content.
 */
val assignNowButtonText: @Composable RowScope.() -> Unit = {
    Text("تعيين الآن")
}

val laterButtonText: @Composable RowScope.() -> Unit = {
    Text("لاحقًا")
}

val appBarTitleRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the height is fixed, so the logo's width follows its drawable's proportions.
        Image(
            painter = painterResource(R.drawable.logo_dark),
            contentDescription = "خطاب فون",
            modifier = Modifier.height(44.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            // Both title lines set light colors explicitly because appTopBar draws them on the
            // Navy container.
            Text("خطاب فون", color = Color.White, fontWeight = FontWeight.ExtraBold)
            Text("JALTAREL PHONE", color = Color(0xFFB9C4D8), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
val appTopBar: @Composable () -> Unit = {
    TopAppBar(
        title = appBarTitleRow,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = JaltarelColors.Navy,
        ),
    )
}

/**
 * The BoxScope receiver lets this icon be passed where a Box-scoped content slot is expected.
 */
val menuBadgeIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Filled.Menu, contentDescription = "المزيد")
}

val moreText: @Composable () -> Unit = {
    Text("المزيد")
}
