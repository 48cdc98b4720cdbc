/*
 * A redeem either succeeds with details or fails with a kind and an optional message.
 */
package com.daltavan.f1.billing

sealed interface CdkRedeemOutcome {
    data class Success(val value: CdkRedeemResult) : CdkRedeemOutcome
    data class Failed(val kind: CdkErrorKind, val message: String? = null) : CdkRedeemOutcome
}
