/*
 * Enumerates the card kinds in a fixed declaration order.
 */
package com.daltavan.f1.notification

enum class LivingMirrorCardKind {
    WaitingCountdown,
    WaitingForData,
    Placeholder,
    Result,
    Practice,
    QualifyingElimination,
    Leaderboard,
    Race,
}
