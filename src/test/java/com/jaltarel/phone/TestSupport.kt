package com.jaltarel.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import com.jaltarel.phone.backend.Backend
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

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

    /** The next message of [type], skipping others; fails after a few seconds. */
    fun next(type: String): JSONObject {
        while (true) {
            val m = received.poll(10, TimeUnit.SECONDS) ?: error("no $type for $googleId")
            if (m.optString("type") == type) return m
        }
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
