/*
 * Describes one driver's row in a session result, covering race, qualifying and tyre-stint data,
 * and derives a status category from the position text and the free-text status. English matching
 * uses a trimmed, Locale.US-normalised copy of the status, while the Chinese phrases are matched
 * against the raw status. The categories are tested in a fixed order (not started, disqualified,
 * not finished) and anything unmatched counts as classified.
 */
package com.daltavan.f1.data.repository

import java.util.Locale

data class SessionResult(
    val position: Int?,
    val positionText: String?,
    val driverNumber: Int?,
    val points: Double?,
    val laps: Int?,
    val durationText: String?,
    val gapToLeader: Double?,
    val gapToAhead: Double?,
    val fastestLapTime: String?,
    val fastestLapNumber: Int?,
    val q1Time: String?,
    val q2Time: String?,
    val q3Time: String?,
    val q1Laps: Int?,
    val q2Laps: Int?,
    val q3Laps: Int?,
    val grid: Int?,
    val status: String?,
    val driverId: String?,
    val driverCode: String?,
    val driverName: String,
    val teamId: String?,
    val teamName: String,
    val teamColorHex: String,
    val stints: List<SessionStint>,
) {
    val statusCategory: ResultStatusCategory
        get() {
            // Locale.US keeps case conversion fixed whatever the device locale is, so " dsq "
            // becomes "DSQ" and matches exactly.
            val normalizedPosition = positionText?.trim()?.uppercase(Locale.US)
            // A null status becomes an empty string, which none of the substring checks match.
            val normalizedStatus = status?.trim()?.lowercase(Locale.US).orEmpty()
            return when {
                // Order decides overlaps: "Did not start (engine)" becomes Dns here, even though
                // "engine" would also match the Dnf branch below.
                normalizedPosition == "DNS" ||
                    normalizedStatus.contains("did not start") ||
                    status.orEmpty().contains("未发车") ||
                    status.orEmpty().contains("未起跑") -> ResultStatusCategory.Dns
                normalizedPosition == "D" ||
                    normalizedPosition == "DSQ" ||
                    normalizedStatus.contains("disqualified") ||
                    status.orEmpty().contains("取消资格") -> ResultStatusCategory.Dsq
                // Position codes must match exactly, but status phrases only need to appear as
                // substrings, so "hydraul" catches both "hydraulics" and "hydraulic leak".
                normalizedPosition == "R" ||
                    normalizedPosition == "DNF" ||
                    normalizedStatus.contains("retired") ||
                    normalizedStatus.contains("did not finish") ||
                    normalizedStatus.contains("accident") ||
                    normalizedStatus.contains("collision") ||
                    normalizedStatus.contains("mechanical") ||
                    normalizedStatus.contains("engine") ||
                    normalizedStatus.contains("gearbox") ||
                    normalizedStatus.contains("brake") ||
                    normalizedStatus.contains("hydraul") ||
                    normalizedStatus.contains("suspension") ||
                    normalizedStatus.contains("electrical") ||
                    normalizedStatus.contains("water leak") ||
                    normalizedStatus.contains("oil leak") ||
                    status.orEmpty().contains("退赛") ||
                    status.orEmpty().contains("未完赛") ||
                    status.orEmpty().contains("事故") ||
                    status.orEmpty().contains("碰撞") ||
                    status.orEmpty().contains("机械故障") ||
                    status.orEmpty().contains("引擎") ||
                    status.orEmpty().contains("变速箱") ||
                    status.orEmpty().contains("刹车") ||
                    status.orEmpty().contains("液压") ||
                    status.orEmpty().contains("悬挂") ||
                    status.orEmpty().contains("电气") -> ResultStatusCategory.Dnf
                else -> ResultStatusCategory.Classified
            }
        }

    /**
     * This is true only for Classified, so Dns, Dsq and Dnf rows all give false.
     */
    val isClassified: Boolean
        get() = statusCategory == ResultStatusCategory.Classified
}
