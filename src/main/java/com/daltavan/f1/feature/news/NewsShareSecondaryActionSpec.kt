/*
 * Pairs a pending share action with its label, icon, icon size and failure-toast identifiers.
 */
package com.daltavan.f1.feature.news

internal data class NewsShareSecondaryActionSpec(
    val action: PendingNewsShareAction,
    val labelRes: Int,
    val iconRes: Int,
    val iconWidthDp: Int,
    val iconHeightDp: Int,
    val failureToastRes: Int,
)
