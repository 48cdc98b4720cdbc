/*
 * Module-internal pairing of a starting-grid snapshot with its expiry in milliseconds.
 */
package com.daltavan.f1.data.repository

internal data class StartingGridCacheEntry(
    val snapshot: StartingGridSnapshot,
    val expiresAtMillis: Long,
)
