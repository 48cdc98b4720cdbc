/*
 * Holds one live timing session snapshot decoded from snake_case JSON keys, where every field has
 * a default so absent keys become empty strings, empty lists or nulls. Three computed properties
 * derive display values from these fields on each read: a progress label, a progress fraction and
 * a track status colour.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveTimingData(
    @SerialName("gp_name")
    val gpName: String = "",
    @SerialName("session_type")
    val sessionType: String = "",
    @SerialName("session_name")
    val sessionName: String = "",
    @SerialName("session_status")
    val sessionStatus: String = "",
    @SerialName("track_status")
    val trackStatus: String = "",
    @SerialName("session_part")
    val sessionPart: Int? = null,
    @SerialName("current_lap")
    val currentLap: Int? = null,
    @SerialName("total_laps")
    val totalLaps: Int? = null,
    val remaining: String? = null,
    val drivers: List<LiveTimingDriver> = emptyList(),
    @SerialName("eliminated_tlas")
    val eliminatedTlas: List<String> = emptyList(),
    @SerialName("cut_off_time")
    val cutOffTime: String? = null,
    @SerialName("cut_off_position")
    val cutOffPosition: Int? = null
) {
    val progressText: String
        get() {
            // A race with both lap fields set takes precedence, e.g. currentLap 12 and totalLaps
            // 57 give "LAP 12/57".
            if (sessionType.equals("Race", ignoreCase = true) && currentLap != null && totalLaps != null) {
                return "LAP $currentLap/$totalLaps"
            }
            
            val parts = mutableListOf<String>()
            sessionPart?.let { parts.add("Part $it") }
            remaining?.let { parts.add("REM $it") }
            
            // Only non-null parts are joined, e.g. sessionPart 2 and remaining "08:15" give "Part
            // 2 · REM 08:15".
            val result = parts.joinToString(" · ")
            return if (result.isEmpty()) "---" else result
        }

    val progressFraction: Double
        get() {
            // The totalLaps > 0 check prevents division by zero, and coerceIn caps e.g. 60/57 at
            // 1.0; non-race sessions always report 0.0.
            if (sessionType.equals("Race", ignoreCase = true) && currentLap != null && totalLaps != null && totalLaps > 0) {
                return (currentLap.toDouble() / totalLaps.toDouble()).coerceIn(0.0, 1.0)
            }
            return 0.0
        }

    val trackStatusColor: String
        get() = when (trackStatus) {
            "1" -> "#00FF00" // Green
            "2" -> "#FFFF00" // Yellow
            "4" -> "#FF8C00" // Orange
            "5" -> "#FF0000" // Red
            "6", "7" -> "#FF69B4" // Pink
            else -> "#888888"
        }
}
