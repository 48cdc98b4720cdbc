/*
 * Exercises TokenCoordinator's refresh rules against the test server. The first test signs in
 * through the server's auth endpoint and hands the tokens to the shared coordinator, then
 * refreshes them. Authed calls must then carry the new session, the user must not be premium, and
 * a redeem must be refused with 400. Reusing the first, already spent refresh token must end the
 * session. The second test builds its own coordinator on an in-memory store and a transport that
 * clears the session mid-refresh, and checks that the late success does not revive it.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.auth.AuthedApiClient
import com.daltavan.f1.data.auth.RefreshTransport
import com.daltavan.f1.data.auth.SecureSessionStore
import com.daltavan.f1.data.auth.StoredSession
import com.daltavan.f1.data.auth.TokenCoordinator
import com.daltavan.f1.data.auth.SessionExpiredException
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.data.remote.HttpClientProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenSessionServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun signedInSessionRefreshesAndStaysNonMember() = runBlocking {
        val request = Request.Builder()
            .url("https://api.backend.example/api/v1/auth/wechat")
            .post("""{"code":"test-code"}""".toRequestBody("application/json".toMediaType()))
            .build()
        // The sign-in answer nests the tokens, user id and lifetime under data; use closes the
        // response once the body is parsed.
        val data = HttpClientProvider.client.newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        // The shared coordinator is set up with the application before default is read.
        TokenCoordinators.initialize(RuntimeEnvironment.getApplication())
        val coordinator = TokenCoordinators.default
        val first = coordinator.setSession(
            data.getString("access_token"), data.getString("refresh_token"), data.getString("user_id"), data.getLong("expires_in"),
        )

        // The generation returned by setSession names the session this refresh is for.
        val refreshed = coordinator.refreshToken(first.generation)
        assertNotEquals(first.accessToken, refreshed.accessToken)
        val me = AuthedApiClient.getAuthed("/auth/me")
        assertEquals(200, me.httpCode)
        assertEquals(data.getString("user_id"), me.dataObject()!!.getString("user_id"))
        assertFalse(me.dataObject()!!.getBoolean("is_premium"))
        val redeem = AuthedApiClient.postJsonResponseAuthed("/auth/subscription/redeem", JSONObject().put("code", "ANY"))
        // A made-up code is refused with HTTP 400, so the refreshed token itself was accepted for
        // this call.
        assertEquals(400, redeem.httpCode)

        // The first refresh token was spent by the refresh above: the stand-in refuses it and the
        // session ends.
        val stale = coordinator.setSession(first.accessToken, first.refreshToken, first.userId, null)
        // runCatching keeps the expected SessionExpiredException from failing the test, and the
        // null snapshot below shows the coordinator dropped the session.
        assertTrue(runCatching { coordinator.refreshToken(stale.generation) }.exceptionOrNull() is SessionExpiredException)
        assertNull(coordinator.snapshot())
    }

    @Test
    fun signOutDuringARefreshKeepsTheSessionEnded() = runBlocking {
        // The store is a plain captured variable, so the test can read afterwards whatever the
        // coordinator saved or cleared.
        var stored: StoredSession? = null
        val store = object : SecureSessionStore {
            override fun load() = stored
            override fun save(session: StoredSession) { stored = session }
            override fun clear() { stored = null }
        }
        // Declared lateinit because the transport below calls it and must be built first; it is
        // assigned before any refresh runs.
        lateinit var coordinator: TokenCoordinator
        // The user signs out while the refresh request is on its way; its answer still arrives.
        val transport = object : RefreshTransport {
            override suspend fun refresh(refreshToken: String, previousAccessToken: String?): RefreshTransport.Outcome {
                // Clearing before the success is returned models a sign-out that lands while the
                // refresh request is on its way.
                coordinator.clear()
                return RefreshTransport.Outcome.Success("new-access", "new-refresh", 3600, "user-1", null)
            }
        }
        coordinator = TokenCoordinator(store, refreshTransport = transport)
        val first = coordinator.setSession("access", "refresh", "user-1", 3600)
        // Although the transport reports success, the refresh must fail with
        // SessionExpiredException, and neither the coordinator nor the store may keep the new
        // tokens.
        assertTrue(runCatching { coordinator.refreshToken(first.generation) }.exceptionOrNull() is SessionExpiredException)
        assertNull(coordinator.snapshot())
        assertNull(stored)
    }
}
