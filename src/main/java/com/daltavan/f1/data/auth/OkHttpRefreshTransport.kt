/*
 * Exchanges a refresh token for new tokens by posting a JSON body to the refresh endpoint on the
 * IO dispatcher. Any 4xx reply becomes Rejected, any other non-2xx status becomes an IOException,
 * and a 2xx body is parsed into Success. Parse errors of any kind are rewrapped as IOException, so
 * callers see only Success, Rejected or IOException.
 */
package com.daltavan.f1.data.auth

import com.daltavan.f1.data.remote.HttpClientProvider
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Token refresh over HTTP: one POST to [baseUrl]/auth/refresh.
 * Opaque token-in/token-out.
 */
class OkHttpRefreshTransport(
    private val client: OkHttpClient = HttpClientProvider.client,
    private val baseUrl: String = "https://api.app.example/api/v1",
) : RefreshTransport {

    override suspend fun refresh(refreshToken: String, previousAccessToken: String?): RefreshTransport.Outcome =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("refresh_token", refreshToken)
                // The previous access token key is left out entirely when null, not sent as JSON
                // null.
                if (previousAccessToken != null) put("previous_access_token", previousAccessToken)
            }
            val request = Request.Builder()
                .url("$baseUrl/auth/refresh")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            try {
                // execute blocks the thread, which is why this runs under Dispatchers.IO; use
                // closes the response on every path, including throws.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    when {
                        response.code in 400..499 -> RefreshTransport.Outcome.Rejected
                        response.code >= 500 -> throw IOException("Token refresh failed with HTTP ${response.code}")
                        // Covers the remaining non-2xx codes below 400, such as a 3xx the client
                        // did not follow.
                        !response.isSuccessful -> throw IOException("Token refresh failed with HTTP ${response.code}")
                        else -> {
                            val data = JSONObject(text).getJSONObject("data")
                            // A blank or missing refresh_token keeps the caller's token, and an
                            // expires_in that is absent, zero or negative becomes null.
                            RefreshTransport.Outcome.Success(
                                accessToken = data.getString("access_token"),
                                refreshToken = data.optString("refresh_token").takeIf { it.isNotBlank() } ?: refreshToken,
                                expiresInSec = data.optLong("expires_in", -1).takeIf { it > 0 },
                                userId = data.optString("user_id").takeIf { it.isNotBlank() },
                                dateHeader = response.header("Date"),
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                // Rethrown unchanged so the next clause does not rewrap it as a malformed
                // response.
                throw e
            } catch (e: Exception) {
                throw IOException("Malformed token refresh response", e)
            }
        }

    companion object {
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
