@file:JvmName("ChinaBillingServiceKt")

package com.daltavan.f1.billing

import java.util.Locale

// ── Helpers ──────────────────────────────────────────────────────────────────

/**
 * Format subscription price in RMB.
 * Whole-RMB prices render without a trailing ".00" so "¥20" shows as "¥20", not "¥20.00".
 */
fun formatChinaSubscriptionPrice(price: Double): String =
    if (price % 1.0 == 0.0) "¥${price.toInt()}"
    else String.format(Locale.CHINA, "¥%.2f", price)
