package com.daltavan.f1.design

const val PULL_REFRESH_ANIMATION_DURATION_MS = 1_000L

// Remaining delay so the refresh animation runs for at least its full duration.
fun pullRefreshCompletionDelay(startedAtMillis: Long, completedAtMillis: Long): Long {
    // A start of zero or less means no delay.
    if (startedAtMillis <= 0L) return 0L
    val elapsed = (completedAtMillis - startedAtMillis).coerceAtLeast(0L)
    // Started 1000, completed 1300: 700ms remain.
    return (PULL_REFRESH_ANIMATION_DURATION_MS - elapsed).coerceAtLeast(0L)
}
