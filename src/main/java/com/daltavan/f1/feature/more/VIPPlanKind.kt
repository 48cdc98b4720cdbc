/*
 * Fixed set of three plan kinds; declaration order sets each ordinal.
 */
package com.daltavan.f1.feature.more

internal enum class VIPPlanKind {
    LIFETIME,
    MONTHLY,
    YEARLY
}
