/*
 * Contract for sign-in providers: an observable login state, provider-specific login entry points,
 * logout, profile refresh and re-evaluation of the session.
 */
package com.daltavan.f1.auth

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface LoginService {
    val loginState: StateFlow<LoginState>
    /** True while a sign-in is in flight. */
    val isLoggingIn: StateFlow<Boolean> get() = MutableStateFlow(false)
    fun loginWithWechat(activity: Activity)
    fun loginWithGoogle(activity: Activity)
    fun logout()
    suspend fun fetchProfile(force: Boolean = false): Boolean
    /** 重新判断登录态。 */
    fun refreshSessionState()
}
