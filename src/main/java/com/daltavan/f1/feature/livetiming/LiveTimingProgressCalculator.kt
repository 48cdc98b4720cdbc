/*
 * Turns raw live-timing session fields into what a compact progress display needs: a session kind,
 * a progress fraction, a ticking countdown, a badge label and up to three driver badges.
 * extractEliminationTop3 calls resolveSessionKind itself, while the other kind-based methods take
 * a kind the caller has already resolved. computeProgress falls back to defaultDurationSeconds for
 * its denominator when it only has a remaining time and no lap count. Remaining time text is
 * parsed by parseRemainingSeconds and can be advanced between snapshots by liveRemainingSeconds.
 * The object holds no mutable state, so its methods can be called in any order.
 */
package com.daltavan.f1.feature.livetiming

import android.graphics.Color
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.F1EntityCatalog

object LiveTimingProgressCalculator {
    /**
     * Bounds, in seconds (30 minutes to 2 hours), for a scheduled window. Practice rejects a
     * window outside this range, while Sprint clamps its window into the range.
     */
    private const val MIN_SCHEDULE_PRACTICE_SEC = 1800
    private const val MAX_SCHEDULE_PRACTICE_SEC = 7200
    private const val DEFAULT_PRACTICE_DURATION_SEC = 3600
    private const val DEFAULT_RACE_FALLBACK_DURATION_SEC = 2 * 3600
    private const val DEFAULT_SPRINT_FALLBACK_DURATION_SEC = 3600

    fun resolveSessionKind(
        sessionType: String?,
        sessionName: String?,
        sessionPart: Int?,
    ): LivingSessionKind {
        val type = sessionType.orEmpty().trim().lowercase()
        val name = sessionName.orEmpty().trim().lowercase()
        // Branch order matters. Sprint qualifying is tested before plain qualifying, and the
        // qualifying branch also rejects anything mentioning sprint. Sprint is tested before race.
        // Names only match sprint or race exactly, so a name like "sprint race" with an empty type
        // reaches the fallbacks.
        return when {
            type.contains("practice") ||
                name.contains("practice") ||
                name.startsWith("fp") ||
                type.contains("练习") ||
                name.contains("练习") -> LivingSessionKind.Practice

            type.contains("sprint qualifying") ||
                name.contains("sprint qualifying") ||
                type.contains("sprint shootout") ||
                name.contains("sprint shootout") ||
                name.startsWith("sq") ||
                type.contains("冲刺排位") ||
                name.contains("冲刺排位") -> LivingSessionKind.SprintQualifying

            (type.contains("qualifying") || name.contains("qualifying") || type.contains("shootout") || name.contains("shootout") || type.contains("排位") || name.contains("排位")) &&
                !type.contains("sprint") &&
                !name.contains("sprint") -> LivingSessionKind.Qualifying

            type.contains("sprint") ||
                name == "sprint" ||
                type.contains("冲刺赛") ||
                name.contains("冲刺赛") -> LivingSessionKind.Sprint

            type.contains("race") ||
                name == "race" ||
                type.contains("正赛") ||
                name.contains("正赛") -> LivingSessionKind.Race

            // With no recognised keyword, a non-null part number is read as a qualifying segment.
            // Otherwise the result is Race, which also covers null or blank inputs.
            sessionPart != null -> LivingSessionKind.Qualifying

            else -> LivingSessionKind.Race
        }
    }

    /**
     * Accepts "SS", "MM:SS" or "H:MM:SS". For example, "1:02:30" gives 3600 + 120 + 30 = 3750. The
     * leading field is only floored at zero, while the lower fields are clamped to 0..59, so
     * "90:75" gives 5400 + 59 = 5459. Any non-integer field or more than three parts returns null.
     */
    fun parseRemainingSeconds(value: String?): Int? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val parts = raw.split(":")
        return when (parts.size) {
            1 -> parts[0].toIntOrNull()?.coerceAtLeast(0)
            2 -> {
                val minutes = parts[0].toIntOrNull() ?: return null
                val seconds = parts[1].toIntOrNull() ?: return null
                (minutes.coerceAtLeast(0) * 60) + seconds.coerceIn(0, 59)
            }

            3 -> {
                val hours = parts[0].toIntOrNull() ?: return null
                val minutes = parts[1].toIntOrNull() ?: return null
                val seconds = parts[2].toIntOrNull() ?: return null
                (hours.coerceAtLeast(0) * 3600) + (minutes.coerceIn(0, 59) * 60) +
                    seconds.coerceIn(0, 59)
            }

            else -> null
        }
    }

    /**
     * Negative input prints as "00:00". The hours field appears only from one hour up, so 3750
     * gives "01:02:30" and 125 gives "02:05".
     */
    fun formatClockSeconds(totalSeconds: Int): String {
        val safe = totalSeconds.coerceAtLeast(0)
        val hours = safe / 3600
        val minutes = (safe % 3600) / 60
        val seconds = safe % 60
        return if (hours > 0) {
            "%02d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    /**
     * Qualifying badges use the part number only when it is 1..3; null or any other part gives a
     * bare "Q" or "SQ".
     */
    fun sessionBadgeLabel(
        kind: LivingSessionKind,
        sessionName: String,
        sessionPart: Int?,
        isChinese: Boolean,
    ): String {
        return when (kind) {
            LivingSessionKind.Practice -> {
                val name = sessionName.trim()
                // Takes the trailing digits of the name, so "Practice 2" becomes "FP2". A name
                // with no trailing number falls back to a generic label.
                val number = Regex("(\\d+)$").find(name)?.value
                when {
                    number != null -> "FP$number"
                    isChinese -> "练习赛"
                    else -> "FP"
                }
            }

            LivingSessionKind.SprintQualifying ->
                if (sessionPart in 1..3) "SQ$sessionPart" else "SQ"
            LivingSessionKind.Qualifying ->
                if (sessionPart in 1..3) "Q$sessionPart" else "Q"
            LivingSessionKind.Sprint -> if (isChinese) "冲刺赛" else "SPRINT"
            LivingSessionKind.Race -> if (isChinese) "正赛" else "RACE"
        }
    }

    /**
     * A scheduled window is used only when both ends are present and end is after start. For
     * example, a 9000 s practice window falls back to 3600, whereas the same window for a sprint
     * clamps to 7200 and for a race stays at 9000 within its 1–3 h clamp.
     */
    fun defaultDurationSeconds(
        kind: LivingSessionKind,
        sessionPart: Int?,
        scheduledStartEpochSeconds: Long?,
        scheduledEndEpochSeconds: Long?,
    ): Int {
        return when (kind) {
            LivingSessionKind.Practice -> {
                val scheduledDuration = if (scheduledStartEpochSeconds != null &&
                    scheduledEndEpochSeconds != null &&
                    scheduledEndEpochSeconds > scheduledStartEpochSeconds
                ) {
                    (scheduledEndEpochSeconds - scheduledStartEpochSeconds).toInt()
                } else {
                    0
                }
                if (scheduledDuration in MIN_SCHEDULE_PRACTICE_SEC..MAX_SCHEDULE_PRACTICE_SEC) {
                    scheduledDuration
                } else {
                    DEFAULT_PRACTICE_DURATION_SEC
                }
            }

            LivingSessionKind.Sprint -> {
                if (scheduledStartEpochSeconds != null &&
                    scheduledEndEpochSeconds != null &&
                    scheduledEndEpochSeconds > scheduledStartEpochSeconds
                ) {
                    (scheduledEndEpochSeconds - scheduledStartEpochSeconds).toInt()
                        .coerceIn(MIN_SCHEDULE_PRACTICE_SEC, MAX_SCHEDULE_PRACTICE_SEC)
                } else {
                    DEFAULT_SPRINT_FALLBACK_DURATION_SEC
                }
            }

            // Segments have fixed lengths: SQ3 8 min, SQ2 10 min, and any other part, including
            // null, 12 min. Qualifying runs 12, 15 and 18 minutes the same way.
            LivingSessionKind.SprintQualifying -> when (sessionPart) {
                3 -> 8 * 60
                2 -> 10 * 60
                else -> 12 * 60
            }
            LivingSessionKind.Qualifying -> when (sessionPart) {
                3 -> 12 * 60
                2 -> 15 * 60
                else -> 18 * 60
            }
            LivingSessionKind.Race -> {
                if (scheduledStartEpochSeconds != null &&
                    scheduledEndEpochSeconds != null &&
                    scheduledEndEpochSeconds > scheduledStartEpochSeconds
                ) {
                    (scheduledEndEpochSeconds - scheduledStartEpochSeconds).toInt()
                        .coerceIn(60 * 60, 3 * 60 * 60)
                } else {
                    DEFAULT_RACE_FALLBACK_DURATION_SEC
                }
            }
        }
    }

    /**
     * A finished or finalised status reports full progress, and an inactive status reports none,
     * whatever the kind. The default observedMaxRemainingSeconds of 0 simply drops out of the
     * maxOf.
     */
    fun computeProgress(
        kind: LivingSessionKind,
        sessionStatus: String,
        sessionPart: Int?,
        remainingSeconds: Int?,
        lap: Int?,
        totalLaps: Int?,
        scheduledStartEpochSeconds: Long?,
        scheduledEndEpochSeconds: Long?,
        observedMaxRemainingSeconds: Int = 0,
    ): Float {
        val normalizedStatus = sessionStatus.trim().lowercase()
        if (normalizedStatus == "finished" || normalizedStatus == "finalised") {
            return 1f
        }
        if (normalizedStatus == "inactive" || normalizedStatus == "inactivity") {
            return 0f
        }

        // For timed sessions, the total is the largest of the default duration, the observed
        // maximum and the current remaining time. This keeps progress from going negative when the
        // clock shows more than expected. For example, Q2 (900 s) with 300 s left gives (900 -
        // 300) / 900 ≈ 0.67. A null remaining time gives 0.
        return when (kind) {
            LivingSessionKind.Practice,
            LivingSessionKind.Qualifying,
            LivingSessionKind.SprintQualifying,
            -> remainingSeconds?.let { remaining ->
                val total = maxOf(
                    defaultDurationSeconds(
                        kind = kind,
                        sessionPart = sessionPart,
                        scheduledStartEpochSeconds = scheduledStartEpochSeconds,
                        scheduledEndEpochSeconds = scheduledEndEpochSeconds,
                    ),
                    observedMaxRemainingSeconds,
                    remaining,
                ).coerceAtLeast(1)
                val safeRemaining = remaining.coerceIn(0, total).toFloat()
                ((total - safeRemaining) / total).coerceIn(0f, 1f)
            } ?: 0f

            LivingSessionKind.Sprint,
            LivingSessionKind.Race,
            -> when {
                // Laps win over time when both are known, so lap 29 of 58 gives 0.5. A missing lap
                // or zero total laps falls through to the time-based estimate.
                totalLaps != null && totalLaps > 0 && lap != null -> {
                    (lap / totalLaps.toFloat()).coerceIn(0f, 1f)
                }
                remainingSeconds != null -> {
                    val total = maxOf(
                        defaultDurationSeconds(
                            kind = kind,
                            sessionPart = sessionPart,
                            scheduledStartEpochSeconds = scheduledStartEpochSeconds,
                            scheduledEndEpochSeconds = scheduledEndEpochSeconds,
                        ),
                        observedMaxRemainingSeconds,
                        remainingSeconds,
                    ).coerceAtLeast(1)
                    ((total - remainingSeconds).coerceIn(0, total) / total.toFloat())
                        .coerceIn(0f, 1f)
                }
                else -> 0f
            }
        }
    }

    /**
     * Estimates the countdown between snapshots from the elapsed monotonic clock. The clock ticks
     * only when the status is started, running or blank and the track status is not "5"; otherwise
     * the base value is frozen. For example, a base of 600 with 12 500 ms elapsed gives 600 - 12 =
     * 588.
     */
    fun liveRemainingSeconds(
        baseRemainingSeconds: Int?,
        snapshotElapsedRealtimeMs: Long,
        nowElapsedRealtimeMs: Long,
        sessionStatus: String,
        trackStatus: String,
    ): Int? {
        val base = baseRemainingSeconds ?: return null
        val normalizedStatus = sessionStatus.trim().lowercase()
        if ((normalizedStatus == "started" || normalizedStatus == "running" || normalizedStatus.isBlank()) &&
            trackStatus != "5"
        ) {
            // If now is earlier than the snapshot, the elapsed time is treated as zero, so the
            // countdown never moves up.
            val elapsedMs = (nowElapsedRealtimeMs - snapshotElapsedRealtimeMs).coerceAtLeast(0L)
            return (base - (elapsedMs / 1000L).toInt()).coerceAtLeast(0)
        }
        return base.coerceAtLeast(0)
    }

    /**
     * Non-positive positions sort last. Because sortedBy is stable, ties keep the input order. The
     * leader shows best lap, then last lap, then "--". Others show the gap to the car ahead, then
     * the gap to the leader.
     */
    fun extractTop3(drivers: List<LiveTimingDriver>): List<LivingDriverBadge> {
        return drivers
            .sortedBy { it.position.takeIf { position -> position > 0 } ?: Int.MAX_VALUE }
            .take(3)
            .map { driver ->
                LivingDriverBadge(
                    position = driver.position.takeIf { it > 0 },
                    tla = driver.tla.trim().uppercase().ifBlank { "---" },
                    colorArgb = resolveTeamColorArgb(driver),
                    bottomValue = if (driver.position == 1) {
                        driver.bestLapTime.ifBlank { driver.lastLapTime.ifBlank { "--" } }
                    } else {
                        driver.gapToAhead.ifBlank { driver.gapToLeader.ifBlank { "--" } }
                    },
                )
            }
    }

    /**
     * Only Q1, Q2, SQ1 and SQ2 have a drop zone. Every other kind or part returns null, as does a
     * zone that ends up with no drivers.
     */
    fun extractEliminationTop3(state: LiveTimingData): LivingEliminationZone? {
        val kind = resolveSessionKind(state.sessionType, state.sessionName, state.sessionPart)
        if (
            kind != LivingSessionKind.Qualifying &&
            kind != LivingSessionKind.SprintQualifying
        ) {
            return null
        }

        val sessionPart = state.sessionPart
        if (sessionPart != 1 && sessionPart != 2) {
            return null
        }

        // The threshold is the first position in the drop zone: 17 in part 1 and 11 in part 2.
        val safePositionThreshold = if (sessionPart == 2) 11 else 17
        val zoneLabel = if (sessionPart == 2) "11-13" else "17-19"
        // If two drivers share a TLA, the later entry wins.
        val driversByTla = state.drivers.associateBy { it.tla.trim().uppercase() }
        val result = mutableListOf<LivingDriverBadge>()
        val seen = mutableSetOf<String>()

        // Explicitly eliminated TLAs come first, in list order. The seen set skips duplicates. An
        // unmatched TLA gets a null position, a colour looked up by TLA alone and an empty bottom
        // value.
        state.eliminatedTlas
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .forEach { tla ->
                if (result.size < 3 && seen.add(tla)) {
                    val driver = driversByTla[tla]
                    result += LivingDriverBadge(
                        position = driver?.position?.takeIf { it > 0 },
                        tla = tla,
                        colorArgb = driver?.let(::resolveTeamColorArgb) ?: resolveTeamColorArgbForTla(tla),
                        bottomValue = driver?.gapToAhead.orEmpty(),
                    )
                }
            }

        // Fill remaining slots with drivers at or below the threshold, or already knocked out
        if (result.size < 3) {
            // Next come drivers at or past the threshold, or already knocked out, sorted by
            // position. Non-positive positions are under the threshold, so those drivers join only
            // when knocked out. For example, a Q1 with no eliminated list and drivers in 17..20
            // yields 17, 18 and 19.
            state.drivers
                .filterNot { it.position < safePositionThreshold && !it.knockedOut }
                .sortedBy { it.position.takeIf { position -> position > 0 } ?: Int.MAX_VALUE }
                .forEach { driver ->
                    val tla = driver.tla.trim().uppercase()
                    if (result.size < 3 && tla.isNotBlank() && seen.add(tla)) {
                        result += LivingDriverBadge(
                            position = driver.position.takeIf { it > 0 },
                            tla = tla,
                            colorArgb = resolveTeamColorArgb(driver),
                            bottomValue = driver.gapToAhead,
                        )
                    }
                }
        }

        return if (result.isEmpty()) {
            null
        } else {
            LivingEliminationZone(
                label = zoneLabel,
                drivers = result,
            )
        }
    }

    /**
     * The team name comes from the driver, else from the catalog. The colour is the catalog hex
     * for that team, then the catalog entry's own colour, then the driver's teamColour.
     */
    internal fun resolveTeamColorArgb(driver: LiveTimingDriver): Int {
        val catalog = F1EntityCatalog.driverTeamInfo(
            tla = driver.tla,
            fullName = driver.fullName,
            racingNumber = driver.racingNumber,
        )
        val teamName = driver.team.ifBlank { null } ?: catalog?.teamName
        return parseHexColorArgb(
            F1EntityCatalog.teamHexFor(teamName)
                ?: catalog?.teamColour
                ?: driver.teamColour,
        )
    }

    internal fun resolveTeamColorArgbForTla(tla: String): Int {
        val catalog = F1EntityCatalog.driverTeamInfo(tla = tla, fullName = null, racingNumber = null)
        return parseHexColorArgb(catalog?.teamColour)
    }

    /**
     * Accepts exactly six hex digits, with or without '#'. Anything else, including eight-digit or
     * three-digit forms, returns the fixed fallback colour.
     */
    private fun parseHexColorArgb(raw: String?): Int {
        val trimmed = raw.orEmpty().trim().removePrefix("#")
        if (trimmed.length != 6 || trimmed.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) {
            return 0xFF00D7B6.toInt()
        }

        // runCatching keeps any exception from parseColor from reaching the caller and returns the
        // same fallback instead.
        return runCatching {
            Color.parseColor("#$trimmed")
        }.getOrDefault(0xFF00D7B6.toInt())
    }
}
