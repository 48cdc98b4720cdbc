/*
 * Holds one row of a session result decoded with kotlinx.serialization, with snake_case JSON keys
 * mapped to camelCase properties by SerialName. Every property is nullable and defaults to null,
 * so a missing key or an explicit JSON null decodes to null instead of failing.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Driver, constructor and stints decode as nested objects. Lap and qualifying times stay text,
 * while gaps are Doubles. durationMs is an Int, which caps it at about 24.8 days of milliseconds.
 */
@Serializable
data class SessionResultRow(
    val position: Int? = null,
    @SerialName("position_text") val positionText: String? = null,
    @SerialName("driver_number") val driverNumber: Int? = null,
    val points: Double? = null,
    val laps: Int? = null,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("time_text") val timeText: String? = null,
    @SerialName("gap_to_leader") val gapToLeader: Double? = null,
    @SerialName("gap_to_ahead") val gapToAhead: Double? = null,
    @SerialName("fastest_lap_time") val fastestLapTime: String? = null,
    @SerialName("fastest_lap_number") val fastestLapNumber: Int? = null,
    @SerialName("q1_time") val q1Time: String? = null,
    @SerialName("q2_time") val q2Time: String? = null,
    @SerialName("q3_time") val q3Time: String? = null,
    @SerialName("q1_laps") val q1Laps: Int? = null,
    @SerialName("q2_laps") val q2Laps: Int? = null,
    @SerialName("q3_laps") val q3Laps: Int? = null,
    val grid: Int? = null,
    val status: String? = null,
    val drivers: ResultDriverRow? = null,
    val constructors: ResultConstructorRow? = null,
    val stints: List<SessionStintRow>? = null,
)
