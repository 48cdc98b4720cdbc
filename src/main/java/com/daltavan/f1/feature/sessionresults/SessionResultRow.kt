/*
 * Renders the pieces of a session results list in Compose. Private helpers parse lap times, pick
 * the fastest lap, build row keys and turn a result's tyre stints into coloured segments and
 * per-compound percentages. SessionResultRow shows one classified line and, when expanded, draws
 * the stint bar and summaries from tyreSegments and then tyreSummaries. The caller owns the state:
 * SessionResultsPhaseTabs reports taps through onPhaseSelected, and SessionResultRow only reads
 * isExpanded and calls onToggleExpanded. Both hero composables pass a subtitle into the private
 * ResultsHeroHeader, which resolves the localized grand prix title and the country flag.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale

/** Lap time text such as "1:23.456" or "83.456" in seconds; null when it does not parse. */
private fun lapSeconds(text: String?): Double? {
    // Null, empty or all-whitespace input returns null here, before any splitting, so callers can
    // treat null as "no lap time".
    val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val parts = value.split(":")
    // Each colon-separated part is one step smaller in base 60: "1:23.456" folds as 0*60+1 = 1,
    // then 1*60+23.456 = 83.456, and a bare "83.456" stays 83.456. A part that is not a number
    // throws NumberFormatException, which runCatching turns into null.
    return runCatching { parts.fold(0.0) { acc, part -> acc * 60 + part.toDouble() } }.getOrNull()
}

/** The result holding the quickest fastest lap, or null when no lap time parses. */
internal fun fastestLapResult(results: List<SessionResult>): SessionResult? =
    results.filter { lapSeconds(it.fastestLapTime) != null }.minByOrNull { lapSeconds(it.fastestLapTime)!! }

/** A key for the row that stays the same while the list keeps its order. */
internal fun SessionResult.stableId(index: Int): String =
    "${driverId ?: driverCode ?: driverNumber?.toString() ?: driverName}-$index"

/** The tyre compound's colour; unknown compounds are grey. */
internal fun tyreColor(compound: String): Color = when (compound.uppercase()) {
    "SOFT" -> Color(0xFFE10600)
    "MEDIUM" -> Color(0xFFFFD12E)
    "HARD" -> Color(0xFFF0F0F0)
    "INTERMEDIATE" -> Color(0xFF43B02A)
    "WET" -> Color(0xFF0067AD)
    else -> Color(0xFF8A8A8A)
}

/** Stints as segments in lap order; the change lap is where the next stint begins. */
private fun tyreSegments(result: SessionResult): List<RaceTyreSegment> {
    // Sorting by stintNumber first lets each stint's change lap be read from the stint at index +
    // 1.
    val stints = result.stints.sortedBy { it.stintNumber }
    return stints.mapIndexed { index, stint ->
        val laps = if (stint.lapStart != null && stint.lapEnd != null) stint.lapEnd - stint.lapStart + 1 else 0
        // The lap count treats lapStart..lapEnd as inclusive, so laps 1 to 18 give 18. A missing
        // bound gives 0, and reversed bounds are clamped to 0. The change lap is the next stint's
        // lapStart, or null for the last stint.
        RaceTyreSegment(
            compound = stint.compound.orEmpty().uppercase(),
            lapCount = laps.coerceAtLeast(0),
            changeLap = stints.getOrNull(index + 1)?.lapStart,
        )
    }
}

/**
 * Merges stints of the same compound with groupBy, which keeps first-seen order, and gives each
 * compound a whole-number share of all laps. Integer division truncates, so the shares can add up
 * to less than 100: 20 and 37 of 57 laps give 2000/57 = 35 and 3700/57 = 64, a total of 99.
 */
private fun tyreSummaries(segments: List<RaceTyreSegment>): List<RaceTyreSummary> {
    val total = segments.sumOf { it.lapCount }
    // With no counted laps the total is zero, so this return avoids dividing by zero and shows no
    // summaries.
    if (total <= 0) return emptyList()
    return segments.groupBy { it.compound }.map { (compound, list) ->
        RaceTyreSummary(compound, list.sumOf { it.lapCount } * 100 / total)
    }
}

/**
 * A stateless row of pill-shaped tabs. The selected pill is drawn white with black text, and the
 * others as faint translucent pills with white text.
 */
@Composable
internal fun SessionResultsPhaseTabs(
    availablePhases: List<SessionResultsPhase>,
    selectedPhase: SessionResultsPhase,
    onPhaseSelected: (SessionResultsPhase) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // clip comes before background and clickable, so both the fill and the touch ripple follow
        // the rounded shape.
        availablePhases.forEach { phase ->
            val selected = phase == selectedPhase
            Text(
                text = stringResource(phase.titleRes),
                color = if (selected) Color.Black else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) Color.White else Color.White.copy(alpha = 0.1f))
                    .clickable { onPhaseSelected(phase) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * One classified line: position, driver and team, the phase time or the gap; expanded it adds the
 * gap to the leader, the fastest lap and the tyre stints.
 */
@Composable
internal fun SessionResultRow(
    entry: RaceResultDisplayRow,
    phase: SessionResultsPhase,
    showsCompletedLapsBesideBadge: Boolean,
    raceTotalLaps: Int,
    isExpanded: Boolean,
    showsDivider: Boolean,
    onToggleExpanded: () -> Unit,
) {
    // The trailing text is the selected phase's time when it has one. Otherwise a classified
    // driver shows previousGap from buildDisplayRows, and an unclassified one shows positionText,
    // then status, then an empty string.
    val result = entry.result
    val teamColor = TeamPalette.colorFromHex(result.teamColorHex, Color.Gray)
    val trailing = phase.timeFor(result)
        ?: if (result.isClassified) entry.previousGap else (result.positionText ?: result.status ?: "")
    // The whole column, expanded details included, is the click target, so tapping anywhere on the
    // row toggles it.
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggleExpanded).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = result.positionText ?: result.position?.toString() ?: "-",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(32.dp),
            )
            // This is a thin team-colour bar. colorFromHex falls back to gray when the hex value
            // cannot be used.
            Box(Modifier.width(3.dp).height(24.dp).background(teamColor))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    text = result.driverName,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = GridOneTypography.driverNameFamily(result.driverName),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(result.teamName, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1)
            }
            // Shown only when the caller asks for it and laps are known. It reads as "52/57" when
            // a race total is known, or just "52" when raceTotalLaps is 0.
            if (showsCompletedLapsBesideBadge && result.laps != null) {
                Text(
                    text = if (raceTotalLaps > 0) "${result.laps}/$raceTotalLaps" else result.laps.toString(),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
            Text(trailing, color = Color.White, fontSize = 13.sp)
        }
        if (isExpanded) {
            // The 32 dp start padding matches the width of the position column, so the details
            // line up under the driver name.
            Column(Modifier.fillMaxWidth().padding(start = 32.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // leaderGap is empty for the leader and when the gap is missing; in those cases
                // the line is left out.
                if (entry.leaderGap.isNotEmpty()) {
                    Text(stringResource(R.string.session_results_leader_gap, entry.leaderGap), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                result.fastestLapTime?.let {
                    Text(stringResource(R.string.session_results_fastest_lap, it), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                // The segments are rebuilt on each recomposition of an expanded row. A result with
                // no stints shows neither the bar nor the summaries.
                val segments = tyreSegments(result)
                if (segments.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))) {
                        // Zero-lap segments are dropped because Modifier.weight requires a value
                        // above zero. Each remaining segment takes width in proportion to its lap
                        // count.
                        segments.filter { it.lapCount > 0 }.forEach { segment ->
                            Box(Modifier.weight(segment.lapCount.toFloat()).height(8.dp).background(segment.color))
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Summaries come from all segments, so a compound whose only stints have
                        // zero counted laps still appears, at 0%.
                        tyreSummaries(segments).forEach { summary ->
                            Text("${summary.symbol} ${summary.percentage}%", color = summary.color, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        // The divider is optional so the caller can choose which rows end with a separator.
        if (showsDivider) HorizontalDivider(thickness = 0.5.dp, color = Color.White.copy(alpha = 0.12f))
    }
}

/**
 * Shared header: a flag and round label, the grand prix title, the circuit name and an optional
 * subtitle. The catalog resolves the title for the current locale and receives raceName as its
 * last argument.
 */
@Composable
private fun ResultsHeroHeader(
    raceName: String,
    round: Int,
    circuitId: String?,
    circuitName: String?,
    countryName: String,
    countryCode: String?,
    subtitle: String?,
) {
    val context = LocalContext.current
    // The locale key is read from the current context, so the title follows the language the app
    // is using.
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val title = F1EntityCatalog.grandPrixDisplayName(raceName, circuitId, circuitName, localeKey, raceName)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The flag image is drawn only when a drawable is found for the country; a null
            // resource id leaves just the round text.
            DesignAssets.countryFlagResourceId(context, countryName, countryCode)?.let {
                Image(painterResource(it), contentDescription = null, modifier = Modifier.size(width = 20.dp, height = 14.dp))
            }
            Text(stringResource(R.string.schedule_round_format, round), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneTypography.grandPrixTitleFamily(title))
        // Null or blank circuit names are skipped, so no empty line is left under the title.
        circuitName?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp) }
        subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
    }
}

/**
 * The subtitle names the fastest lap, or is absent when fastestLapResult is null.
 */
@Composable
internal fun RaceSessionResultsHero(
    raceName: String,
    round: Int,
    circuitId: String,
    circuitName: String,
    countryName: String,
    countryCode: String?,
    fastestLapResult: SessionResult?,
) {
    ResultsHeroHeader(
        raceName = raceName,
        round = round,
        circuitId = circuitId,
        circuitName = circuitName,
        countryName = countryName,
        countryCode = countryCode,
        subtitle = fastestLapResult?.let {
            // The driver code is preferred over the full name. A missing lap time becomes an empty
            // string, leaving only the driver part and a trailing space.
            stringResource(R.string.session_results_fastest_lap, "${it.driverCode ?: it.driverName} ${it.fastestLapTime.orEmpty()}")
        },
    )
}

/**
 * The subtitle always starts with the starting-grid title. The fastest lap, when known, is
 * appended after a " · " separator.
 */
@Composable
internal fun StartingGridHero(
    raceName: String,
    round: Int,
    countryName: String,
    countryCode: String?,
    circuitId: String?,
    circuitName: String?,
    fastestLap: SessionResult?,
) {
    ResultsHeroHeader(
        raceName = raceName,
        round = round,
        circuitId = circuitId,
        circuitName = circuitName,
        countryName = countryName,
        countryCode = countryCode,
        subtitle = stringResource(R.string.starting_grid_title) + (fastestLap?.let {
            " · " + stringResource(R.string.session_results_fastest_lap, "${it.driverCode ?: it.driverName} ${it.fastestLapTime.orEmpty()}")
        } ?: ""),
    )
}

/** One grid slot: position, driver, team and the qualifying time. */
@Composable
internal fun StartingGridRow(row: SessionResult, showDivider: Boolean) {
    // Unlike SessionResultRow, this row is not clickable and never expands.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the numeric position is shown here, with "-" when it is absent; positionText is
            // not consulted.
            Text(row.position?.toString() ?: "-", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
            Box(Modifier.width(3.dp).height(22.dp).background(TeamPalette.colorFromHex(row.teamColorHex, Color.Gray)))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(row.driverName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(row.teamName, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1)
            }
            // durationText is shown as is, or "--" when it is null.
            Text(row.durationText ?: "--", color = Color.White, fontSize = 13.sp)
        }
        if (showDivider) HorizontalDivider(thickness = 0.5.dp, color = Color.White.copy(alpha = 0.12f))
    }
}
