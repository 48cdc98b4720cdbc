/*
 * Reads tokens left by an older login as a one-shot read. Both token keys are removed on every
 * call, whatever they held, and a result is returned only when both were non-blank.
 */
package com.daltavan.f1.data.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * 读取旧版登录存下的 token（prefs `china_login_prefs`：access_token / refresh_token / user_id）。
 *
 * 读后即清除 access_token 与 refresh_token（一次性）；两者都非空才返回。
 */
class LegacyChinaLoginPrefsSource(context: Context) : LegacyTokenSource {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)

    override fun readAndRemove(): LegacyTokenSource.LegacyTokens? {
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, null)?.takeIf { it.isNotBlank() }
        val userId = prefs.getString(KEY_USER_ID, null)
        val access = prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }
        // Removal happens before the check, so any later call returns null, while user_id is left
        // in place.
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
        // 须同时具备 access 与 refresh 才迁移
        return if (access != null && refresh != null) {
            LegacyTokenSource.LegacyTokens(access, refresh, userId)
        } else {
            null
        }
    }

    companion object {
        private const val LEGACY_PREFS_NAME = "china_login_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
    }
}
