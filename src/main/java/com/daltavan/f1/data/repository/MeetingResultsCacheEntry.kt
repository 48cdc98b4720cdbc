/*
 * Pairs a MeetingResultsSnapshot with the time in milliseconds when it expires.
 */
package com.daltavan.f1.data.repository

internal data class MeetingResultsCacheEntry(
    val snapshot: MeetingResultsSnapshot,
    val expiresAtMillis: Long,
)
