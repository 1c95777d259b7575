// Stand-in for the app's backend server (signaling + call relay, trial, push, TURN, number
// resolver, directory, chat, update manifest), which cannot be had here. This is a stand-in, not
// the real server: one MockWebServer on the address of -Djaltarel.backend, state in memory,
// compiled into the test class path only. Used by the tests and by the app's start command.
package com.jaltarel.phone.backend

import com.jaltarel.phone.data.PhoneNumbers
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers the app's HTTP and WebSocket calls from memory. start binds one MockWebServer whose
 * dispatcher runs every request through route while holding lock, so handlers read and change the
 * maps without locking again; socket callbacks run on other threads and take lock themselves.
 */
object Backend {
    /**
     * Milliseconds in a day, used to round the time left in a trial up to whole days.
     */
    private const val DAY_MS = 86_400_000L
    /**
     * Lifetime of TURN credentials in seconds; it is added to the current epoch second to give the
     * expiry written into the username.
     */
    private const val TURN_TTL = 86_400L
    private const val BAD = "طلب غير صالح"

    /**
     * Thrown by handlers to answer with this status code and a JSON "detail"; the dispatcher turns
     * it into the response.
     */
    private class Fail(val code: Int, val detail: String) : Exception(detail)
    private class Entry(val name: String, val contributor: String)

    private var server: MockWebServer? = null
    /**
     * A new random HMAC key is made for each process, so TURN credentials differ from one run to
     * the next.
     */
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    // All state below is guarded by [lock].
    private val lock = Any()
    /**
     * getOrPut in trial/register sets the start only once, so registering again never extends a
     * trial.
     */
    private val trialStarts = mutableMapOf<String, Instant>()           // google_id -> first registration
    internal val pushTokens = mutableMapOf<String, MutableSet<String>>() // google_id -> tokens; the tests read it
    private val sockets = mutableMapOf<String, MutableSet<WebSocket>>() // google_id -> open sockets
    /**
     * One account per phone; contribute and bind-phone overwrite the entry, so the last writer
     * wins.
     */
    private val bindings = mutableMapOf<String, String>()               // canonical phone -> google_id
    private val entries = mutableMapOf<String, Entry>()                 // canonical phone -> directory entry
    private val reports = mutableMapOf<String, MutableSet<String>>()    // canonical phone -> reporters
    /**
     * Newest first because lookup inserts each view at index 0.
     */
    private val views = mutableMapOf<String, MutableList<JSONObject>>() // canonical phone -> views, newest first
    private val readIds = mutableMapOf<String, MutableSet<String>>()    // google_id -> message ids read
    /**
     * Both this and the property start as null, so while the property is unset loadSeed never
     * reads a file and the seed lists stay empty.
     */
    private var seedPath: String? = null
    private var seedMessages = listOf<JSONObject>()
    private var seedGroups = listOf<JSONObject>()

    /**
     * Synchronized, so callers on several threads start at most one server; every call after the
     * first returns at once.
     */
    @Synchronized
    fun start(url: String = System.getProperty("jaltarel.backend") ?: "http://127.0.0.1:18931") {
        if (server != null) return
        // toHttpUrl throws on a malformed URL, before any server is made.
        val u = url.toHttpUrl()
        val s = MockWebServer()
        // MockWebServer logs every request at INFO; keep the console quiet.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        s.dispatcher = dispatcher
        try {
            s.start(InetAddress.getByName(u.host), u.port)
        } catch (e: BindException) {
            // The port is taken: a server is already there (e.g. this class loaded by another
            // class loader in the same JVM), so that one answers.
            return
        }
        // Set only after a successful bind; after a BindException server stays null, so a later
        // start tries to bind again.
        server = s
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
        // Clearing sockets means relay answers peer_offline until clients connect again; the null
        // server lets start run again.
        synchronized(lock) { sockets.clear() }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        // The thread waits on itself and never returns, so the process keeps serving until it is
        // killed.
        Thread.currentThread().join()
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            // Call is built inside the lock and the try, so a missing URL or a malformed body is
            // also answered as JSON.
            synchronized(lock) { route(Call(request)) }
        } catch (e: Fail) {
            json(JSONObject().put("detail", e.detail), e.code)
        } catch (e: JSONException) {
            // Invalid JSON in a POST body, or a JSON error in a handler, becomes a 400.
            json(JSONObject().put("detail", BAD), 400)
        } catch (e: Exception) {
            // Any other exception becomes a 500 with a generic detail.
            json(JSONObject().put("detail", "خطأ في الخادم"), 500)
        }
    }

    /** One request: its URL, its JSON body (POST) and the identity/fields it carries. */
    private class Call(req: RecordedRequest) {
        val method = req.method.orEmpty()
        val url: HttpUrl = req.requestUrl ?: throw Fail(400, BAD)
        /**
         * Only POST bodies are parsed; an empty or blank body is treated as an empty object.
         */
        val body: JSONObject =
            if (method == "POST") req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            else JSONObject()

        /**
         * POST fields come from the JSON body and other fields from the query string; a missing
         * field gives "" either way.
         */
        fun arg(name: String): String =
            if (method == "POST") body.optString(name) else url.queryParameter(name).orEmpty()

        fun me(): String {
            val gid = arg("google_id")
            if (gid.isBlank() || !arg("google_email").contains("@")) {
                throw Fail(400, "هوية غير مكتملة — سجّل الدخول من جديد")
            }
            return gid
        }

        /**
         * The number is made canonical and must then have 7 to 15 digits. That canonical form is
         * the key for bindings, entries, reports and views.
         */
        fun phone(): String {
            val p = PhoneNumbers.canonical(arg("phone"))
            if (!p.matches(Regex("[0-9]{7,15}"))) throw Fail(400, "رقم هاتف غير صالح")
            return p
        }
    }

    /**
     * Routing uses only the method and the encoded path, and ignores the query. Any pair not
     * listed gives a 404.
     */
    private fun route(c: Call): MockResponse = when ("${c.method} ${c.url.encodedPath}") {
        "GET /health", "GET /chat/health" -> ok(JSONObject().put("status", "ok"))
        "GET /app/version.json" -> manifest()
        "GET /ws" -> upgrade(c.arg("google_id"))
        "POST /api/v1/trial/register" -> {
            val me = c.me()
            trialStarts.getOrPut(me) { now() }
            ok(trial(me))
        }
        "POST /api/v1/push/register" -> {
            val me = c.me()
            // A blank token is ignored; because tokens are kept in a set, registering the same
            // token twice stores it once.
            c.arg("token").takeIf { it.isNotBlank() }?.let { pushTokens.getOrPut(me) { mutableSetOf() }.add(it) }
            ok(JSONObject().put("ok", true))
        }
        "POST /api/v1/push/unregister" -> {
            // Removing an unknown token, or a token of an unknown account, changes nothing and
            // still answers ok.
            pushTokens[c.me()]?.remove(c.arg("token"))
            ok(JSONObject().put("ok", true))
        }
        "POST /api/v1/turn/credentials" -> ok(turn(c.me(), c.url.host))
        "POST /resolve/api/v1/resolve-phone" -> {
            // Called only to validate the identity.
            c.me()
            // Unlike phone(), this does no digit-count check; both answers carry the canonical
            // form.
            val p = PhoneNumbers.canonical(c.arg("phone"))
            val gid = bindings[p]
            if (gid != null) ok(JSONObject().put("status", "found").put("google_id", gid).put("canonical_phone", p))
            else ok(JSONObject().put("status", "not_found").put("canonical_phone", p))
        }
        "GET /directory/api/v1/directory/lookup" -> lookup(c.me(), c.arg("google_email"), c.phone())
        "POST /directory/api/v1/directory/contribute" -> {
            val me = c.me()
            val p = c.phone()
            val name = c.arg("name").trim()
            // opt_in must be the JSON boolean true; a string "true" or 1 is refused. Checks run in
            // order: identity, phone, opt_in, then name.
            if (c.body.opt("opt_in") != true) throw Fail(400, "يلزم موافقتك لإضافة الاسم إلى الدليل")
            if (name.isEmpty()) throw Fail(400, "الاسم مطلوب")
            // Replaces any entry made by another account and binds the phone to this contributor.
            entries[p] = Entry(name, me)
            bindings[p] = me
            ok(JSONObject().put("ok", true))
        }
        "POST /directory/api/v1/directory/withdraw" -> {
            val me = c.me()
            val p = c.phone()
            val e = entries[p] ?: throw Fail(404, "لا توجد مساهمة لهذا الرقم")
            if (e.contributor != me) throw Fail(403, "لا يمكنك سحب مساهمة حساب آخر")
            entries.remove(p)
            // The two-argument remove deletes the binding only if it still points to this account,
            // so a later bind-phone by someone else survives.
            bindings.remove(p, me)
            ok(JSONObject().put("ok", true))
        }
        "POST /directory/api/v1/directory/report" -> {
            val me = c.me()
            // A set of reporters, so repeat reports by the same account count once.
            val reporters = reports.getOrPut(c.phone()) { mutableSetOf() }
            reporters.add(me)
            ok(JSONObject().put("ok", true).put("report_count", reporters.size))
        }
        "GET /directory/api/v1/directory/views" -> {
            val me = c.me()
            val p = c.phone()
            // A phone with no entry gives null here, which never equals me, so it also gets a 403.
            if (entries[p]?.contributor != me) throw Fail(403, "الزيارات متاحة لصاحب الرقم فقط")
            ok(JSONObject().put("views", JSONArray(views[p].orEmpty())))
        }
        "GET /chat/api/v1/chat/inbox" -> {
            val me = c.me()
            val read = readIds[me].orEmpty()
            // Sorted as strings, which matches time order only when every created_at uses the same
            // ISO-8601 form. Each message is copied through toString, so adding fields does not
            // change the seed objects.
            val list = visible(me).sortedByDescending { it.optString("created_at") }.map {
                JSONObject(it.toString())
                    .put("outgoing", it.optString("from") == me)
                    .put("my_state", if (it.optString("id") in read) "read" else "delivered")
            }
            ok(JSONObject().put("messages", JSONArray(list)))
        }
        "GET /chat/api/v1/chat/groups" -> {
            val me = c.me()
            loadSeed()
            ok(JSONObject().put("groups", JSONArray(seedGroups.filter { me in members(it) })))
        }
        "POST /chat/api/v1/chat/read" -> {
            val me = c.me()
            // A missing message_ids array updates nothing.
            val ids = c.body.optJSONArray("message_ids") ?: JSONArray()
            val mine = visible(me).map { it.optString("id") }.toSet()
            val read = readIds.getOrPut(me) { mutableSetOf() }
            // Counts only ids visible to this account that were not already read. For example,
            // ["m1","m1","x"] with m1 visible and unread gives 1.
            val n = (0 until ids.length()).map { ids.optString(it) }.count { it in mine && read.add(it) }
            ok(JSONObject().put("ok", true).put("updated", n))
        }
        "POST /chat/api/v1/chat/bind-phone" -> {
            val me = c.me()
            bindings[c.phone()] = me
            ok(JSONObject().put("ok", true))
        }
        "POST /chat/api/v1/chat/unbind-phone" -> {
            val me = c.me()
            // Removes every phone bound to this account, including numbers bound by contribute;
            // directory entries stay.
            bindings.values.removeAll { it == me }
            ok(JSONObject().put("ok", true))
        }
        else -> throw Fail(404, "غير موجود")
    }

    /* ---- trial / TURN ---- */

    private fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())

    /** End of [gid]'s trial, or null if it never registered. The length is read on each call. */
    private fun trialEnd(gid: String): Instant? {
        // Read on each call, with 365 days by default, so changing the property moves the end of
        // trials that have already started.
        val days = System.getProperty("jaltarel.trial.days")?.toLongOrNull() ?: 365
        return trialStarts[gid]?.plus(Duration.ofDays(days))
    }

    private fun trial(gid: String): JSONObject {
        // Non-null because the only caller runs getOrPut on trialStarts first.
        val end = trialEnd(gid)!!
        val leftMs = Duration.between(now(), end).toMillis()
        return JSONObject()
            .put("state", if (leftMs > 0) "trial_active" else "expired")
            .put("trial_started_at", trialStarts.getValue(gid).toString())
            .put("trial_ends_at", end.toString())
            .put("days_remaining", if (leftMs > 0) ((leftMs + DAY_MS - 1) / DAY_MS).toInt() else 0)
            // Subscriptions are activated by hand and nothing bills here: none is ever active, so no expiry is sent.
            .put("subscription_active", false)
    }

    private fun turn(gid: String, host: String): JSONObject {
        // The username is "expiry:google_id"; at epoch second 1000 it is "87400:gid". The
        // credential is the Base64 HMAC-SHA1 of that string under secret.
        val username = "${now().epochSecond + TURN_TTL}:$gid"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        return JSONObject()
            .put("username", username)
            .put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())))
            .put("ttl", TURN_TTL)
            .put("urls", JSONArray().put("turn:$host:3478?transport=udp"))
    }

    /* ---- signaling WebSocket ---- */

    private fun upgrade(gid: String): MockResponse {
        val end = trialEnd(gid)
        // An account that never registered a trial may connect; a registered one is refused once
        // now reaches its end, as is a blank id.
        if (gid.isBlank() || (end != null && !now().isBefore(end))) {
            return json(JSONObject().put("detail", "انتهت الفترة التجريبية أو الهوية غير مربوطة"), 403)
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket is added only when it opens; one account can have several sockets.
                synchronized(lock) { sockets.getOrPut(gid) { mutableSetOf() }.add(webSocket) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(lock) { relay(gid, webSocket, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Drops the socket, then closes with 1000 to complete the close handshake.
                drop(gid, webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(gid, webSocket)

            // drop may run more than once for the same socket; later calls find nothing to remove.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(gid, webSocket)
        })
    }

    private fun drop(gid: String, ws: WebSocket) = synchronized(lock) {
        // The empty set is removed, so relay sees that account as offline.
        sockets[gid]?.let { it.remove(ws); if (it.isEmpty()) sockets.remove(gid) }
        Unit
    }

    /** Relays one message to every open socket of its "to", stamped with the sender as "from". */
    private fun relay(from: String, ws: WebSocket, text: String) {
        // A body that is not JSON, or has no "to" or a blank one, gets an error sent only to the
        // sender.
        val msg = try { JSONObject(text) } catch (e: JSONException) { null }
        val to = msg?.optString("to").orEmpty()
        if (msg == null || to.isBlank()) {
            ws.send(wsError("bad_message", "رسالة إشارة غير صالحة"))
            return
        }
        val peers = sockets[to].orEmpty()
        if (peers.isEmpty()) {
            ws.send(wsError("peer_offline", "الطرف الآخر غير متصل الآن"))
            return
        }
        // Overwrites any "from" the sender put in with the account this socket was opened for. The
        // message goes to every open socket of the recipient.
        msg.put("from", from)
        peers.forEach { it.send(msg.toString()) }
    }

    private fun wsError(code: String, detail: String) =
        JSONObject().put("type", "error").put("code", code).put("detail", detail).toString()

    /* ---- directory ---- */

    private fun lookup(me: String, email: String, phone: String): MockResponse {
        // The viewer is named by the first entry this account contributed, in insertion order, or
        // by the request's email when it has none.
        val viewer = entries.values.firstOrNull { it.contributor == me }?.name ?: email
        // A view is recorded even for a number with no entry.
        val e = entries[phone]
        // The owner looking up their own number is not a view of it.
        if (e?.contributor != me) views.getOrPut(phone) { mutableListOf() }
            .add(0, JSONObject().put("viewer_name", viewer).put("viewed_at", now().toString()))
        val n = reports[phone]?.size ?: 0
        return ok(
            JSONObject()
                .put("known", e != null)
                .put("name", e?.name ?: JSONObject.NULL)
                .put("spam", n >= 3)
                .put("report_count", n)
                .put("canonical_phone", phone)
        )
    }

    /* ---- chat (seeded) ---- */

    /** Reads the seed file named by -Djaltarel.chat.seed when first needed or when the property changes. */
    private fun loadSeed() {
        val path = System.getProperty("jaltarel.chat.seed")
        // Same path as last time means no reread, so edits to the file under an unchanged path are
        // not picked up.
        if (path == seedPath) return
        // A missing path or one that is not a file gives empty lists; invalid JSON in the file
        // throws and the request gets a 400.
        val o = path?.let(::File)?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
        seedMessages = objects(o.optJSONArray("messages"))
        seedGroups = objects(o.optJSONArray("groups"))
        seedPath = path
    }

    /**
     * Elements that are not objects are skipped.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun members(group: JSONObject): List<String> =
        group.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    /** Messages to or from [me], or in a group [me] belongs to. */
    private fun visible(me: String): List<JSONObject> {
        loadSeed()
        val groups = seedGroups.filter { me in members(it) }.map { it.optString("id") }.toSet()
        return seedMessages.filter {
            val g = it.optString("group_id")
            // A group message needs a non-empty group_id that names a group listing me as a
            // member.
            it.optString("to") == me || it.optString("from") == me || (g.isNotEmpty() && g in groups)
        }
    }

    /* ---- update manifest ---- */

    private fun manifest(): MockResponse {
        // The manifest file is read on every request and sent unchanged.
        val f = System.getProperty("jaltarel.update.manifest")?.let(::File)?.takeIf { it.isFile }
            ?: throw Fail(404, "لا يوجد تحديث منشور")
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(f.readText())
    }

    private fun ok(o: JSONObject) = json(o, 200)

    private fun json(o: JSONObject, code: Int) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(o.toString())
}
