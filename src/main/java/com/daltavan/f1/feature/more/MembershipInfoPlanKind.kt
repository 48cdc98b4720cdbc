package com.daltavan.f1.feature.more

/**
 * Lists the four membership plan kinds: monthly, annual, lifetime and member.
 */
enum class MembershipInfoPlanKind {
    MONTHLY,
    ANNUAL,
    LIFETIME,
    MEMBER,
}
