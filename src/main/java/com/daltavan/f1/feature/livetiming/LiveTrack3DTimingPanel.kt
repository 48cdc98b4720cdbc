/*
 * Draws the live timing table for the 3D track page: a header, one row per driver and, in
 * qualifying, a red elimination divider at the cut-off. TimingPanel works out where the divider
 * belongs and hands each row index to CutoffTimingRowItem. When no row is past the cut-off, it
 * appends a CutoffPositionRowItem after the rows instead. TimingRow shows one driver and
 * EliminationRow draws the divider label. The compact flag shrinks fonts and row heights.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneFonts

/**
 * Delegates to the shared qualifying check, using this info's session type and name.
 */
internal fun LiveTrack3DSessionInfo.isQualifying(): Boolean =
    isLiveTrackQualifyingSession(sessionType = sessionType, sessionName = sessionName)

/**
 * The live timing table. In qualifying, the elimination divider sits before the first row past
 * the cut-off, or after the last row when every row is above it.
 */
@Composable
internal fun TimingPanel(
    rows: List<LiveTrack3DTimingRow>,
    cutoffPosition: Int?,
    isQualifying: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val showCutoff = isQualifying && cutoffPosition != null
    // Takes the first row, in list order, whose position exceeds the cut-off. For example, a
    // cut-off of 15 with rows P1..P20 gives index 15, the P16 row. When no row qualifies the
    // result is null. The !! holds because showCutoff requires a non-null cut-off.
    val cutoffIndex = if (showCutoff) rows.indexOfFirst { it.driver.position > cutoffPosition!! }.takeIf { it >= 0 } else null
    val timingItem = CutoffTimingRowItem(cutoffIndex, cutoffPosition, rows, compact)
    LazyColumn(modifier = modifier) {
        item { TimingHeaderRow(compact) }
        items(rows.size) { index -> timingItem(index) }
        // The trailing divider needs a non-empty list, so with no rows no divider is drawn.
        if (showCutoff && cutoffIndex == null && rows.isNotEmpty()) {
            item { CutoffPositionRowItem(cutoffPosition, rows)() }
        }
    }
}

/** Column headers over [TimingRow]: position and gap. */
@Composable
private fun TimingHeaderRow(compact: Boolean) {
    val fontSize = if (compact) 9.sp else 10.sp
    val color = Color.White.copy(alpha = 0.5f)
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 22 dp rank column matches the position cell in TimingRow, so the header lines up
        // with the rows.
        Text(stringResource(R.string.track3d_table_rank), color = color, fontSize = fontSize, modifier = Modifier.width(22.dp), maxLines = 1)
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.track3d_table_gap), color = color, fontSize = fontSize, maxLines = 1)
    }
}

/** Position, team colour, TLA, position change and gap to the leader (lap time for the leader). */
@Composable
internal fun TimingRow(row: LiveTrack3DTimingRow, compact: Boolean) {
    val driver = row.driver
    val fontSize = if (compact) 11.sp else 13.sp
    Row(
        modifier = Modifier.fillMaxWidth().height(if (compact) 22.dp else 28.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = driver.position.toString(),
            color = Color.White,
            fontSize = fontSize,
            fontFamily = GridOneFonts.celebes,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(22.dp),
        )
        Box(Modifier.size(width = 3.dp, height = 14.dp).background(liveTrackSurfaceColor(driver)))
        Spacer(Modifier.width(6.dp))
        Text(text = driver.tla, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Black)
        // A null or zero change shows nothing. A gain of 2 shows a green "▲2" and a loss of 3
        // shows a red "▼3".
        row.positionDelta?.takeIf { it != 0 }?.let { delta ->
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (delta > 0) "▲$delta" else "▼${-delta}",
                color = if (delta > 0) Color(0xFF00D26A) else Color(0xFFFF2D2D),
                fontSize = 9.sp,
            )
        }
        Spacer(Modifier.weight(1f))
        // P1 shows its best lap, or its last lap when the best is blank. Every other row shows its
        // gap text as given.
        Text(
            text = if (driver.position == 1) driver.bestLapTime.ifBlank { driver.lastLapTime } else driver.gapToLeader,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = fontSize,
            fontFamily = GridOneFonts.celebes,
            maxLines = 1,
        )
    }
}

/** Red divider above the drop zone: positions after [position] up to [eliminatedCount]. */
@Composable
internal fun EliminationRow(position: Int, eliminatedCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(Color(0xFFE10600)))
        // Position 15 with an eliminated count of 20 reads " P16-P20 ". When the count is not
        // above the position, only " P15 " is shown.
        Text(
            text = if (eliminatedCount > position) " P${position + 1}-P$eliminatedCount " else " P$position ",
            color = Color(0xFFE10600),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Box(Modifier.weight(1f).height(1.dp).background(Color(0xFFE10600)))
    }
}
