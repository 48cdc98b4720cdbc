/*
 * Holds a user's membership status, product, lifetime flag and expiry text.
 */
package com.daltavan.f1.billing

data class MemberState(
    val isMember: Boolean,
    val productId: String?,
    val isLifetime: Boolean,
    val expiryDateText: String?
)
