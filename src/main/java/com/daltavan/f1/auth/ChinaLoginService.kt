/*
 * Runs a WeChat sign-in in three steps. The SDK is asked for an auth code, the backend exchanges
 * that code for tokens held by the shared token coordinator, and the profile endpoint then fills
 * in nickname, avatar and membership. Login fields persist in private preferences and are
 * published through a state flow, while membership is mirrored into app preferences and
 * membership-gated widgets are refreshed. Persisted login is trusted only when the coordinator
 * holds a session. When the coordinator reports that the session has ended, every user-tied value
 * is reset.
 */
package com.daltavan.f1.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.daltavan.f1.R
import com.daltavan.f1.billing.MemberState
import com.daltavan.f1.data.auth.AuthedApiClient
import com.daltavan.f1.data.auth.SessionExpiredException
import com.daltavan.f1.data.auth.SessionSnapshot
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.data.remote.HttpClientProvider
import com.daltavan.f1.feature.livetiming.LiveTimingService
import com.daltavan.f1.feature.widgets.refreshMembershipGatedWidgets
import com.daltavan.f1.util.GridOnePreferences
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Decides whether a profile request may go out. A forced call, an unknown user or a switch of user
 * always fetches; otherwise the cooldown must have passed. Example: with a 900,000 ms cooldown, a
 * last fetch at 1,000,000 and now at 1,900,000 gives 900,000 ≥ 900,000, so it fetches; one
 * millisecond earlier it would skip.
 */
internal fun shouldFetchProfile(
    force: Boolean,
    currentUserId: String?,
    lastFetchUserId: String?,
    lastFetchAtMillis: Long,
    nowMillis: Long,
    cooldownMillis: Long,
): Boolean {
    if (force) return true
    // With no user id there is nothing to compare against, so the fetch is allowed and the token
    // check decides the outcome.
    if (currentUserId == null) return true
    if (currentUserId != lastFetchUserId) return true
    return nowMillis - lastFetchAtMillis >= cooldownMillis
}

/**
 * Member state mirrored onto App Widgets; null when the user is not a member.
 */
internal fun mirrorWidgetMemberState(state: LoginState): MemberState? =
    if (state.isMember) MemberState(true, null, state.isLifetime, state.expiryDateText) else null

/**
 * 冷启动：只有会话在内存里恢复完成（[sessionRestored]）后，才信任持久化的 isLoggedIn；
 * 否则得到干净的未登录 state。
 */
internal fun effectiveLoginState(persisted: LoginState, sessionRestored: Boolean): LoginState =
    if (persisted.isLoggedIn && !sessionRestored) LoginState(false, null, null, null) else persisted

/**
 * init 启动时是否把成员状态推送到小组件。不信任持久化状态，以底层 session 是否存在为准。
 */
internal fun shouldSyncMemberStateToWidgetsInInit(sessionSnapshot: SessionSnapshot?): Boolean =
    sessionSnapshot != null

/**
 * Construction has side effects. It bootstraps the token coordinator, registers a
 * session-terminated listener, and writes the login and membership flags to app preferences.
 */
class ChinaLoginService(context: Context) : LoginService {

    companion object {
        private const val TAG = "GridOneWechatLogin"
        private const val PREFS_NAME = "china_login_prefs"
        /**
         * 15 × 60,000 ms = 900,000 ms between non-forced profile fetches for the same user.
         */
        private const val PROFILE_REFRESH_COOLDOWN_MILLIS = 15 * 60_000L
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val WECHAT_SCOPE = "snsapi_userinfo"
        private const val WECHAT_STATE = "gridone_wechat_login"

        /**
         * Keys of the private prefs file. onSessionTerminated clears the whole file rather than
         * removing these keys one by one.
         */
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_IS_MEMBER = "is_member"
        private const val KEY_IS_LIFETIME = "is_lifetime"
        private const val KEY_EXPIRY_DATE_TEXT = "expiry_date_text"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Shared session holder. Bootstrap, snapshot, setSession, clear and validAccessToken all go
     * through it, and it calls back here when the session ends.
     */
    private val coordinator = TokenCoordinators.default
    /**
     * Volatile because fetchProfile reads and writes these on IO threads, while logout and session
     * termination reset them from other threads.
     */
    @Volatile private var lastFetchUserId: String? = null
    @Volatile private var lastFetchAtMillis: Long = 0L
    /**
     * SupervisorJob keeps one failed launch, such as a backend logout or a code exchange, from
     * cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This initialiser runs before the init block, so the coordinator is already bootstrapped when
     * init reads its snapshot.
     */
    private val _loginState = MutableStateFlow(restoredLoginState())
    override val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    init {
        // Every session end the coordinator reports is routed to onSessionTerminated.
        coordinator.addSessionTerminatedListener { onSessionTerminated() }

        // Both a live session and the persisted flag are required. If prefs say logged in but no
        // session was restored, the else branch zeroes widget membership.
        val shouldSyncLoggedInState =
            shouldSyncMemberStateToWidgetsInInit(coordinator.snapshot()) &&
                prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        GridOnePreferences.setLoggedIn(appContext, shouldSyncLoggedInState)
        if (shouldSyncLoggedInState) {
            syncMemberStateToWidgets()
        } else {
            GridOnePreferences.saveMemberState(
                context = appContext,
                isMember = false,
                productId = null,
                isLifetime = false,
                expiryText = null,
            )
        }
    }

    /**
     * Publishes the cached prefs state only when it says logged in and a session exists. Otherwise
     * it resets the flow, the app-level login flag and widget membership without touching the
     * private prefs.
     */
    override fun refreshSessionState() {
        val cached = loadLoginState()
        val hasSession  = coordinator.snapshot() != null
        val shouldMirror = cached.isLoggedIn && hasSession

        GridOnePreferences.setLoggedIn(appContext, shouldMirror)

        if (shouldMirror) {
            _loginState.value = cached
            // For a logged-in non-member, mirrorWidgetMemberState returns null, so nothing is
            // written here and the previously saved widget membership stays as it was.
            syncMemberStateToWidgets()
        } else {
            _loginState.value = LoginState(
                isLoggedIn = false,
                userId = null,
                nickname = null,
                avatarUrl = null,
            )
            GridOnePreferences.saveMemberState(
                context        = appContext,
                isMember       = false,
                productId      = null,
                isLifetime     = false,
                expiryText = null,
            )
            refreshMembershipGatedWidgets(appContext)
        }
    }

    /**
     * Missing keys fall back to false or null, so an empty prefs file reads as logged out with no
     * profile.
     */
    private fun loadLoginState(): LoginState =
        LoginState(
            isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false),
            userId = prefs.getString(KEY_USER_ID, null),
            nickname = prefs.getString(KEY_NICKNAME, null),
            avatarUrl = prefs.getString(KEY_AVATAR_URL, null),
            isMember = prefs.getBoolean(KEY_IS_MEMBER, false),
            isLifetime = prefs.getBoolean(KEY_IS_LIFETIME, false),
            expiryDateText = prefs.getString(KEY_EXPIRY_DATE_TEXT, null),
        )

    /**
     * Bootstraps first so the snapshot reflects any stored session; the persisted login is then
     * kept only if a session exists.
     */
    private fun restoredLoginState(): LoginState {
        coordinator.bootstrap()
        return effectiveLoginState(loadLoginState(), sessionRestored = coordinator.snapshot() != null)
    }

    /**
     * Only launches the WeChat authorisation; the result arrives later through
     * handleWechatAuthCode. It shows a toast and stops when WeChat is not installed, and shows
     * another toast if the request could not be sent.
     */
    override fun loginWithWechat(activity: Activity) {
        val wxApi = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true)
        var registerResult = wxApi.registerApp(WECHAT_APP_ID)
        var isInstalled = wxApi.isWXAppInstalled
        Log.d(TAG, "loginWithWechat appId=$WECHAT_APP_ID registered=$registerResult isWXAppInstalled=$isInstalled")
        if (!isInstalled) {
            Toast.makeText(
                activity,
                activity.getString(R.string.login_wechat_not_installed),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        val req = SendAuth.Req().apply {
            scope = WECHAT_SCOPE
            state = WECHAT_STATE
        }
        var sendResult = wxApi.sendReq(req)
        Log.d(TAG, "sendReq result=$sendResult scope=$WECHAT_SCOPE state=$WECHAT_STATE")
        if (!sendResult) {
            Toast.makeText(
                activity,
                activity.getString(R.string.login_wechat_launch_failed),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    override fun loginWithGoogle(activity: Activity) = Unit

    /**
     * The snapshot is taken before clear so its tokens survive for the background backend logout,
     * which is launched only if a session existed.
     */
    override fun logout() {
        val snapshot = coordinator.snapshot()
        coordinator.clear()
        resetProfileCooldown()
        snapshot?.let { scope.launch { silentBackendLogout(it.accessToken, it.refreshToken) } }
    }

    /**
     * Resets everything tied to the signed-in user: the whole private prefs file, the fetch
     * cooldown, the app-level login flag, the published state, and widget membership and widgets.
     * It then tells the live timing service to disconnect.
     */
    private fun onSessionTerminated() {
        prefs.edit().clear().apply()
        resetProfileCooldown()
        GridOnePreferences.setLoggedIn(appContext, false)
        _loginState.value = LoginState(
            isLoggedIn = false,
            userId = null,
            nickname = null,
            avatarUrl = null,
        )
        GridOnePreferences.saveMemberState(
            context        = appContext,
            isMember       = false,
            productId      = null,
            isLifetime     = false,
            expiryText = null,
        )
        refreshMembershipGatedWidgets(appContext)
        appContext.startService(
            Intent(appContext, LiveTimingService::class.java)
                .setAction("com.daltavan.f1.livetiming.DISCONNECT"),
        )
    }

    /**
     * Makes the next fetchProfile go out, because a null last user id never matches a non-null
     * current one.
     */
    private fun resetProfileCooldown() {
        lastFetchUserId   = null
        lastFetchAtMillis = 0L
    }

    // Best-effort server-side logout; failures are only logged.
    private suspend fun silentBackendLogout(accessToken: String, refreshToken: String) {
        // Sends the refresh token with all_devices false, so the request asks to end only this
        // device's session, authorised by the old access token.
        try {
            val body = JSONObject()
                .put("refresh_token", refreshToken)
                .put("all_devices", false)
                .toString()
                .toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("https://api.backend.example/api/v1/auth/logout")
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $accessToken")
                .post(body)
                .build()
            // This is a blocking call; logout launches it on the IO-backed scope.
            HttpClientProvider.client.newCall(request).execute().use { response ->
                Log.d(TAG, "/auth/logout response code=${response.code}")
            }
        } catch (t: Exception) {
            Log.w(TAG, "backend logout failed (ignored)", t)
        }
    }

    /**
     * Returns true when the profile was fetched or skipped by the cooldown. Returns false when the
     * session is missing or expired or the server refuses. Network errors from token validation or
     * the request are rethrown.
     */
    override suspend fun fetchProfile(force: Boolean): Boolean = withContext(Dispatchers.IO) {
        val nowMillis = System.currentTimeMillis()
        val currentUserId = coordinator.snapshot()?.userId
        if (!shouldFetchProfile(
                force = force,
                currentUserId = currentUserId,
                lastFetchUserId = lastFetchUserId,
                lastFetchAtMillis = lastFetchAtMillis,
                nowMillis = nowMillis,
                cooldownMillis = PROFILE_REFRESH_COOLDOWN_MILLIS,
            )
        ) {
            Log.d(TAG, "fetchProfile: skipped by cooldown for userId=$currentUserId")
            return@withContext true
        }

        val token = try {
            // SessionExpiredException returns false without resetting state here. A null token
            // means no session at all and triggers the full reset below.
            coordinator.validAccessToken()
        } catch (_: SessionExpiredException) {
            Log.w(TAG, "fetchProfile: session expired during token validation")
            return@withContext false
        } catch (t: IOException) {
            Log.w(TAG, "fetchProfile: network error during token validation", t)
            throw t
        }
        if (token == null) {
            Log.w(TAG, "fetchProfile: no session stored")
            onSessionTerminated()
            return@withContext false
        }

        val response = try {
            AuthedApiClient.getAuthed("/auth/me")
        } catch (_: SessionExpiredException) {
            Log.w(TAG, "fetchProfile: session expired")
            return@withContext false
        } catch (t: IOException) {
            Log.w(TAG, "fetchProfile: network error", t)
            throw t
        }

        when {
            // A 401 and other failures both return false but leave the stored profile and the
            // cooldown untouched, so the next call tries again.
            response.httpCode == 401 -> {
                Log.w(TAG, "fetchProfile: /auth/me still 401 after replay")
                false
            }
            !response.isSuccess -> {
                Log.e(TAG, "fetchProfile: /auth/me failed code=${response.httpCode}")
                false
            }
            else -> {
                // A success without a data object also returns false and does not start the
                // cooldown.
                val payload = response.dataObject() ?: return@withContext false
                // org.json's optString returns the text "null" for a JSON null, hence the extra
                // check. For example, {"nickname": null} becomes a null nickname rather than the
                // word null.
                val nickname = payload.optString("nickname").takeIf { it.isNotEmpty() && it != "null" }
                val avatarUrl = payload.optString("avatar_url").takeIf { it.isNotEmpty() && it != "null" }
                val isPremium = payload.optBoolean("is_premium", false)
                val planName = payload.optString("plan_name").takeIf { it.isNotEmpty() && it != "null" }
                // A plan name containing "终身" ("lifetime") marks a lifetime membership.
                val isLifetime = planName?.contains("终身") == true
                // Kept as the raw server string; it is stored and mirrored to widgets without
                // parsing.
                val premiumExpiresAtIso = payload.optString("premium_expires_at")
                    .takeIf { it.isNotEmpty() && it != "null" }
                updateProfile(
                    nickname = nickname,
                    avatarUrl = avatarUrl,
                    isMember = isPremium,
                    isLifetime = isLifetime,
                    expiryDateText = premiumExpiresAtIso,
                )
                // The cooldown starts only after a successful update and is keyed to the user id
                // read before the request, so a later switch of user forces a new fetch.
                lastFetchUserId   = currentUserId
                lastFetchAtMillis = System.currentTimeMillis()
                Log.d(TAG, "/auth/me success isPremium=$isPremium planName=$planName isLifetime=$isLifetime")
                true
            }
        }
    }

    /**
     * Receives the code from the WeChat response and works on the IO scope. A failed exchange is
     * only logged and leaves login state unchanged. On success, the session is stored, the user id
     * persisted, and the profile force-fetched before the flow is marked logged in.
     */
    fun handleWechatAuthCode(code: String) {
        Log.d(TAG, "handleWechatAuthCode")
        scope.launch {
            val tokenResponse = try {
                loginBackendWithWechatCode(code)
            } catch (t: Throwable) {
                Log.e(TAG, "wechat backend login failed", t)
                return@launch
            }
            Log.d(TAG, "login success userId=${tokenResponse.userId}")
            coordinator.setSession(
                accessToken  = tokenResponse.accessToken,
                refreshToken = tokenResponse.refreshToken,
                userId       = tokenResponse.userId,
                expiresInSec = tokenResponse.expiresInSec,
            )
            prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USER_ID, tokenResponse.userId)
                .apply()
            GridOnePreferences.setLoggedIn(appContext, true)

            // Profile failures, including rethrown network errors, are swallowed here, so the new
            // session is kept even without a profile.
            val profileResult = runCatching { fetchProfile(force = true) }
            profileResult.exceptionOrNull()?.let { t ->
                Log.w(TAG, "profile fetch after login failed", t)
            }
            // Rechecked because fetchProfile may have ended the session: a null token leads to
            // onSessionTerminated, and then the flow stays logged out.
            if (coordinator.snapshot() != null) {
                _loginState.value = _loginState.value.copy(
                    isLoggedIn = true,
                    userId = tokenResponse.userId,
                )
            }
        }
    }

    /**
     * A null expiresInSec means the backend gave no positive lifetime.
     */
    private data class WechatTokenResponse(
        val accessToken: String,
        val refreshToken: String,
        val userId: String,
        val expiresInSec: Long?,
    )

    // Exchanges the WeChat auth code for backend session tokens.
    private fun loginBackendWithWechatCode(code: String): WechatTokenResponse {
        val requestJson = JSONObject().put("code", code)
        val requestBody = requestJson.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("https://api.backend.example/api/v1/auth/wechat")
            .addHeader("Accept", "application/json")
            .post(requestBody)
            .build()

        /**
         * This call blocks and runs only from handleWechatAuthCode's IO coroutine. The Date header
         * reaches the coordinator before the status check, so server time is updated even when the
         * login fails.
         */
        HttpClientProvider.client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string().orEmpty()
            coordinator.updateServerTime(response.header("Date"))
            if (!response.isSuccessful) {
                Log.e(TAG, "/auth/wechat failed code=${response.code}")
                // A non-2xx status becomes an IOException, which handleWechatAuthCode catches and
                // logs.
                throw IOException("WeChat login failed ${response.code}")
            }
            // Missing data or token fields make org.json throw JSONException, which the caller's
            // catch-all also handles.
            val resp = JSONObject(bodyStr)
            val data = resp.getJSONObject("data")
            val accessToken = data.getString("access_token")
            val refreshToken = data.getString("refresh_token")
            val userId = data.getString("user_id")
            // -1 when absent. Zero or negative values map to null below: expires_in 0 gives null,
            // 7200 gives 7200.
            val expiresIn = data.optLong("expires_in", -1L)
            return WechatTokenResponse(
                accessToken = accessToken,
                refreshToken = refreshToken,
                userId = userId,
                expiresInSec = expiresIn.takeIf { it > 0 },
            )
        }
    }

    /**
     * Writes profile and membership to prefs, marks the app logged in, merges the values into the
     * current state and pushes membership to widgets. Because putString with null removes the key,
     * a missing nickname clears any old one.
     */
    private fun updateProfile(
        nickname: String?,
        avatarUrl: String?,
        isMember: Boolean,
        isLifetime: Boolean,
        expiryDateText: String?,
    ) {
        prefs.edit()
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_AVATAR_URL, avatarUrl)
            .putBoolean(KEY_IS_MEMBER, isMember)
            .putBoolean(KEY_IS_LIFETIME, isLifetime)
            .putString(KEY_EXPIRY_DATE_TEXT, expiryDateText)
            .apply()

        GridOnePreferences.setLoggedIn(appContext, true)

        _loginState.value = _loginState.value.copy(
            nickname = nickname,
            avatarUrl = avatarUrl,
            isMember = isMember,
            isLifetime = isLifetime,
            expiryDateText = expiryDateText,
        )

        syncMemberStateToWidgets(fromBackendProfile = true)
    }

    /**
     * With fromBackendProfile, the current state is written whatever its membership, so a lapsed
     * membership reaches widgets as false. Without it, only members are written; non-members
     * return early with no widget refresh.
     */
    private fun syncMemberStateToWidgets(fromBackendProfile: Boolean = false) {
        val memberState = if (fromBackendProfile) {
            MemberState(
                isMember = _loginState.value.isMember,
                productId = null,
                isLifetime = _loginState.value.isLifetime,
                expiryDateText = _loginState.value.expiryDateText,
            )
        } else {
            mirrorWidgetMemberState(_loginState.value) ?: return
        }
        GridOnePreferences.saveMemberState(
            context = appContext,
            isMember = memberState.isMember,
            productId = memberState.productId,
            isLifetime = memberState.isLifetime,
            expiryText = memberState.expiryDateText,
        )
        refreshMembershipGatedWidgets(appContext)
    }
}
