/*
 * Keeps one OkHttp WebSocket to the signaling server and exposes the connection state, incoming
 * messages and error texts as flows. connect builds the ws or wss URL from the build's base URL
 * and the identity's query parameters. The listener callbacks update the flows from OkHttp's
 * threads. Server messages of type "error" go to errors, and all other messages go to incoming.
 * send checks each outgoing message with Signaling.validationError before writing it, and
 * disconnect closes the socket and resets the state.
 */
package com.jaltarel.phone.call

import com.jaltarel.phone.BuildConfig
import com.jaltarel.phone.data.Http
import com.jaltarel.phone.data.Identity
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** عميل إشارة WebSocket. */
class SignalingClient {

    private val _state = MutableStateFlow(SignalingState.DISCONNECTED)
    val state: StateFlow<SignalingState> = _state

    /**
     * tryEmit never blocks the socket thread. If collectors fall more than 64 messages behind, the
     * message is dropped.
     */
    private val _incoming = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val incoming: SharedFlow<JSONObject> = _incoming

    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val errors: SharedFlow<String> = _errors

    private var ws: WebSocket? = null

    fun connect(identity: Identity) {
        // Prevents a second socket from being opened. From FAILED or DISCONNECTED, a new
        // connection is allowed.
        if (_state.value == SignalingState.CONNECTED || _state.value == SignalingState.CONNECTING) return
        _state.value = SignalingState.CONNECTING
        val base = BuildConfig.SIGNALING_BASE_URL.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val url = "$base/ws?device_id=${enc(identity.deviceId)}" +
            "&google_id=${enc(identity.googleId)}&google_email=${enc(identity.googleEmail)}"
        val request = Request.Builder().url(url).build()
        ws = Http.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = SignalingState.CONNECTED
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = JSONObject(text)
                    if (msg.optString("type") == "error") {
                        // The error text comes from detail. If detail is blank, code is used
                        // instead.
                        _errors.tryEmit(msg.optString("detail").ifBlank { msg.optString("code") })
                    } else {
                        _incoming.tryEmit(msg)
                    }
                } catch (_: Exception) {
                    _errors.tryEmit("رسالة إشارة غير صالحة")
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                _state.value = SignalingState.DISCONNECTED
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                _state.value = SignalingState.FAILED
                val code = response?.code
                _errors.tryEmit(when (code) {
                    403 -> "رفض الخادم الاتصال (403) — الهوية غير مربوطة أو التجربة منتهية"
                    else -> "انقطع اتصال الإشارة: ${t.message}"
                })
            }
        })
    }

    fun send(msg: JSONObject): Boolean {
        val err = Signaling.validationError(msg)
        if (err != null) { _errors.tryEmit(err); return false }
        // Returns false when no socket exists or when OkHttp refuses to queue the text.
        return ws?.send(msg.toString()) ?: false
    }

    fun disconnect() {
        ws?.close(1000, "bye")
        ws = null
        // The state is set here directly and doesn't wait for the listener's onClosed.
        _state.value = SignalingState.DISCONNECTED
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
