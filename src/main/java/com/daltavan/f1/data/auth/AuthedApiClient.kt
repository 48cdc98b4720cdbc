/*
 * Sends authenticated JSON GET and POST calls to the /api/v1 backend on the IO dispatcher, and
 * every call goes through one private executor. That executor takes a session snapshot from the
 * default token coordinator and sends its access token. On a first 401 it asks the coordinator to
 * refresh for the snapshot's generation, then resends with the new token. Each response's Date
 * header goes to the coordinator, and the status code and body parsed as JSON if possible are
 * wrapped in AuthedResponse.
 */
package com.daltavan.f1.data.auth

import com.daltavan.f1.data.remote.HttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * /api/v1 鉴权 HTTP 客户端。
 *
 * - 自动带 `Authorization: Bearer <access_token>`；
 * - 401 → 按当前会话 generation refresh 一次后重放；仍 401 则原样返回；
 * - 响应 `Date` 头用于更新服务器时间；
 * - 返回 (httpCode, 解析后的 JSON body)，由 [AuthedResponse] 解读。
 *
 * 请求在 Dispatchers.IO 上执行。
 */
object AuthedApiClient {

    suspend fun getAuthed(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): AuthedResponse = executeAuthed(path, headers) { it.get() }

    /** POST JSON 请求体，返回码与响应体原样交给调用方。 */
    suspend fun postJsonAuthed(
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): AuthedResponse =
        executeAuthed(path, headers) {
            it.post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        }

    /** 同 [postJsonAuthed]，供需要读响应体的调用点使用。 */
    suspend fun postJsonResponseAuthed(
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): AuthedResponse = postJsonAuthed(path, body, headers)

    private suspend fun executeAuthed(
        path: String,
        headers: Map<String, String> = emptyMap(),
        configure: (Request.Builder) -> Request.Builder,
    ): AuthedResponse = withContext(Dispatchers.IO) {
        val coordinator = TokenCoordinators.default
        // With no active session the call fails with status 401 before any network request is
        // made.
        val snapshot = coordinator.snapshot() ?: throw ApiHttpException(401, "No active session")
        var token = snapshot.accessToken
        // Captured once, so the refresh after a 401 is requested for the generation of the token
        // that was actually sent.
        val generation = snapshot.generation
        var refreshedOnce = false

        while (true) {
            val builder = Request.Builder()
                .url("https://api.widgetapp.example/api/v1$path")
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $token")
            headers.forEach { (k, v) -> builder.addHeader(k, v) }
            val request = configure(builder).build()

            val (code, bodyText, dateHeader) = try {
                HttpClientProvider.client.newCall(request).execute().use { resp ->
                    Triple(resp.code, resp.body?.string().orEmpty(), resp.header("Date"))
                }
            } catch (e: IOException) {
                // Transport failures carry status -1, which keeps them apart from real HTTP codes
                // returned by the server.
                throw ApiHttpException(-1, "Network request failed: ${e.message}", e)
            }
            coordinator.updateServerTime(dateHeader)

            // Only one refresh per call: a second 401 falls through and is returned to the caller
            // like any other status.
            if (code == 401 && !refreshedOnce) {
                refreshedOnce = true
                // 按本次快照的 generation 刷新一次 token 后重试
                token = coordinator.refreshToken(generation).accessToken
                continue
            }
            // An empty or non-JSON body gives json = null, while the status code is still
            // reported.
            val parsed = runCatching { JSONObject(bodyText) }.getOrNull()
            return@withContext AuthedResponse(code, parsed)
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
}
