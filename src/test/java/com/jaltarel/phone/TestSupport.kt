package com.jaltarel.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jaltarel.phone.backend.Backend
import com.jaltarel.phone.data.Identity
import com.jaltarel.phone.ui.AppViewModel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Shadows.shadowOf

/** Draws the view into target/[name] as a PNG (Compose's captureToImage does not work here). */
fun View.saveTo(name: String): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    return File("target/$name").absoluteFile.also { f ->
        f.parentFile?.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The backend stand-in's root, as BuildConfig sees it. */
val backendUrl: String get() = System.getProperty("jaltarel.backend")!!.also { Backend.start(it) }

/** Another phone: a signaling connection of its own to the backend stand-in. */
class Peer(val googleId: String) {
    val received = LinkedBlockingQueue<JSONObject>()
    private val socket: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(backendUrl.replace("http", "ws") +
            "/ws?device_id=peer-$googleId&google_id=$googleId&google_email=$googleId@example.com").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(JSONObject(text)) }
        },
    )

    fun send(msg: JSONObject) = socket.send(msg.toString())

    /** The next message of [type], dropping others before it, while the main looper runs. */
    fun next(type: String): JSONObject {
        idleUntil { received.any { it.optString("type") == type } }
        while (true) received.poll()!!.let { if (it.optString("type") == type) return it }
    }

    fun close() = socket.close(1000, "bye")
}

/** Rows for the device's content providers (contacts, call log, SMS), set by each test. */
class FakeProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows[uri.authority].orEmpty().forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val rows = mutableMapOf<String?, List<Array<Any?>>>()
    }
}

/** Runs the main looper until [done] holds (compose's waitUntil runs it only for conditions that read nodes); fails after 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Signs [gid] in through the store, with the dialer prompt put away first, and waits for the tabs. */
internal fun AppRule.signIn(gid: String): AppViewModel {
    backendUrl
    // A device has an ANDROID_ID; Robolectric's is unset, and the identity needs one.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-$gid")
    val vm = ViewModelProvider(activity)[AppViewModel::class.java]
    vm.dismissDialerPrompt()
    awaitState { vm.dialerPromptDismissed.value }
    vm.viewModelScope.launch { vm.store.saveIdentity(gid, "$gid@example.com") }
    waitFor("الرئيسية")
    return vm
}

internal fun AppRule.has(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
internal fun AppRule.waitFor(text: String, substring: Boolean = false) = waitUntil(20_000) { has(text, substring) }
internal fun AppRule.click(text: String) = onNodeWithText(text, useUnmergedTree = true).performClick()
/** Waits for app state; conditions that read no nodes must run the main looper themselves. */
internal fun AppRule.awaitState(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
internal fun AppRule.waitMessage(vm: AppViewModel, text: String) = awaitState { vm.message.value?.text == text }

internal fun grant(vararg permissions: String) =
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)

/** Another account, for calls made straight to the backend stand-in. */
internal fun other(gid: String) = Identity("dev-$gid", gid, "$gid@example.com")

/** Every message the view model shows (the snackbar clears each one after showing it). */
internal fun AppViewModel.shownMessages(): List<String> =
    mutableListOf<String>().also { seen -> viewModelScope.launch { message.collect { m -> m?.let { seen += it.text } } } }
