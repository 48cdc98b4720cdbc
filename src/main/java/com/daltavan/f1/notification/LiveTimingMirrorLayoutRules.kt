/*
 * Decides which card layout the live timing mirror shows and computes the values those cards
 * display. resolveCardKind reads the UI state, the current time and an optional session start,
 * then classifies the session with the shared checks on sessionStatus, sessionType and
 * sessionName. The same checks back the qualifying waiting title and the elimination helpers,
 * which pick up to three drivers at or past a cutoff set by the session part and label their
 * positions. The other helpers turn seconds, lap counts and progress into a duration string, a
 * fraction, a slider slot and fixed bitmap sizes. The object keeps no mutable state, so its
 * functions can be called in any order.
 */
package com.daltavan.f1.notification

import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.feature.livetiming.LiveTimingUiState
import kotlin.math.roundToInt

object LiveTimingMirrorLayoutRules {

  /**
   * Slot indices run from 0 to this value inclusive, which gives 20 positions.
   */
  const val CAR_SLIDER_STEPS = 19

  fun resolveCardKind(
    uiState: LiveTimingUiState,
    nowEpochSec: Long,
    startEpochSec: Long?,
    hasSessionMetadata: Boolean = false,
  ): LivingMirrorCardKind {
    // Here the countdown uses the waiting state's own startEpoch, not startEpochSec.
    if (uiState is LiveTimingUiState.WaitingForSession) {
      return if (nowEpochSec < uiState.startEpoch) LivingMirrorCardKind.WaitingCountdown
      else LivingMirrorCardKind.WaitingForData
    }
    val state = (uiState as? LiveTimingUiState.Connected)?.state
    if (state == null) {
      val awaitingData =
        uiState is LiveTimingUiState.Connecting ||
          uiState is LiveTimingUiState.Negotiating ||
          uiState is LiveTimingUiState.WaitingForData ||
          uiState is LiveTimingUiState.Disconnected
      // Any state outside the listed awaiting states, or any state without session metadata, gets
      // the placeholder. A countdown needs a known start that is still in the future.
      return if (!awaitingData || !hasSessionMetadata) LivingMirrorCardKind.Placeholder
      else if (startEpochSec != null && nowEpochSec < startEpochSec) LivingMirrorCardKind.WaitingCountdown
      else LivingMirrorCardKind.WaitingForData
    }
    val status = state.sessionStatus.trim().lowercase()
    val isInactive = status == "inactive" || status == "inactivity"
    // A countdown replaces live data only while the session still reports inactivity before its
    // start; an active status before the start falls through to the normal layouts.
    if (startEpochSec != null && nowEpochSec < startEpochSec && isInactive) {
      return LivingMirrorCardKind.WaitingCountdown
    }
    return when {
      status == "finished" || status == "finalised" -> {
        // The locale flag only changes the wording, so this check is true just for a finished Q1,
        // Q2, SQ1 or SQ2, which still show the elimination card.
        if (qualifyingFinishedWaitingTitle(state, isChinese = true) != null) {
          LivingMirrorCardKind.QualifyingElimination
        } else {
          LivingMirrorCardKind.Result
        }
      }
      // An inactive session still gets a live layout once drivers, laps, remaining time or a track
      // status for a known session kind arrive.
      isInactive && !hasLiveDataSignal(state) -> LivingMirrorCardKind.WaitingForData
      // Practice is checked before qualifying, so a practice name that carries a session part
      // never reaches the elimination card.
      isPracticeSession(state) -> LivingMirrorCardKind.Practice
      isQualifyingSession(state) ->
        when (state.sessionPart) {
          // Parts 1 and 2 knock drivers out; part 3 or an unknown part falls back to the practice
          // layout.
          1, 2 -> LivingMirrorCardKind.QualifyingElimination
          else -> LivingMirrorCardKind.Practice
        }
      isRaceSession(state) -> LivingMirrorCardKind.Race
      else -> LivingMirrorCardKind.Leaderboard
    }
  }

  fun qualifyingFinishedWaitingTitle(state: LiveTimingData, isChinese: Boolean): String? =
    qualifyingFinishedWaitingTitle(state, if (isChinese) "zh" else "en")

  fun qualifyingFinishedWaitingTitle(state: LiveTimingData, localeKey: String): String? {
    val status = state.sessionStatus.trim().lowercase()
    if (status != "finished" && status != "finalised") return null
    if (!isQualifyingSession(state)) return null

    // A missing session part or a part other than 1 or 2 gives no title, because no later part
    // follows it. For example, a finished part 2 of a sprint session gives "Waiting for SQ3 to
    // start".
    val part = state.sessionPart ?: return null
    if (part !in 1..2) return null

    val prefix = if (isSprintQualifying(state)) "SQ" else "Q"
    val nextPart = part + 1
    if (localeKey.startsWith("zh")) return "等待$prefix${nextPart}开始"
    if (localeKey.startsWith("ja")) return "$prefix$nextPart 開始待機中"
    return "Waiting for $prefix$nextPart to start"
  }

  fun isSprintQualifying(state: LiveTimingData): Boolean {
    val sessionName = state.sessionName.lowercase()
    val sessionType = state.sessionType.lowercase()
    return sessionName.contains("sprint") || sessionType.contains("sprint")
  }

  fun eliminationCutoff(sessionPart: Int?): Int =
    when (sessionPart) {
      // Part 1 cuts from P16. Every other value, null included, cuts from P11.
      1 -> 16
      else -> 11
    }

  /**
   * A track status counts only when the session is recognised as practice, qualifying or race.
   */
  fun hasLiveDataSignal(state: LiveTimingData): Boolean =
    state.drivers.isNotEmpty() ||
      state.currentLap != null ||
      state.totalLaps != null ||
      !state.remaining.isNullOrBlank() ||
      (
        (isPracticeSession(state) || isQualifyingSession(state) || isRaceSession(state)) &&
          state.trackStatus.isNotBlank()
      )

  fun isPracticeSession(state: LiveTimingData): Boolean {
    val sessionType = state.sessionType.lowercase()
    val sessionName = state.sessionName.lowercase()
    return sessionType.contains("practice") ||
      sessionName.contains("practice") ||
      sessionName.startsWith("fp")
  }

  fun isQualifyingSession(state: LiveTimingData): Boolean {
    val sessionType = state.sessionType.lowercase()
    val sessionName = state.sessionName.lowercase()
    return sessionType.contains("qualifying")
      || sessionName.contains("qualifying")
      || sessionType.contains("shootout")
      || sessionName.contains("shootout")
      || sessionType.contains("排位")
      || sessionName.contains("排位")
      || (
        state.sessionPart != null &&
          !isPracticeSession(state) &&
          !state.sessionType.lowercase().let { it.contains("race") || it == "sprint" || it == "冲刺赛" } &&
          !state.sessionName.lowercase().let { it == "race" || it == "sprint" || it == "冲刺赛" }
      )
  }

  /**
   * Qualifying is excluded first, so a type such as "Sprint Qualifying" is never treated as a race
   * even though it contains "sprint".
   */
  fun isRaceSession(state: LiveTimingData): Boolean =
    !isPracticeSession(state) &&
      !isQualifyingSession(state) &&
      (
        state.sessionType.lowercase().let { it.contains("race") || it == "sprint" } ||
          state.sessionName.lowercase().let { it == "race" || it == "sprint" } ||
          state.sessionType.lowercase() == "冲刺赛" ||
          state.sessionName.lowercase() == "冲刺赛"
      )

  fun eliminationRangeLabel(entries: List<LiveTimingDriver>, sessionPart: Int?): String {
    val first = entries.firstOrNull()?.position ?: 0
    val last = entries.lastOrNull()?.position ?: 0
    // Entries at positions 16 and 18 give "16-18". A missing or zero first position, or a last
    // position below the first, falls back to the fixed range for the part.
    return if (first > 0 && last >= first) "$first-$last" else eliminationRangeLabel(sessionPart)
  }

  fun resolveEliminationDrivers(
    state: LiveTimingData,
    sortedAllDrivers: List<LiveTimingDriver>,
  ): List<LiveTimingDriver> {
    val cutoff = eliminationCutoff(state.sessionPart)
    val fromDrivers =
      sortedAllDrivers
        .filter { driver -> (driver.position > 0 && driver.position >= cutoff) || driver.knockedOut }
        .sortedBy { driver -> if (driver.position > 0) driver.position else Int.MAX_VALUE }
        .take(3)
        .toMutableList()

    // Fill up to three entries from the eliminated TLAs when the timing rows are incomplete.
    if (fromDrivers.size < 3 && state.eliminatedTlas.isNotEmpty()) {
      // If TLAs repeat, associateBy keeps the last driver for each one.
      val byTla = sortedAllDrivers.associateBy { driver -> driver.tla.trim().uppercase() }
      val takenTlas = fromDrivers.map { driver -> driver.tla.trim().uppercase() }.toHashSet()
      for (tla in state.eliminatedTlas) {
        val normalized = tla.trim().uppercase()
        // A blank TLA is skipped, and so is one already used, because add returns false for a
        // duplicate.
        if (normalized.isEmpty() || !takenTlas.add(normalized)) continue
        val fromAll = byTla[normalized]
        // Catalog data fills the name, team and colour only where the timing row is missing or
        // blank.
        val driverInfo = F1EntityCatalog.driverInfo(normalized, null, null)
        fromDrivers +=
          LiveTimingDriver(
            position = fromAll?.takeIf { driver -> driver.position > 0 }?.position
              ?: (cutoff + fromDrivers.size),
            racingNumber = fromAll?.racingNumber.orEmpty(),
            tla = normalized,
            fullName = fromAll?.fullName ?: driverInfo?.fullName.orEmpty(),
            team = fromAll?.team.orEmpty().ifBlank { driverInfo?.teamInfo?.teamName.orEmpty() },
            teamColour = fromAll?.teamColour.orEmpty().ifBlank { driverInfo?.teamInfo?.teamColour.orEmpty() },
            bestLapTime = fromAll?.bestLapTime.orEmpty(),
            lastLapTime = fromAll?.lastLapTime.orEmpty(),
            tyreCompound = fromAll?.tyreCompound.orEmpty(),
            knockedOut = true,
          )
        if (fromDrivers.size >= 3) break
      }
    }

    if (fromDrivers.isEmpty()) return emptyList()
    return fromDrivers.take(3)
  }

  fun eliminationRangeLabel(sessionPart: Int?): String =
    if (sessionPart == 1) "16-18" else "11-13"

  fun formatShortDuration(totalSeconds: Long): String {
    // Negative input is clamped to zero. 3725 seconds gives "01:02:05" and 125 gives "02:05",
    // since the hour field appears only when the hour count is non-zero.
    val safe = totalSeconds.coerceAtLeast(0)
    val h = safe / 3600
    val m = (safe % 3600) / 60
    val s = safe % 60
    return if (h > 0) {
      String.format("%02d:%02d:%02d", h, m, s)
    } else {
      String.format("%02d:%02d", m, s)
    }
  }

  fun computeRaceLapProgress(currentLap: Int?, totalLaps: Int?): Float {
    val total = totalLaps ?: return 0f
    if (total <= 0) return 0f
    val lap = currentLap ?: return 0f
    // Lap 30 of 57 gives about 0.526. A lap count past the total is clamped to 1, and a missing or
    // non-positive total gives 0.
    return (lap.toFloat() / total.toFloat()).coerceIn(0f, 1f)
  }

  fun resolveCarSlotIndex(progress: Float, steps: Int = CAR_SLIDER_STEPS): Int {
    if (steps <= 0) return 0
    val safe = progress.coerceIn(0f, 1f)
    // With 19 steps, a progress of 0.526 gives 9.99, which rounds to slot 10; progress outside 0
    // to 1 is clamped first.
    return (safe * steps).roundToInt().coerceIn(0, steps)
  }

  /** Halo and bar bitmap dimensions as width to height. */
  fun haloBitmapDimensions(): Pair<Int, Int> = 180 to 72

  fun barBitmapDimensions(): Pair<Int, Int> = 600 to 24

  /** Four bytes per pixel for both bitmaps plus a fixed 84672-byte overhead. */
  fun estimatedMinimalBitmapBytes(): Int {
    val (haloW, haloH) = haloBitmapDimensions()
    val (barW, barH) = barBitmapDimensions()
    val dithered = haloW * haloH * 4
    val bar = barW * barH * 4
    // 180×72×4 = 51840 plus 600×24×4 = 57600 plus 84672 gives 194112 bytes.
    return dithered + bar + 84672
  }
}
