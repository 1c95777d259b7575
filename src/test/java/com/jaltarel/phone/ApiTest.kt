/*
 * Calls the chat, resolver, signaling, directory and HTTP helpers directly under Robolectric, with
 * no screen, and checks the ApiResult each returns. The first test binds a phone to one account,
 * resolves it from a second account, unbinds it and resolves again, so the order of those calls
 * matters. The second checks that a server error keeps its status and detail, and that an
 * unreachable host gives code zero.
 */
package com.jaltarel.phone

import com.jaltarel.phone.data.ApiResult
import com.jaltarel.phone.data.ChatApi
import com.jaltarel.phone.data.DirectoryApi
import com.jaltarel.phone.data.Http
import com.jaltarel.phone.data.ResolverApi
import com.jaltarel.phone.data.SignalingApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 22: API calls with no screen, and the error results the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun boundPhoneResolvesToItsAccount_untilUnbound_healthAndPushUnregister() = runBlocking<Unit> {
        // Evaluated only for its side effect; the value is discarded.
        backendUrl
        val me = other("api22")
        val caller = other("api22-caller")
        assertTrue(ChatApi.bindPhone(me, "+20 107 777 7777") is ApiResult.Ok)
        // The number was bound with a plus sign and spaces but is resolved as bare digits, and the
        // test expects both forms to match.
        val found = (ResolverApi.resolve(caller, "201077777777") as ApiResult.Ok).value
        assertEquals("found" to "api22", found.status to found.googleId)

        assertTrue(ChatApi.unbindPhone(me) is ApiResult.Ok)
        val gone = (ResolverApi.resolve(caller, "201077777777") as ApiResult.Ok).value
        assertEquals("not_found" to null, gone.status to gone.googleId)

        assertTrue(SignalingApi.health() is ApiResult.Ok)
        assertTrue(SignalingApi.unregisterPushToken(me, "token-22") is ApiResult.Ok)
    }

    @Test
    fun errors_carryServerDetailAndStatus_orCodeZeroWhenUnreachable() = runBlocking<Unit> {
        backendUrl
        assertEquals(ApiResult.Err(400, "رقم هاتف غير صالح"), DirectoryApi.lookup(other("api22"), "12"))
        // Port 1 on loopback is expected to refuse the connection, which gives code 0 instead of
        // an HTTP status.
        assertEquals(0, (Http.getJson("http://127.0.0.1:1/health") as ApiResult.Err).code)
    }
}
