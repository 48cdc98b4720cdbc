/*
 * Renders one race weekend as a lazy list fed by RaceDetailViewModel's uiState. Sessions are split
 * into open and finished against a clock that ticks every 30 seconds. Reminders are toggled from a
 * bottom sheet: each toggle first ensures calendar read and write permission, then inserts or
 * deletes an event through RaceCalendarReminderScheduler and records or drops it in
 * RaceReminderStore. That store's reminders flow drives both the bell item and the sheet. Loading
 * and error views stand in until a detail exists, and a floating back button stays on top in every
 * state.
 */
package com.daltavan.f1.feature.racedetail

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.R
import com.daltavan.f1.calendar.RaceCalendarReminderScheduler
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.notification.RaceReminderPayload
import com.daltavan.f1.notification.RaceReminderStore
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Race weekend: hero with the track, weather, the sessions with local times and a reminder bell,
 * the finished sessions, the podium and the starting grid.
 */
@Composable
fun RaceDetailScreen(
    meetingId: Int,
    sessionId: Int,
    raceName: String,
    onBack: () -> Unit,
    onSessionResults: (SessionSummary, RaceDetailSummary) -> Unit,
    onStartingGrid: (SessionSummary, RaceDetailSummary) -> Unit,
) {
    val context = LocalContext.current
    // The key includes meetingId, so each meeting gets its own ViewModel instance, built by a
    // factory that receives that id.
    val viewModel: RaceDetailViewModel = viewModel(key = "race_detail_$meetingId", factory = RaceDetailViewModel.factory(meetingId))
    val state by viewModel.uiState.collectAsState()
    // Time reference for open/finished decisions, refreshed every 30 s. A session can stay in the
    // open list up to 30 s after isFinished would first return true. The loop ends when the screen
    // leaves composition and its effect is cancelled.
    val now = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000L)
            now.value = Instant.now()
        }
    }
    val scope = rememberCoroutineScope()
    // Both are built once from the application context, so neither holds the Activity.
    val reminderStore = remember { RaceReminderStore(context.applicationContext) }
    val scheduler = remember { RaceCalendarReminderScheduler(context.applicationContext) }
    // Starts as an empty list until the store's flow emits, so the bell and sheet first show no
    // reminders.
    val reminders by reminderStore.reminders.collectAsState(initial = emptyList())
    var showReminderSheet by remember { mutableStateOf(false) }
    var pendingReminder by remember { mutableStateOf<RaceReminderPayload?>(null) }
    // True only when the backend locale key is exactly "zh"; it is passed on to the reminder
    // sheet.
    val isZh = GridOneLocale.currentBackendLocaleKey(context) == "zh"

    // Adds the reminder to the calendar and the store, or removes both when it is already set.
    val toggleReminder: (RaceReminderPayload) -> Unit = { payload ->
        scope.launch {
            // Whether the reminder is set is checked against the collected reminders at launch
            // time, matched by subscriptionId.
            if (reminders.any { it.subscriptionId == payload.subscriptionId }) {
                // The calendar event is deleted only when the store knows its id; the store entry
                // is removed either way.
                reminderStore.eventIdOf(payload.subscriptionId)?.let { scheduler.delete(it) }
                reminderStore.remove(payload.subscriptionId)
            } else {
                // A null event id means the calendar insert returned nothing. The reminder is then
                // not stored and a short toast is shown instead.
                val eventId = scheduler.insert(payload)
                if (eventId != null) {
                    reminderStore.upsert(payload, eventId)
                } else {
                    Toast.makeText(context, context.getString(R.string.race_detail_reminder_unavailable), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // pendingReminder carries the tapped payload across the permission dialog. It is cleared
    // before the result is checked, and the toggle runs only when every requested permission came
    // back granted; a denial drops the tap.
    val calendarPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val payload = pendingReminder
            pendingReminder = null
            if (payload != null && grants.values.all { it }) toggleReminder(payload)
        }
    // Both calendar permissions must be held. If either is missing, both are requested together.
    val onToggleReminder: (RaceReminderPayload) -> Unit = { payload ->
        val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            toggleReminder(payload)
        } else {
            pendingReminder = payload
            calendarPermissionLauncher.launch(permissions)
        }
    }

    // Back closes the reminder sheet first, and only leaves the screen when no sheet is open.
    BackHandler {
        if (showReminderSheet) showReminderSheet = false else onBack()
    }

    val listState = rememberLazyListState()
    // Status bar height, used to place the floating back button just below it.
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val detail = state.detail
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (detail != null) {
            val heroTheme = CircuitHeroTheme.resolve(detail.race.circuitId, detail.race.circuitName, detail.race.raceName, detail.race.countryName)
            val sessions = detail.orderedSessions
            val currentNow = now.value
            // filterNot and filter use the same predicate and the same instant, so the two lists
            // never overlap and both keep orderedSessions' order.
            val openSessions = sessions.filterNot { it.isFinished(currentNow) }
            val finishedSessions = sessions.filter { it.isFinished(currentNow) }
            // Prefers the first session typed as Race, and otherwise the session in
            // detail.sessions whose id equals sessionId. It is null when neither exists, which
            // hides the starting grid and the retry button.
            val raceSession = sessions.firstOrNull { it.normalizedType == SessionType.Race }
                ?: detail.sessions.firstOrNull { it.id == sessionId }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                item { RaceDetailHeroItem(detail, raceName, state.trackOutline, state.trackOutlineLoadState) }
                state.weatherDetail?.let { weather ->
                    item { with(WeatherItem(weather, heroTheme)) { Content() } }
                }
                item { RaceReminderItem(reminders, { showReminderSheet = true }, detail, heroTheme) }
                // Built once per list composition and invoked as sessionRow(scope, index) for each
                // open session. It receives the now state itself rather than the snapshot.
                val sessionRow = RaceSessionItem(openSessions, state.resultSessionIds, state.weatherDetail, onSessionResults, detail, now)
                items(openSessions.size) { index -> sessionRow(this, index) }
                if (finishedSessions.isNotEmpty()) {
                    item {
                        with(RaceFinishedSessionsItem(finishedSessions, state.resultSessionIds, onSessionResults, detail)) { Content() }
                    }
                }
                // Always added, even when raceSession is null or the podium preview is empty.
                item { RacePodiumItem(state.podiumPreview, raceSession, onSessionResults, detail) }
                if (raceSession != null && state.startingGridResults.isNotEmpty()) {
                    item { with(StartingGridItem(onStartingGrid, raceSession, detail)) { Content() } }
                }
                // The results cards failed or are empty for a finished race: offer a fresh load.
                if (!state.isResultPreviewLoading && state.podiumPreview.isEmpty() && raceSession?.isFinished(currentNow) == true) {
                    item {
                        RetryButton(Modifier.padding(start = 16.dp, top = 24.dp)) { viewModel.retryResults() }
                    }
                }
            }
        } else if (state.isLoading) {
            // detail takes precedence, so the spinner and error only show while no detail exists.
            // With no detail, no loading and no error, only the back button is drawn.
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        } else if (state.errorMessage != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.errorMessage.orEmpty(), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                RetryButton(Modifier.padding(top = 12.dp)) { viewModel.refresh() }
            }
        }
        // Drawn after the content in the Box, so it sits over the hero and stays usable while
        // loading or on error. Its top offset is the status bar height plus 4 dp.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = safeTop + 4.dp)
                .size(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.community_back), tint = Color.White)
        }
        if (showReminderSheet && detail != null) {
            val heroTheme = CircuitHeroTheme.resolve(detail.race.circuitId, detail.race.circuitName, detail.race.raceName, detail.race.countryName)
            // Full-screen scrim; a tap anywhere outside the sheet closes it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable { showReminderSheet = false },
            )
            // The no-op clickable makes the whole sheet a touch target, so taps on its empty areas
            // do not fall through to the scrim and close it.
            LazyColumn(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(Color(0xFF16161A))
                    .clickable(enabled = true, onClick = {})
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                item {
                    Text(
                        stringResource(R.string.race_detail_reminder_title),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.height(40.dp),
                    )
                }
                // Every ordered session, open or finished, is listed, with the theme's mid colour
                // as accent and the isZh flag for language.
                sessionReminderItems(detail.orderedSessions, detail, reminders, onToggleReminder, heroTheme.mid, isZh)
            }
        }
    }
}

@Composable
private fun RetryButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip then background gives a white pill, and clickable sits before padding so the padded
    // area is tappable too.
    Text(
        text = stringResource(R.string.common_retry),
        color = Color.Black,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
    )
}
