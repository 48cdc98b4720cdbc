/*
 * Shared pieces for the live timing cards: helpers that pick the language, format remaining time,
 * choose each driver's time column and turn session and track status codes into labels and
 * colours, along with composables for the status badge, the inline title, leaderboard rows and the
 * qualifying elimination strip. The three LeaderboardRow overloads only map their parameters onto
 * one private layout, so a change to the row's look belongs in LeaderboardRowContent.
 */
package com.daltavan.f1.feature.livetiming

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOnePreferences

/** Fixed height of the live timing cards (floating banner). */
internal val LiveTimingCardHeight: Dp = 148.dp

/** Purple of the fastest time, used for the practice leader. */
internal val PracticeLeaderPurple: Color = Color(0xFFA54DFF)

/**
 * True when the saved app language starts with zh, e.g. zh or zh-TW.
 */
internal fun isChinese(context: Context): Boolean =
    GridOnePreferences.appLanguage(context).startsWith("zh")

/**
 * Both forms compile to a static method taking a Context; the JvmName keeps their JVM signatures
 * apart.
 */
@JvmName("isChineseContext")
internal fun Context.isChinese(): Boolean = isChinese(this)

/** Seconds as M:SS or H:MM:SS; null shows "--:--". */
internal fun formatRemainingSeconds(seconds: Int?): String {
    if (seconds == null) return "--:--"
    // Negative input clamps to zero. E.g. 3725 is 1 h, 2 min, 5 s, shown as 1:02:05; 125 gives
    // 02:05, with minutes padded to two digits; -4 gives 00:00.
    val safe = seconds.coerceAtLeast(0)
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    val secs = safe % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs) else "%02d:%02d".format(minutes, secs)
}

/** The leader shows its best (then last) lap; everyone else the gap to the car ahead. */
internal fun lapTimeValue(driver: LiveTimingDriver): String =
    if (driver.position == 1) {
        // ifBlank also treats whitespace as empty, so the leader falls back from best lap to last
        // lap, then to --.
        driver.bestLapTime.ifBlank { driver.lastLapTime.ifBlank { "--" } }
    } else {
        // Any other position, including 0, shows the gap.
        driver.gapToAhead.ifBlank { "--" }
    }

/**
 * Same JvmName reason as Context.isChinese.
 */
@JvmName("lapTimeValueOf")
internal fun LiveTimingDriver.lapTimeValue(): String = lapTimeValue(this)

/**
 * Passes no session type, the app language, and the raw name as the fallback.
 */
internal fun localizeSessionName(context: Context, sessionName: String): String =
    F1EntityCatalog.sessionDisplayName(
        name = sessionName,
        type = null,
        localeKey = GridOnePreferences.appLanguage(context),
        fallback = sessionName,
    )

/** A finished session wins over the track status; unknown codes read as in progress. */
internal fun statusLabel(context: Context, data: LiveTimingData): String {
    val zh = isChinese(context)
    // Status is trimmed and lowercased, so Finalised or " finished " both match. Otherwise the
    // track code picks a string resource, and 1, null and any other code give a hard-coded
    // in-progress text chosen by isChinese.
    return when (data.sessionStatus.trim().lowercase()) {
        "finished", "finalised" -> context.getString(R.string.track3d_completed)
        else -> when (data.trackStatus) {
            "2" -> context.getString(R.string.track3d_yellow_flag)
            "4" -> context.getString(R.string.track3d_safety_car)
            "5" -> context.getString(R.string.track3d_red_flag)
            "6", "7" -> context.getString(R.string.track3d_virtual_safety_car)
            else -> if (zh) "正在进行" else "In Progress"
        }
    }
}

/**
 * Codes 4, 6 and 7 share one colour; 1 gets a colour though statusLabel gives it no label of its
 * own; anything else, including null, uses the caller's fallback.
 */
private fun trackStatusColor(trackStatus: String?, fallback: Color): Color = when (trackStatus) {
    "2" -> Color(0xFFFFD400)
    "4", "6", "7" -> Color(0xFFFF8C00)
    "5" -> Color(0xFFFF2D2D)
    "1" -> Color(0xFF00D26A)
    else -> fallback
}

@Composable
internal fun TrackStatusBadge(text: String, trackStatus: String?, fallback: Color) {
    // Bold black text on the status colour, kept to one line.
    Text(
        text = text,
        color = Color.Black,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .background(trackStatusColor(trackStatus, fallback), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
internal fun SessionInlineStatusTitle(statusText: String, sessionText: String, trackStatus: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A small dot in the status colour, white for an unknown code.
        Box(Modifier.size(6.dp).background(trackStatusColor(trackStatus, Color.White), CircleShape))
        Spacer(Modifier.width(4.dp))
        Text(text = statusText, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.width(4.dp))
        Text(text = sessionText, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * The time turns purple when isFastest, and everything else uses rowTextColor;
 * gridNumberRightPadding becomes the gap after the position, in dp.
 */
@Composable
internal fun LeaderboardRow(
    driver: LiveTimingDriver,
    lapTime: String,
    isFastest: Boolean,
    rowHeight: Int,
    gridNumberRightPadding: Int,
    rowTextColor: Color,
) = LeaderboardRowContent(
    driver, lapTime, if (isFastest) PracticeLeaderPurple else rowTextColor, rowTextColor, rowHeight, gridNumberRightPadding.dp,
)

/**
 * The leader's time takes leaderColor and all other text is white; secondarySize becomes the gap
 * after the position and rowPadding the side padding.
 */
@Composable
internal fun LeaderboardRow(
    driver: LiveTimingDriver,
    lapTime: String,
    primarySize: Int,
    secondarySize: Int,
    leaderColor: Color,
    rowPadding: Dp,
) = LeaderboardRowContent(
    driver, lapTime, if (driver.position == 1) leaderColor else Color.White, Color.White, primarySize, secondarySize.dp,
    rowPadding,
)

/**
 * All text, the time included, takes fillColor.
 */
@Composable
internal fun LeaderboardRow(
    driver: LiveTimingDriver,
    lapTime: String,
    cellHeight: Int,
    cellSpacer: Int,
    fillColor: Color,
) = LeaderboardRowContent(driver, lapTime, fillColor, fillColor, cellHeight, cellSpacer.dp)

/** Position, team colour bar, TLA and the lap time or gap, in one row of the given height. */
@Composable
private fun LeaderboardRowContent(
    driver: LiveTimingDriver,
    lapTime: String,
    timeColor: Color,
    textColor: Color,
    height: Int,
    numberSpacing: Dp,
    horizontalPadding: Dp = 0.dp,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(height.dp).padding(horizontal = horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A position of 0 or less shows -.
        Text(
            text = driver.position.takeIf { it > 0 }?.toString() ?: "-",
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneFonts.celebes,
            modifier = Modifier.width(18.dp),
        )
        Spacer(Modifier.width(numberSpacing))
        // A team bar 3 dp wide and 60% of the row height, e.g. 18 dp in a 30 dp row, coloured from
        // the driver's hex team colour.
        Box(Modifier.size(width = 3.dp, height = (height * 0.6f).dp).background(TeamPalette.colorFromHex(driver.teamColour)))
        Spacer(Modifier.width(6.dp))
        Text(text = driver.tla, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
        // The weighted spacer pushes the time to the end of the row.
        Spacer(Modifier.weight(1f))
        Text(text = lapTime, color = timeColor, fontSize = 12.sp, fontFamily = GridOneFonts.celebes, maxLines = 1)
    }
}

/** Width of the elimination strip: room for each TLA plus the label. */
internal fun eliminationZonePreferredWidth(tlas: List<String>, isChinese: Boolean): Dp =
    (if (isChinese) 64.dp else 76.dp) + 40.dp * tlas.size.coerceAtMost(3)

/** The drivers in the drop zone of qualifying part 1 or 2, on a red strip. */
@Composable
internal fun EliminationZoneStrip(affectedTlas: List<String>, sessionPart: Int?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.background(Color(0xCCE10600), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Part 2 reads P11-15; any other part, including null or 1, reads P16-20.
        Text(
            text = if (sessionPart == 2) "P11-15" else "P16-20",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // At most three TLAs are drawn, the same cap eliminationZonePreferredWidth allows for:
        // e.g. five TLAs in English give 76 + 3 × 40 = 196 dp.
        affectedTlas.take(3).forEach { tla ->
            Spacer(Modifier.width(8.dp))
            Text(text = tla, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}
