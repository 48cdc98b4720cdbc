/*
 * Persists one login session as a JSON string under a single preference key. The preferences are
 * encrypted with an AES256-GCM master key, or kept in a private plain preferences file if creating
 * the encrypted store throws. The preferences are created lazily from the application context on
 * the first load, save or clear. save writes both tokens plus the optional user id and expiry,
 * load reads the same fields back, and clear removes the key.
 */
package com.daltavan.f1.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * [SecureSessionStore] 的 EncryptedSharedPreferences 实现。
 *
 * 密钥由 MasterKey（AES256_GCM）托管，会话以加密形式写入；
 * Keystore 不可用时降级到明文 SharedPreferences。
 */
class EncryptedSessionStore(context: Context) : SecureSessionStore {

    private val prefs: SharedPreferences by lazy {
        val appContext = context.applicationContext
        createPrefs(appContext)
    }

    private fun createPrefs(appContext: android.content.Context): SharedPreferences =
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                SECURE_PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            // 加密存储不可用时降级明文
            Log.e(TAG, "EncryptedSharedPreferences unavailable; falling back to plain prefs", e)
            // The fallback uses a different file name, so a session saved in one store is not
            // visible from the other.
            appContext.getSharedPreferences(FALLBACK_PREFS_FILE, android.content.Context.MODE_PRIVATE)
        }

    override fun load(): StoredSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            StoredSession(
                accessToken = obj.getString("access_token"),
                refreshToken = obj.getString("refresh_token"),
                userId = if (obj.has("user_id")) obj.getString("user_id") else null,
                accessTokenExpiresAtMillis = if (obj.has("expires_at_millis")) obj.getLong("expires_at_millis") else null,
            )
        } catch (e: Throwable) {
            // 损坏即视为未登录
            Log.w(TAG, "Stored session unreadable; treating as absent", e)
            // A missing access_token or refresh_token or malformed JSON makes parsing throw, and
            // load returns null instead of a partial session.
            null
        }
    }

    override fun save(session: StoredSession) {
        val obj = JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
        // Optional fields are written only when non-null, which matches the has() checks in load,
        // so a null value round-trips as a missing key.
        session.userId?.let { obj.put("user_id", it) }
        session.accessTokenExpiresAtMillis?.let { obj.put("expires_at_millis", it) }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_SESSION, obj.toString()).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    companion object {
        private const val TAG = "SecureCredentialStore"
        private const val SECURE_PREFS_FILE = "gridone_secure_session"
        private const val FALLBACK_PREFS_FILE = "gridone_session_fallback"
        private const val KEY_SESSION = "gridone.session.v1"
    }
}
