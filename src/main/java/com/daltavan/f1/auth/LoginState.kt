/*
 * Immutable snapshot of login and membership; membership fields default to a non-member with no
 * expiry.
 */
package com.daltavan.f1.auth

data class LoginState(
    val isLoggedIn: Boolean,
    val userId: String?,
    val nickname: String?,
    val avatarUrl: String?,
    /** 会员状态。 */
    val isMember: Boolean = false,
    val isLifetime: Boolean = false,
    val expiryDateText: String? = null
)
