/*
 * Bundles a season's driver and constructor standings into one serializable value.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class StandingsSnapshot(
    val seasonYear: Int,
    val drivers: List<DriverStanding>,
    val constructors: List<ConstructorStanding>,
)
