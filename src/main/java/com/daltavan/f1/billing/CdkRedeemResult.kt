/*
 * Granted reward, duration in days and new expiry, which may be null.
 */
package com.daltavan.f1.billing

data class CdkRedeemResult(
    val rewardLabel: String,
    val durationDays: Int,
    val premiumExpiresAt: String?,
)
