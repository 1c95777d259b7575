/*
 * Starts the call manager when the process starts, then hosts the Compose UI in an activity that
 * asks for any runtime permissions still missing. PhoneAppRoot reads AppViewModel state flows and
 * picks one view in a fixed order: an active or ringing call first, then a loading spinner, then
 * sign-in, then the main tabs. The tabs come with a default-dialer prompt, snackbar messages and a
 * contact dialog. Navigation works by writing to vm.tab and vm.moreScreen directly. Call buttons
 * go straight to CallManager rather than through the view model.
 */
package com.jaltarel.phone

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallPhase
import com.jaltarel.phone.call.DefaultDialer
import com.jaltarel.phone.ui.AboutScreen
import com.jaltarel.phone.ui.AppViewModel
import com.jaltarel.phone.ui.BlockedScreen
import com.jaltarel.phone.ui.CallScreen
import com.jaltarel.phone.ui.CallsScreen
import com.jaltarel.phone.ui.ChatScreen
import com.jaltarel.phone.ui.ContactDetailDialog
import com.jaltarel.phone.ui.ContactsScreen
import com.jaltarel.phone.ui.DirectoryScreen
import com.jaltarel.phone.ui.HomeScreen
import com.jaltarel.phone.ui.JaltarelColors
import com.jaltarel.phone.ui.MoreMenuScreen
import com.jaltarel.phone.ui.MoreScreen
import com.jaltarel.phone.ui.SettingsScreen
import com.jaltarel.phone.ui.SignInScreen
import com.jaltarel.phone.ui.SmsScreen
import com.jaltarel.phone.ui.SubscriptionScreen
import com.jaltarel.phone.ui.Tab

/** Starts the call manager with the process, so that services and push hints find the context. */
class PhoneApplication : Application() {
    /**
     * Application.onCreate runs before any activity, service or receiver of the process, so
     * CallManager is ready before anything else in the app uses it.
     */
    override fun onCreate() {
        super.onCreate()
        CallManager.init(this)
    }
}

/** The launcher activity: the app's content, and the runtime permissions it uses. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the model to this activity and keeps it across configuration changes, so
     * rotation does not reload state.
     */
    private val vm: AppViewModel by viewModels()

    // The device lists are read again once the user has answered.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.refreshDeviceData() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is set before the permission check, so the UI shows while the system permission
        // dialog is pending.
        setContent(content = mainAppContent)
        // Only ungranted permissions are requested, and this runs on every onCreate, so a
        // recreated activity asks again for anything still denied. When all are granted, no
        // request is made and the refresh callback does not run from here.
        val missing = RUNTIME_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
    }

    private companion object {
        /**
         * POST_NOTIFICATIONS exists only from API 33, so it is added only on those devices. API 32
         * requests at most 8 permissions, API 33 and later at most 9.
         */
        val RUNTIME_PERMISSIONS = listOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        ) + if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    }
}

/** Root composable: incoming/active call screen, loading, sign-in, then the main tabs. */
@Composable
fun PhoneAppRoot(vm: AppViewModel) {
    // Each collectAsState recomposes the root when its flow emits, so any of these values can
    // switch the whole screen.
    val tab by vm.tab.collectAsState()
    val moreScreen by vm.moreScreen.collectAsState()
    val message by vm.message.collectAsState()
    val callState by vm.callState.collectAsState()
    val selectedContact by vm.selectedContact.collectAsState()
    val contactLookup by vm.contactLookup.collectAsState()
    val chatInbox by vm.chatInbox.collectAsState()
    val identity by vm.identity.collectAsState()
    val identityLoaded by vm.identityLoaded.collectAsState()

    // remember keeps one host across recompositions, so a snackbar already showing is not lost.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // showSnackbar suspends until the snackbar is gone, so clearMessage runs only after that. If
    // message changes first, this effect is cancelled and restarts with the new text.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it.text)
            vm.clearMessage()
        }
    }

    // ★ Call screen on top of everything.
    if (callState.phase != CallPhase.IDLE) {
        // The toggles pass the negation of the current callState value, so each tap flips mute or
        // speaker from what the screen last showed.
        CallScreen(
            state = callState,
            engine = CallManager.engine(),
            onAccept = { CallManager.acceptIncoming() },
            onReject = { CallManager.rejectIncoming() },
            onHangup = { CallManager.hangup() },
            onToggleMute = { CallManager.setMuted(!callState.muted) },
            onToggleSpeaker = {
                context.getSystemService(AudioManager::class.java)?.let {
                    // If AudioManager is unavailable, the tap does nothing.
                    CallManager.setSpeaker(!callState.speaker, it)
                }
            },
            onClose = {},
        )
        // Returning here removes everything below from composition during a call. When the call
        // ends, the prompt state and its effect start fresh.
        return
    }
    // The spinner stops the sign-in screen from flashing before the stored identity has been read.
    if (!identityLoaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // Sign-in stays up until isComplete is true. Everything below may assume a complete
    // identity.
    if (!identity.isComplete) {
        SignInScreen(vm)
        return
    }

    // ★ Ask the user to make the app the system dialer.
    val dialerDismissed by vm.dialerPromptDismissed.collectAsState()
    // The visible flag is local to this composition. Only a dismissal is kept in the view model,
    // through dismissDialerPrompt.
    val showDialerPrompt = remember { mutableStateOf(false) }
    // The result only closes the dialog. Whether the user accepted is not checked here;
    // DefaultDialer.isDefault decides the next time the effect runs.
    val dialerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { showDialerPrompt.value = false }
    // Because of the early return above, identity.isComplete is true here. The effect therefore
    // reruns when dialerDismissed changes or when this part re-enters composition, for example
    // after a call.
    LaunchedEffect(identity.isComplete, dialerDismissed) {
        if (identity.isComplete && !dialerDismissed &&
            !DefaultDialer.isDefault(context)
        ) {
            showDialerPrompt.value = true
        }
    }
    if (showDialerPrompt.value) {
        // Tapping outside counts as a lasting dismissal. Confirming with no intent available only
        // hides the dialog, so it can come back later.
        AlertDialog(
            onDismissRequest = { showDialerPrompt.value = false; vm.dismissDialerPrompt() },
            confirmButton = {
                TextButton(onClick = {
                    val intent = DefaultDialer.requestIntent(context)
                    if (intent != null) dialerLauncher.launch(intent)
                    else showDialerPrompt.value = false
                }) { Text("الاستمرار") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDialerPrompt.value = false
                    vm.dismissDialerPrompt()
                }) { Text("لاحقاً") }
            },
            title = { Text("تطبيق الاتصال الافتراضي") },
            text = { Text("اجعل هذا التطبيق تطبيق الاتصال الافتراضي لاستقبال المكالمات.") },
        )
    }

    // The bottom bar and the snackbar host belong to the Scaffold, so they show on every tab but
    // never on the call, loading or sign-in views.
    Scaffold(
        topBar = appTopBar,
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                NavItem(tab == Tab.HOME, Icons.Filled.Home, "الرئيسية") { vm.tab.value = Tab.HOME }
                NavItem(tab == Tab.CONTACTS, Icons.Filled.Contacts, "جهات الاتصال") { vm.tab.value = Tab.CONTACTS }
                NavItem(tab == Tab.CALLS, Icons.Filled.Phone, "المكالمات") { vm.tab.value = Tab.CALLS }
                NavItem(tab == Tab.DIRECTORY, Icons.Filled.Book, "الدليل") { vm.tab.value = Tab.DIRECTORY }
                // The More item is built inline instead of with NavItem so its icon can carry a
                // badge, but it uses the same colours.
                NavigationBarItem(
                    selected = tab == Tab.MORE,
                    onClick = { vm.tab.value = Tab.MORE },
                    icon = {
                        val unread = chatInbox.count { !it.outgoing }
                        BadgedBox(badge = { if (unread > 0) Badge { Text(unread.toString()) } }, content = menuBadgeIcon)
                    },
                    label = moreText,
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = JaltarelColors.GoldDark,
                        selectedTextColor = JaltarelColors.GoldDark,
                        indicatorColor = JaltarelColors.Gold.copy(alpha = 0.25f),
                    ),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        Surface(Modifier.fillMaxSize().padding(inner), color = MaterialTheme.colorScheme.background) {
            // Switching tabs leaves moreScreen as it was, so coming back to More reopens the last
            // sub-screen. Each back action sets it to MENU.
            when (tab) {
                Tab.HOME -> HomeScreen(
                    vm,
                    onGoCalls = { vm.tab.value = Tab.CALLS },
                    onGoDirectory = { vm.tab.value = Tab.DIRECTORY },
                )
                Tab.CONTACTS -> ContactsScreen(vm)
                Tab.CALLS -> CallsScreen(vm)
                Tab.DIRECTORY -> DirectoryScreen(vm)
                Tab.MORE -> when (moreScreen) {
                    MoreScreen.MENU -> MoreMenuScreen(vm)
                    MoreScreen.CHAT -> ChatScreen(vm) { vm.moreScreen.value = MoreScreen.MENU }
                    MoreScreen.SMS -> SmsScreen(vm) { vm.moreScreen.value = MoreScreen.MENU }
                    MoreScreen.BLOCKED -> BlockedScreen(vm) { vm.moreScreen.value = MoreScreen.MENU }
                    MoreScreen.SUBSCRIPTION -> SubscriptionScreen(vm) { vm.moreScreen.value = MoreScreen.MENU }
                    MoreScreen.SETTINGS -> SettingsScreen(vm) { vm.moreScreen.value = MoreScreen.MENU }
                    // Dark mode is inferred from the theme background. Pure black has luminance 0
                    // and gives true, while white has 1 and gives false.
                    MoreScreen.ABOUT -> AboutScreen(darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f) {
                        vm.moreScreen.value = MoreScreen.MENU
                    }
                }
            }
        }
    }

    // Contact details dialog floats above any tab.
    selectedContact?.let { contact ->
        ContactDetailDialog(vm, contact, contactLookup) { vm.closeContact() }
    }
}

/** Bottom-bar entry with an icon and a text label in the app's gold colours. */
@Composable
private fun RowScope.NavItem(selected: Boolean, icon: ImageVector, label: String, onClick: () -> Unit) {
    // Only the selected item takes the gold colours; unselected items keep the defaults.
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = label) },
        label = { Text(label) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = JaltarelColors.GoldDark,
            selectedTextColor = JaltarelColors.GoldDark,
            indicatorColor = JaltarelColors.Gold.copy(alpha = 0.25f),
        ),
    )
}
