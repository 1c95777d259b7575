/*
 * Holds the app's screen state and drives its network and device work from one Android ViewModel.
 * Stored preferences from Store are exposed as eagerly shared StateFlows with fixed starting
 * values. UI state and fetched data live in MutableStateFlows that each method overwrites. Most
 * actions follow the same path: launch a coroutine in viewModelScope, read the stored identity,
 * stop early when it is incomplete, call one of the API objects, then put ApiResult.Ok into state
 * and turn ApiResult.Err into a message. The identity collector started in init connects
 * signaling, registers the push token and refreshes the trial each time a complete identity is
 * emitted.
 */
package com.jaltarel.phone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jaltarel.phone.call.CallManager
import com.jaltarel.phone.call.CallState
import com.jaltarel.phone.call.SignalingState
import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.CallLogEntry
import com.jaltarel.phone.data.ChatApi
import com.jaltarel.phone.data.ChatGroup
import com.jaltarel.phone.data.ChatMessage
import com.jaltarel.phone.data.DeviceContact
import com.jaltarel.phone.data.DeviceData
import com.jaltarel.phone.data.DirectoryApi
import com.jaltarel.phone.data.DirectoryResult
import com.jaltarel.phone.data.Identity
import com.jaltarel.phone.data.PhoneNumbers
import com.jaltarel.phone.data.ProfileView
import com.jaltarel.phone.data.ResolverApi
import com.jaltarel.phone.data.SignalingApi
import com.jaltarel.phone.data.SmsEntry
import com.jaltarel.phone.data.Store
import com.jaltarel.phone.data.TrialStatus
import com.jaltarel.phone.data.UpdateManifest
import com.jaltarel.phone.fcm.PhoneMessagingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Single ViewModel holding all app state + orchestration. The Google account
 * is the only sign-in; after sign-in the trial is registered with the
 * signaling server and the device is connected.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every persisted read and write below goes through this one instance, so the StateFlows
     * derived from it and the identityNow snapshots read the same storage.
     */
    val store = Store(app)
    /**
     * A getter rather than a stored field, so each use hands APIs the Application context and
     * never an Activity that this ViewModel could outlive.
     */
    private val ctx get() = getApplication<Application>()

    /* ---- persisted prefs (StateFlow) ---- */
    val identity: StateFlow<Identity> = store.identity.stateIn(viewModelScope, SharingStarted.Eagerly,
        Identity(store.deviceId(), "", ""))
    /**
     * Eagerly started flows begin collecting at once and hold their initial values until Store
     * emits, so for a moment the UI can see "system" here even when another theme is saved.
     */
    val themePref: StateFlow<String> = store.theme.stateIn(viewModelScope, SharingStarted.Eagerly, "system")
    /**
     * Holds the numbers passed to block and unblock; it is an empty set until the first read from
     * the store.
     */
    val blocked: StateFlow<Set<String>> = store.blockedNumbers.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /** This device's own number, remembered locally. */
    val myPhone: StateFlow<String> = store.myPhone.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /** The user's own name. */
    val displayName: StateFlow<String> = store.displayName.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * Starts true, so caller ID reads as on until the stored value arrives.
     */
    val callerIdEnabled: StateFlow<Boolean> = store.callerIdEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * Starts false, so the dialer prompt counts as not dismissed until the stored value arrives.
     */
    val dialerPromptDismissed: StateFlow<Boolean> = store.dialerPromptDismissed.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /* ---- UI state ---- */
    val tab = MutableStateFlow(Tab.HOME)
    /**
     * Navigation state kept only in memory; screens write these flows directly and nothing here
     * persists them.
     */
    val moreScreen = MutableStateFlow(MoreScreen.MENU)
    /**
     * Null means no status is known yet or the user signed out. refreshTrial keeps the last value
     * when a request fails, and callInApp applies its gate only when this is non-null.
     */
    val trial = MutableStateFlow<TrialStatus?>(null)
    /**
     * Holds one message at a time: showMessage overwrites any message not yet cleared, and
     * clearMessage sets it back to null.
     */
    val message = MutableStateFlow<UiMessage?>(null)
    /**
     * A single boolean, not a counter. The longer actions set it true when they start and false
     * when they end.
     */
    val busy = MutableStateFlow(false)
    /** Becomes true once the first identity snapshot is read at boot. */
    val identityLoaded = MutableStateFlow(false)

    /** Inline sign-in error on the Google screen (cleared on next attempt). */
    val authError = MutableStateFlow<String?>(null)

    /* ---- data ---- */
    val contacts = MutableStateFlow<List<DeviceContact>>(emptyList())
    val callLog = MutableStateFlow<List<CallLogEntry>>(emptyList())
    val smsList = MutableStateFlow<List<SmsEntry>>(emptyList())
    val selectedContact = MutableStateFlow<DeviceContact?>(null)
    /**
     * Belongs only to the contact that is currently open. openContact clears it and fills it only
     * if the same contact is still selected when the reply comes back.
     */
    val contactLookup = MutableStateFlow<DirectoryResult?>(null)
    /**
     * Result of the manual directory search, kept apart from contactLookup so the two screens do
     * not overwrite each other.
     */
    val directoryResult = MutableStateFlow<DirectoryResult?>(null)
    /**
     * Replaced by loadViews on success and left as it was on error.
     */
    val profileViews = MutableStateFlow<List<ProfileView>>(emptyList())
    val chatInbox = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatGroups = MutableStateFlow<List<ChatGroup>>(emptyList())
    /**
     * Status text for the chat screen, set only by refreshChat; it stays null until the first
     * refresh.
     */
    val chatStatus = MutableStateFlow<String?>(null)
    val update = MutableStateFlow<UpdateManifest?>(null)

    /**
     * Exposed directly from CallManager's flows; this class only reads them and never writes call
     * or signaling state itself.
     */
    val signalingState: StateFlow<SignalingState> = CallManager.signaling.state
    val callState: StateFlow<CallState> = CallManager.state

    /**
     * Runs once per ViewModel instance. The collector lives as long as viewModelScope and stops
     * when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // Every identity read from the store lands here, the first one at boot (not the
            // placeholder). Saving an identity in signInGoogle also triggers this block, so
            // ensureConnected and trial registration run more than once per sign-in.
            store.identity.collect { idy ->
                identityLoaded.value = true
                // Incomplete identities are ignored, so no connection, token or trial call happens
                // until an identity with all its parts is stored.
                if (idy.isComplete) {
                    // Register/refresh trial and auto-connect the device.
                    CallManager.ensureConnected(store)
                    PhoneMessagingService.registerCurrentToken(ctx)
                    refreshTrial()
                }
            }
        }
        // The device-data reads and the silent update check start at construction, whether or not
        // anyone is signed in.
        refreshDeviceData()
        checkUpdate(false)
    }

    /* ---- message helpers ---- */
    fun showMessage(text: String, isError: Boolean = false) { message.value = UiMessage(text, isError) }
    fun clearMessage() { message.value = null }

    /* ---- Google sign-in = the only login. ---- */
    fun signInGoogle() {
        viewModelScope.launch {
            // The last error is cleared before each attempt, so an old error is not shown while a
            // retry is running.
            busy.value = true; authError.value = null
            try {
                // One try covers sign-in, saving and registration. An exception from any of these
                // three steps ends up as the inline auth error.
                val a = GoogleSignIn.signIn(ctx)
                store.saveIdentity(a.googleId, a.email, a.displayName)
                registerAndConnect()       // registers the trial and connects
            } catch (e: Exception) {
                authError.value = GoogleSignIn.friendlyError(e)
            }
            // Reached after both success and failure, because the catch does not rethrow.
            busy.value = false
        }
    }

    /**
     * Registers the trial with the server for the stored identity, then
     * connects signaling and registers the push token.
     */
    private suspend fun registerAndConnect() {
        // Reads a fresh snapshot from the store instead of the identity StateFlow, which may not
        // yet reflect the save that just ran in signInGoogle.
        val idy = store.identityNow()
        when (val r = SignalingApi.registerTrial(idy)) {
            is ApiResult.Ok -> {
                // Stored before connecting, so the gate in callInApp already sees the new status.
                trial.value = r.value
                CallManager.ensureConnected(store)
                PhoneMessagingService.registerCurrentToken(ctx)
                // Picks the text: an inactive status gets the expiry text, an active one with
                // state "subscribed" gets the subscription text, and any other active state gets
                // the trial text with daysRemaining inserted, for example 5 when five days remain.
                val t = r.value
                showMessage(if (t.isActive)
                    "تم تسجيل الدخول — ${if (t.state == "subscribed") "اشتراكك نشط" else "تجربتك نشطة (${t.daysRemaining} يوم متبقٍ)"}"
                else "انتهت الفترة التجريبية — فعّل الاشتراك من إدارة نجم",
                    false)
            }
            is ApiResult.Err -> {
                // Nothing is connected on this path, but the identity collector in init may still
                // connect, because the identity was already saved.
                showMessage(r.message, true)
            }
        }
    }

    /**
     * Also called by the identity collector. Unlike registerAndConnect it shows no message and
     * does not connect.
     */
    fun refreshTrial() {
        viewModelScope.launch {
            val idy = store.identityNow()
            if (!idy.isComplete) return@launch
            when (val r = SignalingApi.registerTrial(idy)) {
                is ApiResult.Ok -> trial.value = r.value
                else -> { /* keep last known */ }
            }
        }
    }

    /**
     * Disconnects first, then clears the stored identity. The collector reconnects only for a
     * complete identity.
     */
    fun signOut() {
        viewModelScope.launch {
            CallManager.signaling.disconnect()
            store.clearIdentity()
            trial.value = null
            showMessage("تم تسجيل الخروج", false)
        }
    }

    /* ---- device data ---- */
    fun refreshDeviceData() {
        viewModelScope.launch {
            // The three reads run one after another in one coroutine, and each list fully replaces
            // the previous one.
            contacts.value = DeviceData.contacts(ctx)
            callLog.value = DeviceData.callLog(ctx)
            smsList.value = DeviceData.smsInbox(ctx)
        }
    }

    fun openContact(contact: DeviceContact) {
        selectedContact.value = contact
        // The previous contact's lookup is cleared at once. It stays null when signed out, when
        // the number is invalid, or when the lookup fails. A lookup that returns after another
        // contact was opened is dropped.
        contactLookup.value = null
        viewModelScope.launch {
            val idy = store.identityNow()
            if (!idy.isComplete || !PhoneNumbers.isValid(contact.number)) return@launch
            when (val r = DirectoryApi.lookup(idy, contact.number)) {
                is ApiResult.Ok -> if (selectedContact.value == contact) contactLookup.value = r.value
                else -> {}
            }
        }
    }
    /**
     * Clears both flows together, so a late reply for the closed contact fails the selectedContact
     * check in openContact and is dropped.
     */
    fun closeContact() { selectedContact.value = null; contactLookup.value = null }

    /* ---- calling ---- */
    fun callInApp(numberOrLabel: String, label: String, video: Boolean) {
        viewModelScope.launch {
            busy.value = true
            val idy = store.identityNow()
            // Each early return resets busy itself, because the reset at the end of the block is
            // not reached.
            if (!idy.isComplete) { showMessage("سجّل الدخول أولًا لإجراء مكالمات داخل التطبيق", true); busy.value = false; return@launch }
            // Trial/subscription gate.
            trial.value?.let { if (!it.isActive) { showMessage("انتهت الفترة التجريبية — اشترك للمكالمات داخل التطبيق", true); busy.value = false; return@launch } }

            // Ensure signaling is connected before placing the call.
            CallManager.ensureConnected(store)

            // Valid numbers are converted to their canonical form before resolving; any other
            // input, such as a label, is sent exactly as typed.
            val dialable = if (PhoneNumbers.isValid(numberOrLabel)) PhoneNumbers.canonical(numberOrLabel) else numberOrLabel
            // On error, codes 404 and 0 show a fixed "unavailable" message and every other code
            // shows the server's message. On success, a call starts only when status is "found"
            // and the peer id is not blank, and a peer id equal to the user's own is refused.
            when (val r = ResolverApi.resolve(idy, dialable)) {
                is ApiResult.Ok -> {
                    val peerGoogleId = r.value.googleId
                    if (r.value.status == "found" && !peerGoogleId.isNullOrBlank()) {
                        if (peerGoogleId == idy.googleId) showMessage("لا يمكنك الاتصال بنفسك", true)
                        else CallManager.startCall(peerGoogleId, label.ifBlank { PhoneNumbers.display(numberOrLabel) }, video)
                    } else showMessage("هذا الرقم غير مسجّل في نجم فون — جرّب مكالمة الشريحة", true)
                }
                is ApiResult.Err -> showMessage(
                    if (r.code == 404 || r.code == 0) "خدمة حلّ الأرقام غير متاحة حاليًا من الإنترنت — مكالمات الشريحة تعمل" else r.message, true)
            }
            busy.value = false
        }
    }

    /* ---- directory ---- */
    fun directoryLookup(phone: String) {
        viewModelScope.launch {
            busy.value = true
            // Cleared first, so a rejected or failed search never leaves the previous number's
            // result on screen.
            directoryResult.value = null
            val idy = store.identityNow()
            if (!idy.isComplete) { showMessage("سجّل الدخول أولًا للبحث في الدليل", true); busy.value = false; return@launch }
            if (!PhoneNumbers.isValid(phone)) { showMessage("رقم هاتف غير صالح — يلزم 7–15 رقمًا بصيغة E.164", true); busy.value = false; return@launch }
            // Queries with the canonical form, so the same number typed in different formats hits
            // the same entry.
            when (val r = DirectoryApi.lookup(idy, PhoneNumbers.canonical(phone))) {
                is ApiResult.Ok -> directoryResult.value = r.value
                is ApiResult.Err -> showMessage(r.message, true)
            }
            busy.value = false
        }
    }

    /**
     * Sends phone to the server as given, with no check of sign-in or format in this method.
     */
    fun contribute(phone: String, name: String, optIn: Boolean) {
        viewModelScope.launch {
            busy.value = true
            val idy = store.identityNow()
            when (val r = DirectoryApi.contribute(idy, phone, name, optIn)) {
                is ApiResult.Ok -> {
                    // Saves the number as the user's own only after the server accepts the
                    // contribution.
                    store.saveMyPhone(phone)
                    // directoryLookup starts its own coroutine, so its result can arrive after
                    // this coroutine has set busy to false.
                    showMessage("تمت إضافة اسم الرقم إلى الدليل بموافقتك", false); directoryLookup(phone)
                }
                is ApiResult.Err -> showMessage(r.message, true)
            }
            busy.value = false
        }
    }
    /**
     * withdraw and reportSpam follow the same pattern: on success they run directoryLookup again
     * for the number, so directoryResult shows the updated entry.
     */
    fun withdraw(phone: String) {
        viewModelScope.launch {
            val idy = store.identityNow()
            when (val r = DirectoryApi.withdraw(idy, phone)) {
                is ApiResult.Ok -> { showMessage("تم سحب مساهمتك من الدليل", false); directoryLookup(phone) }
                is ApiResult.Err -> showMessage(r.message, true)
            }
        }
    }
    fun reportSpam(phone: String) {
        viewModelScope.launch {
            val idy = store.identityNow()
            when (val r = DirectoryApi.report(idy, phone, "spam")) {
                is ApiResult.Ok -> { showMessage("تم إرسال البلاغ — شكرًا لحماية المجتمع", false); directoryLookup(phone) }
                is ApiResult.Err -> showMessage(r.message, true)
            }
        }
    }
    /**
     * profileViews is replaced on success; on error the previous list stays and the error text is
     * shown.
     */
    fun loadViews(phone: String) {
        viewModelScope.launch {
            val idy = store.identityNow()
            when (val r = DirectoryApi.views(idy, phone)) {
                is ApiResult.Ok -> profileViews.value = r.value
                is ApiResult.Err -> showMessage(r.message, true)
            }
        }
    }

    /* ---- blocked ---- */
    fun block(canonical: String) { viewModelScope.launch { store.blockNumber(canonical); showMessage("تم حظر الرقم على هذا الجهاز", false) } }
    /**
     * Blocking applies only on this device; the blocked flow picks up each change from the store.
     */
    fun unblock(canonical: String) { viewModelScope.launch { store.unblockNumber(canonical); showMessage("تم إلغاء حظر الرقم", false) } }

    /* ---- chat ---- */
    fun refreshChat() {
        viewModelScope.launch {
            busy.value = true
            val idy = store.identityNow()
            if (!idy.isComplete) { chatStatus.value = "سجّل الدخول أولًا"; busy.value = false; return@launch }
            // The health check decides whether inbox and groups are fetched at all. When it
            // passes, each of those two calls keeps its old list if its own request fails.
            when (ChatApi.health()) {
                is ApiResult.Ok -> {
                    chatStatus.value = "متصل بوسيط الرسائل"
                    ChatApi.inbox(idy).let { if (it is ApiResult.Ok) chatInbox.value = it.value }
                    ChatApi.groups(idy).let { if (it is ApiResult.Ok) chatGroups.value = it.value }
                }
                else -> chatStatus.value = "وسيط الرسائل غير متاح من الإنترنت حاليًا (مسار /chat قيد التفعيل) — رسائلك المشفّرة محفوظة على الخادم"
            }
            busy.value = false
        }
    }
    fun markChatRead(ids: List<String>) { viewModelScope.launch {
        // Skips the request when no one is signed in or the id list is empty; the result of
        // markRead is not checked.
        val idy = store.identityNow(); if (idy.isComplete && ids.isNotEmpty()) ChatApi.markRead(idy, ids)
    } }

    /* ---- prefs ---- */
    fun setTheme(theme: String) { viewModelScope.launch { store.saveTheme(theme) } }
    /**
     * These setters only write to the store; the matching StateFlows above then pick up the new
     * value.
     */
    fun setCallerIdEnabled(v: Boolean) { viewModelScope.launch { store.saveCallerIdEnabled(v) } }
    fun dismissDialerPrompt() { viewModelScope.launch { store.saveDialerPromptDismissed(true) } }

    /* ---- updates ---- */
    fun checkUpdate(force: Boolean) {
        // Only a forced check tells the user they are current or that the check failed, so the
        // boot check stays silent.
        viewModelScope.launch { runUpdateCheck(force) }
    }
}
