/*
 * Preview of a code's reward and duration; projected expiry may be null.
 */
package com.daltavan.f1.billing

data class CdkPreviewResult(
    val availability: String,
    val rewardLabel: String,
    val durationDays: Int,
    val projectedPremiumExpiresAt: String?,
)
