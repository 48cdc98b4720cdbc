/*
 * Suspending API to preview or redeem a code, returning outcome types.
 */
package com.daltavan.f1.billing

interface CdkRedeemService {
    suspend fun preview(code: String): CdkPreviewOutcome
    suspend fun redeem(code: String): CdkRedeemOutcome
}
