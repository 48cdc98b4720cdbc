package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * 收藏车队的代表车卡。
 */
@Serializable
data class FavoriteConstructorCard(
    val constructorId: String,
    val name: String,
    val chassis: String? = null,
    val nationality: String? = null,
    val seasonYear: Int,
    val position: Int? = null,
    val points: Double = 0.0,
    val wins: Int = 0,
    val podiums: Int = 0,
    val driversContribution: List<FavoriteConstructorDriverContribution> = emptyList(),
    val recentRaces: List<FavoriteConstructorRecentRace> = emptyList()
)
