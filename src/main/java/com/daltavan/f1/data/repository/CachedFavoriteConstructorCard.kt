/*
 * Pairs a cached favorite constructor card with the time it expires.
 */
package com.daltavan.f1.data.repository

internal data class CachedFavoriteConstructorCard(
    val value: FavoriteConstructorCard,
    val expiresAt: Long
)
