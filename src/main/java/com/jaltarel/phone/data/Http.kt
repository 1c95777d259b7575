/*
 * Sends JSON requests through one shared OkHttp client and turns every outcome into an ApiResult.
 * Each of the three verbs runs its blocking call on the IO dispatcher and reads the whole body. A
 * 2xx status returns Ok with the parsed object. Any other status returns Err with the status code
 * and the server's detail text. Connection failures map to code 0 and other thrown errors map to
 * -1, so callers get these failures as values rather than exceptions.
 */
package com.jaltarel.phone.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// طبقة HTTP مشتركة — الاستدعاءات تعمل على Dispatchers.IO.
object Http {
    /**
     * All requests share this client, so it reuses connections; a call waits at most 15 s to
     * connect and 30 s for each read or write.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    suspend fun postJson(url: String, body: JSONObject): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(url)
                    .post(body.toString().toRequestBody(JSON))
                    .build()
                // use closes the response even if parsing throws, and the body is read once as
                // text.
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A blank success body, such as from a 204, becomes an empty object; a body
                    // that is not JSON throws and ends in the -1 branch.
                    if (resp.isSuccessful) ApiResult.Ok(
                        if (text.isBlank()) JSONObject() else JSONObject(text)
                    ) else ApiResult.Err(resp.code, detailOf(text, resp.code))
                }
            } catch (e: IOException) {
                // IOException is caught before Exception, so network failures keep code 0, apart
                // from any real HTTP status.
                ApiResult.Err(0, "تعذّر الاتصال بالخادم — تحقق من الإنترنت وحاول مجددًا")
            } catch (e: Exception) {
                // Code -1 covers local errors, such as malformed response JSON or a url that
                // Request.Builder rejects.
                ApiResult.Err(-1, "خطأ غير متوقع — حاول مجددًا")
            }
        }

    suspend fun getJson(url: String, query: Map<String, String> = emptyMap()): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                // An unparsable url returns Err(-1) before any request is made.
                val httpUrl = url.toHttpUrlOrNull()?.newBuilder()
                    ?: return@withContext ApiResult.Err(-1, "عنوان غير صالح")
                // Each key and value is percent-encoded; an empty map leaves the url unchanged.
                query.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
                val req = Request.Builder().url(httpUrl.build()).get().build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (resp.isSuccessful) ApiResult.Ok(
                        if (text.isBlank()) JSONObject() else JSONObject(text)
                    ) else ApiResult.Err(resp.code, detailOf(text, resp.code))
                }
            } catch (e: IOException) {
                ApiResult.Err(0, "تعذّر الاتصال بالخادم — تحقق من الإنترنت وحاول مجددًا")
            } catch (e: Exception) {
                ApiResult.Err(-1, "خطأ غير متوقع — حاول مجددًا")
            }
        }

    suspend fun deleteJson(url: String, query: Map<String, String> = emptyMap()): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                val httpUrl = url.toHttpUrlOrNull()?.newBuilder()
                    ?: return@withContext ApiResult.Err(-1, "عنوان غير صالح")
                query.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
                val req = Request.Builder().url(httpUrl.build()).delete().build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (resp.isSuccessful) ApiResult.Ok(
                        if (text.isBlank()) JSONObject() else JSONObject(text)
                    ) else ApiResult.Err(resp.code, detailOf(text, resp.code))
                }
            } catch (e: IOException) {
                ApiResult.Err(0, "تعذّر الاتصال بالخادم — تحقق من الإنترنت وحاول مجددًا")
            } catch (e: Exception) {
                ApiResult.Err(-1, "خطأ غير متوقع — حاول مجددًا")
            }
        }

    // يستخرج رسالة detail من رد الخادم، وإلا رسالة عامة برمز الحالة.
    private fun detailOf(text: String, code: Int): String = try {
        // A body that is empty or not JSON, such as an HTML error page on a 500, throws here and
        // gives the generic message with its code.
        val d = JSONObject(text).optString("detail")
        if (d.isNotBlank()) d else "خطأ من الخادم ($code)"
    } catch (_: Exception) {
        "خطأ من الخادم ($code)"
    }
}
