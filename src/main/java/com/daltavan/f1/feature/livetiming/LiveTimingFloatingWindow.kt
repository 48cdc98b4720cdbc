/*
 * Renders the compact live timing card for a floating window from a StateFlow of
 * LiveTimingUiState. Without connected session data it shows one centred status line. With data it
 * resolves the track art, ranks the drivers and picks one of three card layouts from the session
 * kind and part. A local one-second ticker turns each remaining-time value from the feed into a
 * running countdown, which the cards read from shared state so the time keeps moving between feed
 * updates. Taps and drags are only passed on to the caller's callbacks; opening or moving anything
 * is left to them.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.design.DesignAssets
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * The floating live timing banner: the card for the current session (practice, qualifying drop
 * zone or leaderboard) while data flows, otherwise the connection status. Tap opens the app,
 * vertical drags move the window.
 */
@Composable
internal fun LiveTimingFloatingWindow(
    stateFlow: StateFlow<LiveTimingUiState>,
    onOpen: () -> Unit,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    val context = LocalContext.current
    val state by stateFlow.collectAsState()
    val data = (state as? LiveTimingUiState.Connected)?.state
    // Counts down locally between frames from the last remaining value the feed sent.
    val remaining = remember { mutableStateOf(0) }
    // Second holder fed the same seconds and read only by the practice card; the other two cards
    // read remaining.
    val practiceRemaining = remember { mutableStateOf<Int?>(null) }
    // Keyed on the raw remaining value, so each new value cancels the running loop and restarts it
    // from the fresh number. For example, a value parsed to 90 shows 90, 89, 88 and so on until
    // the feed changes it. When the value cannot be parsed, the effect exits and both holders keep
    // their last number.
    LaunchedEffect(data?.remaining) {
        var seconds = LiveTimingProgressCalculator.parseRemainingSeconds(data?.remaining) ?: return@LaunchedEffect
        while (true) {
            remaining.value = seconds
            practiceRemaining.value = seconds
            delay(1_000L)
            // Clamped so the countdown stops at 0 and keeps writing 0 rather than going negative.
            seconds = (seconds - 1).coerceAtLeast(0)
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(LiveTimingCardHeight)
            .background(Color(0xF0141418), RoundedCornerShape(20.dp))
            .pointerInput(Unit) {
                // Each move is consumed so the drag gesture owns it, and both the x and y deltas
                // go to onDrag.
                detectDragGestures(onDragEnd = onDragEnd) { change, amount ->
                    change.consume()
                    onDrag(amount.x, amount.y)
                }
            }
            .clickable(onClick = onOpen),
    ) {
        // With no connected data, only a status line is shown; states other than the three named
        // fall back to the ongoing label.
        if (data == null) {
            Text(
                text = when (state) {
                    is LiveTimingUiState.WaitingForSession -> (state as LiveTimingUiState.WaitingForSession).raceName
                    is LiveTimingUiState.SessionEnded -> if (isChinese(context)) "比赛结束" else "Finished"
                    is LiveTimingUiState.Error -> (state as LiveTimingUiState.Error).message
                    else -> context.getString(R.string.live_timing_ongoing_label)
                },
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center),
            )
            return@BoxWithConstraints
        }
        // When the feed's GP name is blank, the service's stored race name is used, or an empty
        // string if that is null.
        val trackRes = DesignAssets.trackResourceId(
            context = context,
            circuitId = LiveTimingService.sessionCircuitId,
            circuitName = LiveTimingService.sessionCircuitName,
            raceName = data.gpName.ifBlank { LiveTimingService.sessionRaceName.orEmpty() },
            countryName = LiveTimingService.sessionCountryName,
        )
        // Unranked entries (position 0 or below) are dropped and the rest sorted from P1, so
        // take(n) below yields the top n.
        val drivers = data.drivers.filter { it.position > 0 }.sortedBy { it.position }
        val title = localizeSessionName(context, data.sessionName)
        val kind = LiveTimingProgressCalculator.resolveSessionKind(data.sessionType, data.sessionName, data.sessionPart)
        // Qualifying and sprint qualifying use the drop-zone card only in parts 1 and 2. Part 3 or
        // any other part falls through to the leaderboard, as do sprint and race.
        when {
            kind == LivingSessionKind.Practice ->
                PracticeCardContent(trackRes, context, data, practiceRemaining, drivers.take(5))
            (kind == LivingSessionKind.Qualifying || kind == LivingSessionKind.SprintQualifying) &&
                (data.sessionPart == 1 || data.sessionPart == 2) ->
                QualifyingEliminationCardContent(
                    data, context, trackRes, title, remaining, drivers.take(4),
                ).run { Content() }
            else -> LeaderboardCardContent(
                data, trackRes, context, title, Color.White, remaining, drivers.take(5),
            ).run { LeaderboardCardContent() }
        }
    }
}
