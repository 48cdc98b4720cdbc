/*
 * Builds the Schedule tab's visible pieces: the top bar with the mode toggle and profile button,
 * the featured-race hero with circuit artwork and countdown, rows for the remaining rounds, and
 * cards for finished races. liveTimingInitialContext and countdownContext choose the same session,
 * the one running at now or else the next. Each returns null when that session lacks the time it
 * needs, and callers then show nothing for it. ScheduleHero, ScheduleRaceRow and both past-race
 * cards read the backend locale key from the context and pass it to raceTitle and raceDates, so
 * names and date ranges are localized the same way in each view.
 */
package com.daltavan.f1.feature.schedule

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.feature.circuitartwork.BundledCircuitModels
import com.daltavan.f1.feature.circuitartwork.CartoonCircuitArtwork
import com.daltavan.f1.feature.circuitartwork.MetallicCircuitArtwork
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext
import com.daltavan.f1.feature.livetiming.toSanitizedTrackPoints3D
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneDateFormatter
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.RaceTrackPresentation
import com.daltavan.f1.util.TrackArtworkDisplay
import com.daltavan.f1.util.TrackOutlineLoadState
import com.daltavan.f1.util.resolvedTrackArtworkDisplay
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant

@Composable
internal fun ScheduleTopBar(
    mode: ScheduleDisplayMode,
    fading: Boolean,
    hazeState: HazeState,
    onSelectMode: (ScheduleDisplayMode) -> Unit,
    onProfileClick: () -> Unit,
) {
    // The bar is the status-bar inset plus 44 dp tall. The toggle row is bottom-aligned, so it
    // sits just under the status bar, while the glass behind it also covers the inset.
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(Modifier.fillMaxWidth().height(safeTop + 44.dp)) {
        // Drawn first, so it sits behind the toggle and the avatar. fading switches the glass on
        // or off.
        FadingTopGlass(fading, hazeState, Modifier.matchParentSize())
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .height(44.dp)
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.1f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One pill per ScheduleDisplayMode entry, in declaration order. The selected pill is
            // inverted to black text on a white background.
            ScheduleDisplayMode.entries.forEach { entry ->
                val selected = entry == mode
                // Any entry other than Upcoming gets the finished label.
                val label = stringResource(
                    if (entry == ScheduleDisplayMode.Upcoming) R.string.schedule_mode_upcoming else R.string.schedule_mode_finished,
                )
                Text(
                    text = label,
                    color = if (selected) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = GridOneTypography.familyFor(label),
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) Color.White else Color.Transparent)
                        .clickable { onSelectMode(entry) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
        }
        // Bottom-end with the same 6 dp bottom padding as the toggle row, so the avatar lines up
        // with the pills under the status bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 6.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
                .clickable(onClick = onProfileClick),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.pc_avatar),
                contentDescription = stringResource(R.string.personal_center_title),
                modifier = Modifier.size(32.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The live-timing context for the session in progress, else the next one; null when the race has
 * no session with a start time still ahead or running.
 */
internal fun liveTimingInitialContext(race: RaceSummary, now: Instant): LiveTimingInitialContext? {
    // An active session wins, else the next one; with neither there is no context.
    val session = race.activeSession(now) ?: race.nextSession(now) ?: return null
    // A session without a start time also gives null, because startEpoch cannot be left empty.
    val start = session.start ?: return null
    // Missing session name and type become empty strings. endEpoch stays null when the session has
    // no resolved end.
    return LiveTimingInitialContext(
        raceName = race.raceName,
        circuitId = race.circuitId,
        circuitName = race.circuitName,
        countryName = race.countryName,
        sessionName = session.sessionName.orEmpty(),
        sessionType = session.sessionType.orEmpty(),
        startEpoch = start.epochSecond,
        endEpoch = session.resolvedEnd?.epochSecond,
        latitude = race.latitude,
        longitude = race.longitude,
        meetingId = race.meetingId,
        round = race.round,
    )
}

/** Counts down to the end of the session in progress, else to the start of the next one. */
internal fun countdownContext(race: RaceSummary, now: Instant): CountdownContext? {
    // active is kept apart from session because it decides both the target instant and isEnding.
    val active = race.activeSession(now)
    val session = active ?: race.nextSession(now) ?: return null
    // While a session runs, the countdown aims at its resolved end; otherwise it aims at the next
    // session's start. Either value missing gives null rather than a countdown to nothing.
    val target = (if (active != null) session.resolvedEnd else session.start) ?: return null
    // Clamped to zero, so a target already passed shows 00 00 00 instead of negative parts.
    val remaining = Duration.between(now, target).coerceAtLeast(Duration.ZERO)
    // Days are the whole total, while hours and minutes are the remainders within the day and the
    // hour, and seconds are dropped. For example, 1 day 3 h 5 m 40 s gives 01, 03, 05. padStart
    // only widens, so 123 days stays 123.
    return CountdownContext(
        session = session,
        isEnding = active != null,
        units = listOf(
            CountdownUnit(remaining.toDays().toString().padStart(2, '0'), R.string.schedule_countdown_days),
            CountdownUnit(remaining.toHoursPart().toString().padStart(2, '0'), R.string.schedule_countdown_hours),
            CountdownUnit(remaining.toMinutesPart().toString().padStart(2, '0'), R.string.schedule_countdown_minutes),
        ),
    )
}

internal fun raceTitle(race: RaceSummary, localeKey: String): String =
    F1EntityCatalog.grandPrixDisplayName(race.raceName, race.circuitId, race.circuitName, localeKey, race.raceName)

/**
 * The range starts at the weekend start when known, else at the race's own start. The end may be
 * null and is passed through as it is.
 */
private fun raceDates(race: RaceSummary, localeKey: String): String =
    GridOneDateFormatter.scheduleDateRange(race.weekendDateRangeStart ?: race.start, race.weekendDateRangeEnd, localeKey)

/** The featured race: round, name, dates, the circuit and the countdown. */
@Composable
internal fun ScheduleHero(
    featuredRace: RaceSummary?,
    now: Instant,
    trackPresentation: RaceTrackPresentation,
    featuredTrackOutline: TrackOutlineRow?,
    featuredTrackLoadState: TrackOutlineLoadState,
    onRaceClick: (RaceSummary) -> Unit,
) {
    val context = LocalContext.current
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    // The top padding adds 60 dp to the status-bar inset, so the hero clears the 44 dp top bar
    // drawn over it.
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = safeTop + 60.dp, bottom = 12.dp),
    ) {
        // With no featured race only the empty message shows. return@Column leaves the Column's
        // content lambda early and skips everything below.
        if (featuredRace == null) {
            Text(stringResource(R.string.schedule_empty), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            return@Column
        }
        val title = raceTitle(featuredRace, localeKey)
        // Only theme.mid is used further on, as the tint for the track artwork.
        val theme = CircuitHeroTheme.resolve(featuredRace.circuitId, featuredRace.circuitName, featuredRace.raceName, featuredRace.countryName)
        // The whole upper block, artwork included, opens the race when tapped. The countdown below
        // sits outside this clickable.
        Column(Modifier.fillMaxWidth().clickable { onRaceClick(featuredRace) }) {
            Text(
                text = stringResource(R.string.schedule_round_format, featuredRace.round),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.grandPrixTitleFamily(title),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The flag is dropped when no resource is found for the country.
                DesignAssets.countryFlagResourceId(context, featuredRace.countryName, featuredRace.countryCode)?.let {
                    Image(painterResource(it), contentDescription = null, modifier = Modifier.size(width = 20.dp, height = 14.dp))
                }
                Text(
                    text = featuredRace.circuitName + " · " + raceDates(featuredRace, localeKey),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                )
            }
            ScheduleTrackArtwork(
                race = featuredRace,
                trackPresentation = trackPresentation,
                outline = featuredTrackOutline,
                loadState = featuredTrackLoadState,
                color = theme.mid,
            )
        }
        // Neither the countdown header nor its digits appear when countdownContext returns null,
        // as when no session is running or ahead.
        countdownContext(featuredRace, now)?.let { countdown ->
            val sessionName = F1EntityCatalog.sessionDisplayName(
                countdown.session.sessionName,
                countdown.session.sessionType,
                localeKey,
                countdown.session.sessionName.orEmpty(),
            )
            // The header picks ends-in or starts-in from the same isEnding flag that chose the
            // countdown target.
            Text(
                text = stringResource(
                    if (countdown.isEnding) R.string.schedule_countdown_ends_in else R.string.schedule_countdown_starts_in,
                    sessionName,
                ),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 6.dp)) {
                // Three columns in the fixed order days, hours, minutes, each a number over its
                // label.
                countdown.units.forEach { unit ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(unit.value, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(unit.labelRes), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** The circuit as the chosen presentation asks: the metallic outline, the bundled model, the static map, or blank while loading. */
@Composable
private fun ScheduleTrackArtwork(
    race: RaceSummary,
    trackPresentation: RaceTrackPresentation,
    outline: TrackOutlineRow?,
    loadState: TrackOutlineLoadState,
    color: Color,
) {
    val context = LocalContext.current
    // Whether a bundled model token was found is passed on below, so the display choice can take
    // it into account.
    val modelToken = BundledCircuitModels.resolve(race.circuitId, race.circuitName)
    // The outline counts as usable only when it is present and reports renderable points; a null
    // outline reads as false.
    val display = resolvedTrackArtworkDisplay(trackPresentation, outline?.hasRenderablePoints == true, loadState, modelToken != null)
    val modifier = Modifier.fillMaxWidth().height(180.dp).padding(vertical = 12.dp)
    // imageRes may be null. The 3D and bundled views receive it as is, while the static map draws
    // nothing without it.
    val imageRes = DesignAssets.trackResourceId(context, race.circuitId, race.circuitName, race.raceName, race.countryName)
    when (display) {
        // ThreeD with a null outline renders nothing, so not even the 180 dp slot is kept.
        TrackArtworkDisplay.ThreeD -> if (outline != null) {
            // Keyed on outline, so the sanitized point list is rebuilt only when a different
            // outline arrives, not on every recomposition.
            val points = remember(outline) { outline.renderableOutline.toSanitizedTrackPoints3D() }
            MetallicCircuitArtwork(points, race.circuitId, outline.rotation, color, 0.8f, imageRes, modifier)
        }
        // The !! relies on BundledModel being chosen only when modelToken was found; otherwise
        // this line throws.
        TrackArtworkDisplay.BundledModel -> CartoonCircuitArtwork(modelToken!!, imageRes, modifier)
        TrackArtworkDisplay.StaticMap -> imageRes?.let {
            Image(painterResource(it), contentDescription = race.circuitName, modifier = modifier, contentScale = ContentScale.Fit)
        }
        // Blank keeps the same 180 dp slot, so the hero does not change height when the artwork
        // arrives.
        TrackArtworkDisplay.Blank -> Spacer(modifier)
    }
}

@Composable
internal fun UpcomingRacesHeader() {
    Text(
        text = stringResource(R.string.schedule_upcoming_races),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
    )
}

/** One remaining round; a connector runs down to the next row when there is one. */
@Composable
internal fun ScheduleRaceRow(race: RaceSummary, hasNext: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val title = raceTitle(race, localeKey)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(36.dp)) {
            // The round is shown with at least two digits, so 7 reads as 07.
            Text(race.round.toString().padStart(2, '0'), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The connector is a fixed 44 dp under the number. It is not measured against the
            // height of the row's text.
            if (hasNext) Box(Modifier.padding(top = 4.dp).width(1.dp).height(44.dp).background(Color.White.copy(alpha = 0.2f)))
        }
        // Takes the width left between the round column and the flag, so long titles squeeze here
        // rather than push the flag off.
        Column(Modifier.weight(1f).padding(start = 8.dp, bottom = 16.dp)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = GridOneTypography.familyFor(title))
            Text(raceDates(race, localeKey), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        DesignAssets.countryFlagResourceId(context, race.countryName, race.countryCode)?.let {
            Image(painterResource(it), contentDescription = race.countryName, modifier = Modifier.size(width = 24.dp, height = 16.dp))
        }
    }
}

/**
 * Always three slots, P1 to P3. A position missing from podiumPreview gives a slot with a null
 * driver, and if two entries share a position the first one wins.
 */
private fun podiumSlots(race: RaceSummary): List<PastPodiumSlot> =
    (1..3).map { position -> PastPodiumSlot(position, race.podiumPreview.firstOrNull { it.position == position }) }

@Composable
private fun PodiumSlotText(slot: PastPodiumSlot, fontSize: Int) {
    // The label prefers the driver code, then the full name, then a dash for an empty slot, so a
    // missing P2 reads P2 -.
    val driver = slot.driver
    Text(
        text = "P${slot.position} " + (driver?.driverCode ?: driver?.driverName ?: "-"),
        color = Color.White,
        fontSize = fontSize.sp,
        fontWeight = if (slot.position == 1) FontWeight.Bold else FontWeight.Normal,
    )
}

/** The latest finished race with its top three. */
@Composable
internal fun PastRaceHeroCard(race: RaceSummary, showTrailingConnector: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val title = raceTitle(race, localeKey)
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.schedule_round_format, race.round), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneTypography.grandPrixTitleFamily(title))
            Text(raceDates(race, localeKey), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // All three podium places sit in one row, with the winner in bold.
                podiumSlots(race).forEach { PodiumSlotText(it, 14) }
            }
        }
        // A short 16 dp line under the card, 18 dp in from its left edge.
        if (showTrailingConnector) {
            Box(Modifier.padding(start = 18.dp).width(1.dp).height(16.dp).background(Color.White.copy(alpha = 0.2f)))
        }
    }
}

/** An older finished race: name, dates and winner. */
@Composable
internal fun PastRaceCompactCard(race: RaceSummary, horizontalGuideEnabled: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val title = raceTitle(race, localeKey)
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(race.round.toString().padStart(2, '0'), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.width(32.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = GridOneTypography.familyFor(title))
                Text(raceDates(race, localeKey), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // first() is the P1 slot and cannot be missing, because podiumSlots always returns
            // three entries. Its driver may still be null and then shows a dash.
            PodiumSlotText(podiumSlots(race).first(), 13)
        }
        // A 1 dp divider under the row, drawn only when the caller enables it.
        if (horizontalGuideEnabled) {
            Box(Modifier.padding(top = 10.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.1f)))
        }
    }
}

/** Shown while the device year is before 2027: the next season is on its way. */
@Composable
internal fun Season2027Preview() {
    // The border is drawn after the clip with the same 20 dp corners, so the outline matches the
    // clipped shape. The inner 16 dp padding comes after the border, so the text sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.schedule_season_2027_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.schedule_season_2027_subtitle), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}
