/*
 * Failure categories carried by failed CDK preview and redeem outcomes.
 */
package com.daltavan.f1.billing

enum class CdkErrorKind {
    UNAUTHENTICATED,
    INVALID,
    ALREADY_REDEEMED,
    REVOKED,
    NETWORK,
    UNKNOWN,
}
