/*
 * Gives a failed redeem's trimmed message, or the kind's fallback if blank.
 */
@file:JvmName("CdkRedeemServiceKt")

package com.daltavan.f1.billing

fun CdkRedeemOutcome.Failed.displayMessage(
    fallback: (CdkErrorKind) -> String,
): String = message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback(kind)
