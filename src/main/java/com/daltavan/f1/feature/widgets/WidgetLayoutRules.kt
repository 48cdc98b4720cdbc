package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneDateFormatter
import com.daltavan.f1.util.GridOneLocale
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Places the car image for the medium team widget. The box's long side is 59.9% of the container
 * width and the short side is carAspectRatio times that, and the two sides are handed to the model
 * crosswise, so the model's width is the short side. For a 100 x 50 dp container: long side 59.9,
 * short side 29.44, trimmedTop 15.23, marginStart 49.9 + 15.23 = 65.13 and marginTop 2.15 - 15.23
 * = -13.08.
 */
internal fun teamMediumHeroGeometry(
    containerWidthDp: Float,
    containerHeightDp: Float,
): TeamMediumHeroGeometry {
    val carAspectRatio = 0.49140894f
    val imageWidth = containerWidthDp * 0.599f
    val imageHeight = imageWidth * carAspectRatio
    // Half the difference between the long and short sides, which is how far the edges of such a
    // box move when it is turned a quarter turn about its centre; marginStart adds it and
    // marginTop subtracts it.
    val trimmedTop = (imageWidth - imageHeight) / 2f
    return TeamMediumHeroGeometry(
        imageWidthDp = imageHeight,
        imageHeightDp = imageWidth,
        marginStartDp = (containerWidthDp * 0.499f) + trimmedTop,
        marginTopDp = (containerHeightDp * 0.043f) - trimmedTop,
    )
}

/**
 * Variant of the medium hero placement that sizes the car from the space right of a 49.9% column
 * instead of from a fixed width fraction. For a 100 x 50 dp container: imageHeight 49.9,
 * imageWidth 100 - 1 - 49.9 = 49.1, divided by 0.93470794 gives 52.53, times the ratio 25.81,
 * trimmedTop 13.36, so marginStart is 63.26 and marginTop 2.15 - 13.36 = -11.21.
 */
internal fun teamMediumHeroMiuiGeometry(
    containerWidthDp: Float,
    containerHeightDp: Float,
): TeamMediumHeroGeometry {
    val carAspectRatio = 0.49140894f
    val imageHeight = containerWidthDp * 0.499f
    // The 1 dp is taken off before the division on the next line, so the scaled long side ends
    // about 1.07 dp shorter.
    val imageWidth = containerWidthDp - 1f - imageHeight
    val imageWidthForRotatedAsset = imageWidth / 0.93470794f
    val imageHeightForRotatedAsset = imageWidthForRotatedAsset * carAspectRatio
    val trimmedTop = (imageWidthForRotatedAsset - imageHeightForRotatedAsset) / 2f
    return TeamMediumHeroGeometry(
        imageWidthDp = imageHeightForRotatedAsset,
        imageHeightDp = imageWidthForRotatedAsset,
        marginStartDp = imageHeight + trimmedTop,
        marginTopDp = (containerHeightDp * 0.043f) - trimmedTop,
    )
}

/**
 * Preview placement sized from the container height rather than its width: the long side is 1.95
 * times the height, the box is centred on 82% of the width, and its top is lifted by 20% of the
 * height. For 100 x 50 dp: long side 97.5, short side 47.91, marginStart 82 - 23.96 = 58.04,
 * marginTop -10.
 */
internal fun teamMediumHeroGeometryPreview(
    containerWidthDp: Float,
    containerHeightDp: Float,
): TeamMediumHeroGeometry {
    val carAspectRatio = 0.49140894f
    val imageWidth = containerHeightDp * 1.95f
    val imageHeight = imageWidth * carAspectRatio
    return TeamMediumHeroGeometry(
        imageWidthDp = imageHeight,
        imageHeightDp = imageWidth,
        marginStartDp = (containerWidthDp * 0.82f) - (imageHeight / 2f),
        marginTopDp = -(containerHeightDp * 0.20f),
    )
}

/**
 * Small team hero: the long side is 1.4634147 times the container width, so the image is larger
 * than the container, and both margins come from the crosswise box. For 100 x 100 dp: long side
 * 146.34, short side 71.91, marginStart (146.34 - 71.91) / 2 = 37.21, marginTop (100 - 71.91) / 2
 * = 14.04.
 */
internal fun teamSmallHeroGeometry(
    containerWidthDp: Float,
    containerHeightDp: Float,
): TeamMediumHeroGeometry {
    val carAspectRatio = 0.49140894f
    val imageWidth = containerWidthDp * 1.4634147f
    val imageHeight = imageWidth * carAspectRatio
    return TeamMediumHeroGeometry(
        imageWidthDp = imageHeight,
        imageHeightDp = imageWidth,
        marginStartDp = (imageWidth - imageHeight) / 2f,
        marginTopDp = (containerHeightDp - imageHeight) / 2f,
    )
}

/**
 * The header shows the circuit name over the date text; the track drawable is passed through
 * unchanged.
 */
internal fun raceTrackSmallLayout(content: RaceWidgetContent): RaceTrackSmallWidgetLayout =
    RaceTrackSmallWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = content.circuitName,
            subtitle = content.dateText,
            flagImageRes = content.flagImageRes,
        ),
        trackImageRes = content.trackImageRes,
    )

/**
 * Unlike the track layout, the header title is the race name, the image is the hero track drawable
 * and themeColor is converted to a widget colour int here.
 */
internal fun raceHeroSmallLayout(content: RaceWidgetContent): RaceHeroSmallWidgetLayout =
    RaceHeroSmallWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = content.raceName,
            subtitle = content.dateText,
            flagImageRes = content.flagImageRes,
        ),
        trackImageRes = content.heroTrackImageRes,
        backgroundColor = content.themeColor.toWidgetColorInt(),
    )

/**
 * Builds the hero widget's names and countdown for the upcoming race. The countdown runs to the
 * end of the chosen session, or to its start plus two hours when it has no end, and days, hours
 * and minutes are all taken from one second count clamped at zero, so a target in the past reads
 * 00 00 00.
 */
internal fun resolveRaceHeroPresentation(
    context: Context,
    content: RaceWidgetContent?,
    now: Instant = Instant.now(),
): RaceHeroWidgetPresentation {
    // Without content the widget still gets a complete placeholder: a fixed track drawable, a
    // fixed opaque colour and sample countdown digits.
    if (content == null) {
        return RaceHeroWidgetPresentation(
            "MONACO",
            "MONACO GP",
            R.drawable.track_monaca,
            0xFFE10600,
            "14",
            "08",
            "30",
            "DAYS",
            "HRS",
            "MINS",
        )
    }

    // Names are resolved with the English table and upper-cased with Locale.US, so the casing does
    // not follow the device locale's rules.
    val gpName = ClassicScheduleRenderer.resolveGrandPrixName(
        raceName = content.raceName,
        circuitId = content.circuitId.orEmpty(),
        circuitName = content.circuitName,
        lang = "en",
    ).uppercase(Locale.US)
    // The circuit line is resolved only when a circuit name or id exists, and it is blanked when
    // it equals the grand-prix name ignoring case, so the same words are not shown on both lines.
    val circuitName = content.circuitName.takeIf { it.isNotBlank() || !content.circuitId.isNullOrBlank() }
        ?.let { ClassicScheduleRenderer.resolveCircuitDisplayName(content.circuitId.orEmpty(), it, "en").uppercase(Locale.US) }
        .orEmpty()
        .takeUnless { it.isBlank() || it.equals(gpName, ignoreCase = true) }
        .orEmpty()
    val gpDisplayName = gpName.ifBlank { "GRAND PRIX" }

    // Prefer the race session; otherwise fall back to the latest session of the weekend.
    val raceSession = content.sessions
        .firstOrNull { it.sessionType == SessionType.Race || it.sessionName?.contains("race", ignoreCase = true) == true }
        ?: content.sessions.maxByOrNull { it.start }
    // The target is the session end; a session without an end is given two hours, and content
    // without sessions falls back to raceStart plus two hours.
    val raceTarget = raceSession
        ?.let { session -> session.end ?: session.start.plus(Duration.ofHours(2)) }
        ?: content.raceStart.plus(Duration.ofHours(2))
    // Clamped at zero. Example: 93,930 seconds left gives 1 day, (93,930 % 86,400) / 3,600 = 2
    // hours and (93,930 % 3,600) / 60 = 5 minutes.
    val delta = maxOf(0L, Duration.between(now, raceTarget).seconds)
    val remainingDays = delta / 86_400
    val remainingHours = (delta % 86_400) / 3_600
    val remainingMinutes = (delta % 3_600) / 60

    // A resource id of 0 is treated as no image, so the hero drawable falls back to the track
    // drawable and then to the fixed default.
    val backgroundRes = content.heroTrackImageRes.takeIf { it != 0 }
        ?: content.trackImageRes.takeIf { it != 0 }
        ?: R.drawable.track_monaca
    // %02d pads to two digits but does not truncate, so 120 days shows as 120. themeColor is
    // passed as it is here, while the small layouts convert it with toWidgetColorInt.
    return RaceHeroWidgetPresentation(
        circuitName,
        gpDisplayName,
        backgroundRes,
        content.themeColor,
        "%02d".format(Locale.US, remainingDays),
        "%02d".format(Locale.US, remainingHours),
        "%02d".format(Locale.US, remainingMinutes),
        "DAYS",
        "HRS",
        "MINS",
    )
}

/**
 * Produces a live subtitle of the form NAME END IN. Null or blank input becomes PRACTICE 1, and a
 * trailing " END IN" in any case is stripped before the suffix is added again, so feeding the
 * result back in returns the same text: "Sprint end in" and "Sprint" both become "SPRINT END IN".
 */
internal fun formatCountdownLiveSessionTitle(rawSessionName: String?): String {
    val sessionTitle = rawSessionName
        ?.trim()
        ?.ifBlank { "PRACTICE 1" }
        ?: "PRACTICE 1"
    val normalizedTitle = if (sessionTitle.endsWith(" END IN", ignoreCase = true)) {
        // Seven characters is the length of " END IN" including its leading space; the trim drops
        // spaces left in front of it.
        sessionTitle.substring(0, sessionTitle.length - 7).trim()
    } else {
        sessionTitle
    }
    return "${normalizedTitle.uppercase(Locale.US)} END IN"
}

/**
 * Countdown for the medium race widget. While a session is live it counts to that session's end
 * and shows hours and minutes; otherwise it counts to the start of the earliest session that has
 * not ended, or to raceStart when there is none.
 */
internal fun raceCountdownMediumLayout(
    context: Context,
    content: RaceWidgetContent,
    now: Instant = Instant.now(),
): RaceCountdownMediumWidgetLayout {
    val activeSessionEnd = content.activeSessionEnd
    // The live flag alone is not enough: an active end time still ahead of now is also required,
    // so a flag left set after the session ended falls through to the next-session countdown.
    val isLive = content.isLive && activeSessionEnd != null && activeSessionEnd.isAfter(now)
    val liveLabel: String = context.getString(R.string.race_detail_live)
    // A session without an end is treated as lasting two hours. A session that has started but not
    // ended still passes the filter, so minByOrNull on start can choose it.
    val nextSession = content.sessions
        .filter { session ->
            val endAt = session.end ?: session.start.plus(Duration.ofHours(2))
            endAt.isAfter(now)
        }
        .minByOrNull { it.start }
    val targetAt = when {
        isLive -> activeSessionEnd ?: content.raceStart
        nextSession != null -> nextSession.start
        else -> content.raceStart
    }
    val components = countdownComponents(target = targetAt, now = now)
    // The live title comes from the active session name, then its type name, then "Practice 1";
    // the upcoming title likewise from the next session. Both go through the catalog's English
    // display names, and with no upcoming session the date text is used.
    val sessionTitle = when {
        isLive -> {
            val activeSessionName = content.activeSessionName
                ?: content.activeSessionType?.name
                ?: "Practice 1"
            F1EntityCatalog.sessionDisplayName(
                name = activeSessionName,
                type = content.activeSessionType?.name,
                localeKey = "en",
                fallback = activeSessionName,
            )
        }
        nextSession != null -> F1EntityCatalog.sessionDisplayName(
                name = nextSession.sessionName
                    ?: nextSession.sessionType?.name
                    ?: "Practice 1",
                type = nextSession.sessionType?.name,
                localeKey = "en",
                fallback = nextSession.sessionName ?: "Practice 1",
            )
        else -> content.dateText
    }
    // Only the live title gets the END IN suffix.
    val displayedSessionTitle = if (isLive) {
        formatCountdownLiveSessionTitle(sessionTitle)
    } else {
        sessionTitle
    }
    return RaceCountdownMediumWidgetLayout(
        subtitle = displayedSessionTitle,
        isLive = isLive,
        countdownTarget = targetAt,
        timerText = liveCountdownText(target = targetAt, now = now),
        metrics = if (isLive) {
            // Live metrics split whole minutes into hours and minutes with no day field, so hours
            // can pass 24: 150 minutes shows 02 and 30, 1,500 minutes shows 25 and 00.
            val remainingMinutes = Duration.between(now, targetAt)
                .coerceAtLeast(Duration.ZERO)
                .toMinutes()
            listOf(
                CountdownMetricWidgetLayout(
                    value = String.format(Locale.US, "%02d", remainingMinutes / 60),
                    label = "HRS",
                ),
                CountdownMetricWidgetLayout(
                    value = String.format(Locale.US, "%02d", remainingMinutes % 60),
                    label = "MINS",
                ),
            )
        } else {
            // Upcoming metrics are the two-digit days, hours and minutes from countdownComponents
            // for the same targetAt and now that timerText uses.
            listOf(
                CountdownMetricWidgetLayout(
                    value = components.days,
                    label = "DAYS",
                ),
                CountdownMetricWidgetLayout(
                    value = components.hours,
                    label = "HRS",
                ),
                CountdownMetricWidgetLayout(
                    value = components.minutes,
                    label = "MINS",
                ),
            )
        },
    )
}

/**
 * Reference width in dp of the large driver design; geometry scales are the actual width divided
 * by this.
 */
private const val DRIVER_CHART_LARGE_DESIGN_WIDTH_DP = 349f
/**
 * Design height of the top half of the large driver layouts; the vertical scale is half the widget
 * height divided by this.
 */
private const val DRIVER_CHART_LARGE_SECTION_DESIGN_HEIGHT_DP = 182.5f
/**
 * Aspect of the driver image: its width is derived from an available height as 390 / 496 of it.
 */
private const val DRIVER_IMAGE_ASPECT_HEIGHT = 496f
private const val DRIVER_IMAGE_ASPECT_WIDTH = 390f
/**
 * Row strides of the session lists in dp; a list offset divided by the stride gives the first
 * visible row.
 */
private const val RACE_LARGE_ROW_STRIDE_DP = 56f
private const val RACE_SESSION_MEDIUM_TRACK_ROW_STRIDE_DP = 36f
private const val RACE_SESSION_STACK_MEDIUM_ROW_STRIDE_DP = 40f
/**
 * Reference width for the medium widgets; raceCountdownMediumGeometry also divides by it, so both
 * designs share a 349 dp baseline.
 */
internal const val SEASON_PROGRESS_MEDIUM_DESIGN_WIDTH_DP = 349f
internal const val SEASON_PROGRESS_MEDIUM_PERCENT_TOP_DP = 76f
internal const val SEASON_PROGRESS_MEDIUM_ROUND_CENTER_Y_DP = 144f
internal const val SEASON_PROGRESS_MEDIUM_PREVIEW_PERCENT_TOP_DP = 46f
internal const val SEASON_PROGRESS_MEDIUM_PREVIEW_ROUND_CENTER_Y_DP = 112f

/**
 * Scales the medium countdown design to the real widget: every measure is a design value times
 * widthDp / 349, and only the hero width also depends on height. Example at 349 x 150 dp: scale 1,
 * padding 8, hero width min(142, 150 - 16) = 134. Values are passed by position, so their order
 * here is the only link between each number and its field.
 */
internal fun raceCountdownMediumGeometry(
    widthDp: Float,
    heightDp: Float,
): RaceCountdownMediumGeometry {
    val scale = widthDp / SEASON_PROGRESS_MEDIUM_DESIGN_WIDTH_DP
    val verticalPadding = 8f * scale
    // The upper bound keeps the hero inside the height less top and bottom padding, but the lower
    // bound of 32 x scale is applied last and wins: at 349 x 40 dp the bound is 24 and the result
    // is 32.
    val heroWidth = (142f * scale).coerceAtMost(heightDp - 2f * verticalPadding).coerceAtLeast(32f * scale)
    return RaceCountdownMediumGeometry(
        widthDp,
        heightDp,
        scale,
        heroWidth,
        16f * scale,
        verticalPadding,
        190f * scale,
        24f * scale,
        20f * scale,
        10f * scale,
        3f * scale,
        13f * scale,
        10f * scale,
        30f * scale,
        22f * scale,
        42f * scale,
        22f * scale,
        4f * scale,
        24f * scale,
        14f * scale,
        190f * scale,
        22f * scale,
        26f * scale,
    )
}

/**
 * Small countdown widget with the same live test, next-session choice, target and title rules as
 * raceCountdownMediumLayout; it adds a header with the upper-cased grand-prix name, the flag, the
 * live session text and the localized live label.
 */
internal fun raceCountdownSmallLayout(
    context: Context,
    content: RaceWidgetContent,
    now: Instant = Instant.now(),
): RaceCountdownSmallWidgetLayout {
    val activeSessionEnd = content.activeSessionEnd
    val isLive = content.isLive && activeSessionEnd != null && activeSessionEnd.isAfter(now)
    val nextSession = content.sessions
        .filter { session ->
            val endAt = session.end ?: session.start.plus(Duration.ofHours(2))
            endAt.isAfter(now)
        }
        .minByOrNull { it.start }
    val targetAt = when {
        isLive -> activeSessionEnd ?: content.raceStart
        nextSession != null -> nextSession.start
        else -> content.raceStart
    }
    val components = countdownComponents(target = targetAt, now = now)
    val liveLabel = context.getString(R.string.race_detail_live)
    val sessionTitle = when {
        isLive -> {
            val activeSessionName = content.activeSessionName
                ?: content.activeSessionType?.name
                ?: "Practice 1"
            F1EntityCatalog.sessionDisplayName(
                name = activeSessionName,
                type = content.activeSessionType?.name,
                localeKey = "en",
                fallback = activeSessionName,
            )
        }
        nextSession != null -> F1EntityCatalog.sessionDisplayName(
            name = nextSession.sessionName
                ?: nextSession.sessionType?.name
                ?: "Practice 1",
            type = nextSession.sessionType?.name,
            localeKey = "en",
            fallback = nextSession.sessionName ?: "Practice 1",
        )
        else -> content.dateText
    }
    val displayedSessionTitle = if (isLive) {
        formatCountdownLiveSessionTitle(sessionTitle)
    } else {
        sessionTitle
    }
    // The header subtitle and liveSession carry the same displayed title; liveSession is null when
    // nothing is live.
    return RaceCountdownSmallWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = ClassicScheduleRenderer.resolveGrandPrixName(
                raceName = content.raceName,
                circuitId = content.circuitId.orEmpty(),
                circuitName = content.circuitName,
                lang = "en",
            ).uppercase(Locale.US),
            subtitle = displayedSessionTitle,
            flagImageRes = content.flagImageRes,
        ),
        backgroundColor = content.themeColor.toWidgetColorInt(),
        isLive = isLive,
        liveSession = if (isLive) displayedSessionTitle else null,
        countdownTarget = targetAt,
        liveLabel = liveLabel,
        timerText = liveCountdownText(target = targetAt, now = now),
        metrics = if (isLive) {
            // Same hours-and-minutes split as the medium layout: 150 remaining minutes shows 02
            // and 30.
            val remainingMinutes = Duration.between(now, targetAt)
                .coerceAtLeast(Duration.ZERO)
                .toMinutes()
            listOf(
                CountdownMetricWidgetLayout(
                    value = String.format(Locale.US, "%02d", remainingMinutes / 60),
                    label = "HRS",
                ),
                CountdownMetricWidgetLayout(
                    value = String.format(Locale.US, "%02d", remainingMinutes % 60),
                    label = "MINS",
                ),
            )
        } else {
            listOf(
                CountdownMetricWidgetLayout(components.days, "DAYS"),
                CountdownMetricWidgetLayout(components.hours, "HRS"),
                CountdownMetricWidgetLayout(components.minutes, "MINS"),
            )
        },
    )
}

/**
 * Medium session list with a track image. Sessions are sorted by start, a highlighted row is
 * chosen, the list is offset so that row sits near the top, and up to five rows from the first
 * visible one become focusedRows while rows keeps the whole list.
 */
internal fun raceSessionMediumLayout(
    context: Context,
    content: RaceWidgetContent,
    now: Instant = Instant.now(),
): RaceSessionMediumWidgetLayout {
    val orderedSessions = content.sessions.sortedBy { it.start }
    // A session is live when now lies between its start and end, both inclusive; a session without
    // an end is given two hours.
    val liveIndex = orderedSessions.indexOfFirst { session ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        now >= session.start && now <= sessionEnd
    }.takeIf { it >= 0 }
    // First session whose end is still ahead. A live session also matches here, so this choice
    // matters only when nothing is live.
    val nextIndex = orderedSessions.indexOfFirst { session ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        sessionEnd.isAfter(now)
    }.takeIf { it >= 0 }
    // Highlight order: the live row, then the next unfinished row, then the last row; with no
    // sessions it is 0 although there is no row 0.
    val currentIndex = liveIndex ?: nextIndex ?: (orderedSessions.size - 1).coerceAtLeast(0)
    val rowHeightDp = RACE_SESSION_MEDIUM_TRACK_ROW_STRIDE_DP
    val isLive = liveIndex != null
    // Example, not live, 5 rows, highlight 4: 78 - 4 x 36 = -66, inside -96..24, minus 24 gives
    // -90, so firstVisibleIndex is 90 / 36 = 2.5 truncated to 2, and focusedRows are rows 2 to 4.
    val initialOffset = raceSessionMediumTrackListOffset(
        isLive = isLive,
        highlightedIndex = currentIndex,
    )
    val rows = orderedSessions.mapIndexed { index: Int, session: RaceWidgetSessionContent ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        val isLiveSession = liveIndex == index
        // The live row is not shown as completed; other rows are completed once their end, or
        // start plus two hours, is at or before now.
        val isPast = if (isLiveSession) {
            false
        } else {
            sessionEnd <= now
        }
        RaceSessionMediumRowWidgetLayout(
            title = session.sessionTitle(context),
            subtitle = when {
                isLiveSession -> context.getString(R.string.race_detail_live)
                else -> {
                    // Rows that are not live show the weekday, in the locale key from
                    // GridOneLocale, before the time range.
                    val timeRange = GridOneDateFormatter.timeRange(session.start, session.end)
                    val dayName = GridOneDateFormatter.weekday(
                        session.start,
                        GridOneLocale.currentBackendLocaleKey(context),
                    )
                    "$dayName $timeRange"
                }
            },
            weatherIcon = session.weatherCode?.takeUnless { isPast }?.weatherIconText(),
            isHighlighted = index == currentIndex,
            isCompleted = isPast,
            opacity = raceSessionMediumRowOpacity(
                index = index,
                highlightedIndex = currentIndex,
                isLive = isLive,
            ),
        )
    }
    val stackedRows = rows
    // Negating the offset and dividing by the stride turns the dp scroll into a row count; toInt
    // truncates toward zero and the clamp keeps the index inside the list, 0 for an empty one.
    val firstVisibleIndex = (-initialOffset / rowHeightDp).toInt()
        .coerceIn(0, (stackedRows.size - 1).coerceAtLeast(0))
    return RaceSessionMediumWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = content.raceName,
            subtitle = content.circuitName,
            flagImageRes = content.flagImageRes,
        ),
        backgroundColor = content.themeColor.toWidgetColorInt(),
        trackImageRes = content.trackImageRes,
        dateText = content.dateText,
        rows = stackedRows,
        focusedRows = stackedRows.drop(firstVisibleIndex).take(5),
        listOffsetDp = initialOffset,
    )
}

/**
 * Stacked variant of the session list. It shares the live test and row states with
 * raceSessionMediumLayout, but the next row is the first session not yet started, the first row
 * shows only its time range, the stride is 40 dp and four rows are focused.
 */
internal fun raceSessionStackMediumLayout(
    context: Context,
    content: RaceWidgetContent,
    now: Instant = Instant.now(),
): RaceSessionMediumWidgetLayout {
    val orderedSessions = content.sessions.sortedBy { it.start }
    val liveIndex = orderedSessions.indexOfFirst { session ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        now >= session.start && now <= sessionEnd
    }.takeIf { it >= 0 }
    // Uses start rather than end: a session that has begun and not ended is already caught by the
    // inclusive live test above.
    val nextIndex = orderedSessions.indexOfFirst { session ->
        session.start.isAfter(now)
    }.takeIf { it >= 0 }
    val currentIndex = liveIndex ?: nextIndex ?: (orderedSessions.size - 1).coerceAtLeast(0)
    val rowHeightDp = RACE_SESSION_STACK_MEDIUM_ROW_STRIDE_DP
    // Example with 6 rows and highlight 3: (3 - 1) clamped to 0..5 is 2, offset -80,
    // firstVisibleIndex 80 / 40 = 2, so rows 2 to 5 are focused and one row stays above the
    // highlight.
    val initialOffset = raceSessionStackMediumListOffset(
        highlightedIndex = currentIndex,
        rowCount = orderedSessions.size,
    )
    val rows = orderedSessions.mapIndexed { index: Int, session: RaceWidgetSessionContent ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        val isLiveSession = liveIndex == index
        val isPast = if (isLiveSession) {
            false
        } else {
            sessionEnd <= now
        }
        RaceSessionMediumRowWidgetLayout(
            title = session.sessionTitle(context),
            subtitle = when {
                isLiveSession -> context.getString(R.string.race_detail_live)
                // The first row omits the weekday and shows the time range alone.
                index == 0 -> GridOneDateFormatter.timeRange(session.start, session.end)
                else -> {
                    val timeRange = GridOneDateFormatter.timeRange(session.start, session.end)
                    val dayName = GridOneDateFormatter.weekday(
                        session.start,
                        GridOneLocale.currentBackendLocaleKey(context),
                    )
                    "$dayName $timeRange"
                }
            },
            weatherIcon = session.weatherCode?.takeUnless { isPast }?.weatherIconText(),
            isHighlighted = index == currentIndex,
            isCompleted = isPast,
            opacity = raceSessionStackMediumRowOpacity(
                index = index,
                highlightedIndex = currentIndex,
            ),
        )
    }
    // Number of rows handed to focusedRows.
    val visibleRowCount = 4
    val firstVisibleIndex = (-initialOffset / rowHeightDp).toInt()
        .coerceIn(0, (rows.size - 1).coerceAtLeast(0))
    return RaceSessionMediumWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = content.circuitName,
            subtitle = content.dateText,
            flagImageRes = content.flagImageRes,
        ),
        backgroundColor = content.themeColor.toWidgetColorInt(),
        trackImageRes = content.trackImageRes,
        dateText = content.dateText,
        rows = rows,
        focusedRows = rows.drop(firstVisibleIndex).take(visibleRowCount),
        listOffsetDp = initialOffset,
    )
}

/**
 * Large session list. Completed state comes from each row's place relative to the current row
 * rather than from its end time: rows before the live or next row are past, that row and the ones
 * after it are not. Stride is 56 dp and six rows are focused.
 */
internal fun raceLargeLayout(
    context: Context,
    content: RaceWidgetContent,
    now: Instant = Instant.now(),
): RaceLargeWidgetLayout {
    val orderedSessions = content.sessions.sortedBy { it.start }
    val liveIndex = orderedSessions.indexOfFirst { session ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        now >= session.start && now <= sessionEnd
    }.takeIf { it >= 0 }
    val nextIndex = orderedSessions.indexOfFirst { session ->
        val sessionEnd = session.end ?: session.start.plus(Duration.ofHours(2))
        sessionEnd.isAfter(now)
    }.takeIf { it >= 0 }
    val currentIndex = liveIndex ?: nextIndex ?: (orderedSessions.size - 1).coerceAtLeast(0)
    val rowHeightDp = RACE_LARGE_ROW_STRIDE_DP
    // Example with 8 rows and highlight 4: (4 - 1) is 3, offset 3 x -56 = -168 dp,
    // firstVisibleIndex 3, and rows 3 to 7 are focused.
    val initialOffset = raceLargeListOffset(
        highlightedIndex = currentIndex,
        rowCount = orderedSessions.size,
    )
    val rows = orderedSessions.mapIndexed { index: Int, session: RaceWidgetSessionContent ->
        val isLiveSession = liveIndex == index
        // The reference row is the live row when there is one, else the first unfinished row.
        val previousIndex = liveIndex ?: nextIndex
        // Without a live or upcoming session every row counts as past.
        val isPast = previousIndex == null || index < previousIndex
        val showsWeather = !isPast
        // When every session is past, currentIndex falls back to the last row but the && !isPast
        // condition keeps it from being highlighted; weather is also dropped for past rows.
        RaceSessionMediumRowWidgetLayout(
            title = session.sessionTitle(context),
            subtitle = when {
                isLiveSession -> context.getString(R.string.race_detail_live)
                index == 0 -> GridOneDateFormatter.timeRange(session.start, session.end)
                else -> {
                    val timeRange = GridOneDateFormatter.timeRange(session.start, session.end)
                    val dayName = GridOneDateFormatter.weekday(
                        session.start,
                        GridOneLocale.currentBackendLocaleKey(context),
                    )
                    "$dayName $timeRange"
                }
            },
            weatherIcon = session.weatherCode?.takeIf { showsWeather }?.weatherIconText(),
            isHighlighted = index == currentIndex && !isPast,
            isCompleted = isPast,
            opacity = raceLargeRowOpacity(
                index = index,
                highlightedIndex = currentIndex,
            ),
        )
    }
    // Six focused rows, two more than the stacked medium list.
    val visibleRowCount = 6
    val firstVisibleIndex = (-initialOffset / rowHeightDp).toInt()
        .coerceIn(0, (rows.size - 1).coerceAtLeast(0))

    // The large header uses the country name as its title, with circuit name and date as separate
    // fields.
    return RaceLargeWidgetLayout(
        countryTitle = content.countryName,
        circuitName = content.circuitName,
        dateText = content.dateText,
        flagImageRes = content.flagImageRes,
        trackImageRes = content.trackImageRes,
        rows = rows,
        focusedRows = rows.drop(firstVisibleIndex).take(visibleRowCount),
        listOffsetDp = initialOffset,
    )
}

/**
 * Medium stats card for one driver: position and points with their labels, driver and team names,
 * team logo, driver image and three stat capsules in the order wins, podiums, poles. The
 * background is a fixed opaque colour and the accent comes from the team hex.
 */
internal fun favoriteDriverStatsMediumLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverStatsMediumWidgetLayout {
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val driverCode = standing.driverCode.ifBlank { "?" }
    // Positions are zero-padded to two digits: 7 becomes 07, while 12 and 105 are unchanged.
    val position = standing.position.toString().padStart(2, '0')
    // Label lookups are wrapped in runCatching, so a failed lookup or a blank string falls back to
    // the English abbreviation.
    val positionLabel = runCatching { context.getString(R.string.widgets_position) }
        .getOrNull()
        ?.ifBlank { "POS" }
        ?: "POS"
    val points = standing.points.standingsPointsText()
    val pointsLabel = runCatching { context.getString(R.string.widgets_points) }
        .getOrNull()
        ?.ifBlank { "PTS" }
        ?: "PTS"
    val teamLogoRes = DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName)
    val driverImageRes = DesignAssets.driverDetailResourceId(context, standing.driverId, standing.driverName)
    val stats = listOf(
        DriverStatsCapsuleWidgetLayout(R.drawable.driver_wins, standing.wins.toString()),
        DriverStatsCapsuleWidgetLayout(R.drawable.driver_stat_podiums, standing.podiums.toString()),
        DriverStatsCapsuleWidgetLayout(R.drawable.driver_stat_poles, standing.polePositions.toString()),
    )
    return FavoriteDriverStatsMediumWidgetLayout(
        0xFF0D0D0D.toInt(),
        accentColor,
        driverCode,
        position,
        positionLabel,
        points,
        pointsLabel,
        standing.driverName,
        standing.teamName,
        teamLogoRes,
        driverImageRes,
        stats,
    )
}

/**
 * Per-round chart for one driver plus totals and the embedded small card. Rounds 1 to roundCount
 * each get a bar; a round with no source is Pending with an empty bar, and a source whose round
 * lies above roundCount is not shown.
 */
internal fun favoriteDriverMediumLayout(
    context: Context,
    standing: DriverStanding,
    roundSources: List<TeamMediumRoundSource> = emptyList(),
    totalRounds: Int = 23,
): FavoriteDriverMediumWidgetLayout {
    val orderedSources = roundSources.sortedBy { it.round }
    // A non-positive totalRounds is read as unknown: the count becomes the highest sourced round,
    // but not fewer than 23.
    val roundCount = if (totalRounds <= 0) {
        maxOf(orderedSources.maxOfOrNull { it.round } ?: 0, 23)
    } else {
        totalRounds
    }
    // Bars are scaled against the best round with 25 as a floor, so in a season whose best round
    // is 18 points, 18 still draws at 0.72 of full height.
    val maxPoints = maxOf(orderedSources.mapNotNull { it.totalPoints }.maxOrNull() ?: 0.0, 25.0)
    // If two sources share a round, associateBy keeps the later one in the sorted list, and
    // sortedBy is stable, so that is the later one in input order.
    val sourcesByRound = orderedSources.associateBy { it.round }
    val driverName = standing.driverName
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val teamLogoRes = DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName)
    val points = standing.points.standingsPointsText()
    val rounds = (1..roundCount).map { round ->
        val source = sourcesByRound[round]
        if (source == null) {
            TeamMediumRoundWidgetLayout(
                "favorite-driver-medium-$round",
                round.toString().padStart(2, '0'),
                TeamMediumRoundStatus.Pending,
                0f,
            )
        } else {
            // Status precedence: a DNF wins even when points were scored, then any positive
            // points, then a points status other than final or partial reads as Pending, and only
            // final or partial with zero points is NoPoints. Null or negative points count as
            // zero.
            val pointsStatus = source.pointsStatus.trim().lowercase(Locale.ROOT)
            val roundPoints = (source.totalPoints ?: 0.0).coerceAtLeast(0.0)
            val status = when {
                source.didNotFinish -> TeamMediumRoundStatus.DidNotFinish
                roundPoints > 0.0 -> TeamMediumRoundStatus.Scored
                pointsStatus != "final" && pointsStatus != "partial" -> TeamMediumRoundStatus.Pending
                else -> TeamMediumRoundStatus.NoPoints
            }
            // Scored bars are at least 0.14 of full height: 2 points against a 25 maximum would be
            // 0.08 and is raised to 0.14.
            val fill = if (status == TeamMediumRoundStatus.Scored) {
                (roundPoints / maxPoints).toFloat().coerceIn(0.14f, 1f)
            } else {
                0f
            }
            TeamMediumRoundWidgetLayout(
                source.id,
                round.toString().padStart(2, '0'),
                status,
                fill,
            )
        }
    }
    // The small card is built from the same standing and embedded, so its position and points
    // agree with this layout.
    val smallLayout = favoriteDriverSmallLayout(context, standing)
    return FavoriteDriverMediumWidgetLayout(
        driverName,
        accentColor,
        teamLogoRes,
        points,
        "PTS",
        rounds,
        smallLayout,
        standing.wins.toString(),
        "WINS",
        standing.podiums.toString(),
        "PODIUMS",
        standing.polePositions.toString(),
        "POLES",
    )
}

/**
 * Compact driver card. A blank driver code is replaced by the first three letters of the name,
 * upper-cased, so "Alex Example" gives "ALE"; the team name is the catalog's widget name in upper
 * case, and the image uses the 03 detail variant.
 */
internal fun favoriteDriverSmallLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverSmallWidgetLayout {
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val position = standing.position.toString().padStart(2, '0')
    val points = standing.points.standingsPointsText()
    val driverCode = standing.driverCode.ifBlank { standing.driverName.take(3).uppercase(Locale.ROOT) }
    val teamName = F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName).uppercase(Locale.US)
    val driverImageRes = DesignAssets.driverDetailResourceId03(context, standing.driverId, standing.driverName)
    return FavoriteDriverSmallWidgetLayout(
        accentColor,
        position,
        "POS",
        points,
        "PTS",
        standing.driverName,
        driverCode,
        teamName,
        driverImageRes,
    )
}

/**
 * Hero card: the large name is the second part from driverDisplayNameParts, or the first part when
 * the second is blank, upper-cased with Locale.US; the background is a fixed drawable.
 */
internal fun favoriteDriverHeroSmallLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverHeroSmallWidgetLayout {
    val (firstName, remainingName) = F1EntityCatalog.driverDisplayNameParts(
        standing.driverCode,
        standing.driverName,
        null,
        standing.driverName,
        "en",
    )
    val displayName = remainingName.ifBlank { firstName }.uppercase(Locale.US)
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val position = standing.position.toString().padStart(2, '0')
    val driverCode = standing.driverCode.ifBlank { "?" }.uppercase(Locale.US)
    val teamName = F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName).uppercase(Locale.US)
    val driverImageRes = DesignAssets.driverDetailResourceId(context, standing.driverId, standing.driverName)
    val backgroundRes: Int? = R.drawable.driver_bg_1
    return FavoriteDriverHeroSmallWidgetLayout(
        accentColor,
        position,
        "POS",
        standing.driverName,
        displayName,
        driverCode,
        teamName,
        driverImageRes,
        backgroundRes,
    )
}

/**
 * Snapshot card built in constructor order: accent, padded position, labels, points, wins,
 * podiums, poles, then head and number drawables looked up by id, name and code.
 */
internal fun favoriteDriverSnapshotSmallLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverSnapshotSmallWidgetLayout =
    FavoriteDriverSnapshotSmallWidgetLayout(
        standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt(),
        standing.position.toString().padStart(2, '0'),
        "POS",
        standing.points.standingsPointsText(),
        "PTS",
        standing.wins.toString(),
        standing.podiums.toString(),
        standing.polePositions.toString(),
        DesignAssets.driverHeadResourceId(context, standing.driverId, standing.driverName, standing.driverCode),
        DesignAssets.driverNumberResourceId(context, standing.driverId, standing.driverName, standing.driverCode),
    )

private fun containsCJKText(text: String): Boolean =
    text.any { char ->
        char in '\u4e00' until '\ua000' ||
            char in '\u3400' until '\u4dc0' ||
            char in '\u3040' until '\u3100'
    }

/**
 * Medium snapshot card. A null standing yields a placeholder filled with dashes and accent -1,
 * which as an ARGB int is opaque white; otherwise names, codes and drawables come from the catalog
 * and DesignAssets.
 */
internal fun favoriteDriverSnapshotMediumLayout(
    context: Context,
    standing: DriverStanding?,
): FavoriteDriverSnapshotMediumWidgetLayout {
    if (standing == null) {
        return FavoriteDriverSnapshotMediumWidgetLayout(
            "--",
            -1,
            "--",
            "--",
            "",
            false,
            "--",
            null,
            null,
            "--",
            "POS",
            "--",
            "PTS",
            "--",
            "--",
            "--",
        )
    }
    // Name parts are resolved with the English locale key, while the large layout's rows use the
    // backend locale.
    val (firstName, remainingName) = F1EntityCatalog.driverDisplayNameParts(
        standing.driverCode,
        standing.driverName,
        null,
        standing.driverName,
        "en",
    )
    // A blank team hex falls back to the catalog colour for the team and then to #FFFFFF, the same
    // white as the placeholder accent.
    val teamColorHex = standing.teamColorHex.ifBlank {
        F1EntityCatalog.teamHexFor(standing.teamId, standing.teamName) ?: "#FFFFFF"
    }
    val displayName = F1EntityCatalog.driverDisplayName(
        standing.driverCode,
        standing.driverName,
        null,
        standing.driverName,
        false,
    )
    val teamName = F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName)
    val accentColor = teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val driverCode = standing.driverCode.ifBlank { "?" }
    val driverNumberRes = DesignAssets.driverNumberResourceId(
        context,
        standing.driverId,
        standing.driverName,
        standing.driverCode,
    )
    val driverHeadRes = DesignAssets.driverHeadResourceId(
        context,
        standing.driverId,
        standing.driverName,
        standing.driverCode,
    )
    return FavoriteDriverSnapshotMediumWidgetLayout(
        teamName,
        accentColor,
        displayName,
        firstName,
        remainingName,
        false,
        driverCode,
        driverNumberRes,
        driverHeadRes,
        standing.position.toString().padStart(2, '0'),
        "POS",
        standing.points.standingsPointsText(),
        "PTS",
        standing.wins.toString(),
        standing.podiums.toString(),
        standing.polePositions.toString(),
    )
}

/**
 * Large snapshot: the medium card plus a five-row slice of the standings around the selected
 * driver. Standings are ordered by position; when the list is empty the selected standing alone is
 * used, and with no standing either there are no rows.
 */
internal fun favoriteDriverSnapshotLargeLayout(
    context: Context,
    standing: DriverStanding?,
    standings: List<DriverStanding>,
): FavoriteDriverSnapshotLargeWidgetLayout {
    val mediumLayout = favoriteDriverSnapshotMediumLayout(context, standing)
    val orderedStandings = standings.sortedBy { it.position }.ifEmpty {
        standing?.let { listOf(it) } ?: emptyList()
    }
    // The selected driver is matched by id or by code ignoring case; no match is treated as index
    // 0.
    val selectedIndex = orderedStandings.indexOfFirst { entry ->
        standing != null &&
            (entry.driverId == standing.driverId || entry.driverCode.equals(standing.driverCode, ignoreCase = true))
    }.takeIf { it >= 0 }
    // The slice starts one row above the selection and is clamped so five rows stay visible. With
    // 20 drivers: selection 0 starts at 0, selection 10 at 9, selection 19 at 15, the last full
    // start.
    val firstVisibleIndex = ((selectedIndex ?: 0) - 1)
        .coerceIn(0, (orderedStandings.size - 5).coerceAtLeast(0))
    val visibleStandings = orderedStandings.drop(firstVisibleIndex).take(5)
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    // Rows mark the selected driver with the same id-or-code test and resolve names in the backend
    // locale.
    val entries = visibleStandings.map { entry ->
        val isSelected = standing != null &&
            (entry.driverId == standing.driverId || entry.driverCode.equals(standing.driverCode, ignoreCase = true))
        val teamName = F1EntityCatalog.teamWidgetDisplayName(entry.teamId, entry.teamName).uppercase(Locale.US)
        val driverName = F1EntityCatalog.driverDisplayName(
            entry.driverCode,
            entry.driverName,
            null,
            entry.driverName,
            locale,
        )
        FavoriteDriverSnapshotLargeEntry(
            entry.position.toString().padStart(2, '0'),
            driverName,
            teamName,
            entry.points.standingsPointsText(),
            isSelected,
        )
    }
    return FavoriteDriverSnapshotLargeWidgetLayout(mediumLayout, entries)
}

/**
 * Team card with name, hero drawable and logo, both drawables looked up by team id and name.
 */
internal fun favoriteTeamSmallLayout(
    context: Context,
    standing: ConstructorStanding,
): FavoriteTeamSmallWidgetLayout =
    FavoriteTeamSmallWidgetLayout(
        standing.teamName,
        DesignAssets.teamHeroResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
    )

/**
 * Team snapshot with the two best drivers of the given list, ranked by points, then wins, then
 * lower position, then name; fewer drivers give fewer entries. Position is shown as # followed by
 * the number.
 */
internal fun favoriteTeamSnapshotSmallLayout(
    context: Context,
    standing: ConstructorStanding,
    drivers: List<DriverStanding>,
): FavoriteTeamSnapshotSmallWidgetLayout {
    val topDrivers = drivers
        .sortedWith(
            compareByDescending<DriverStanding> { it.points }
                .thenByDescending { it.wins }
                .thenBy { it.position }
                .thenBy { it.driverName },
        )
        .take(2)
    val driverLayouts = topDrivers.map { driver ->
        FavoriteTeamSnapshotDriverWidgetLayout(
            driver.driverId,
            favoriteTeamSnapshotDriverCode(driver),
            DesignAssets.driverNumberResourceId(context, driver.driverId, driver.driverName, driver.driverCode),
        )
    }
    return FavoriteTeamSnapshotSmallWidgetLayout(
        standing.teamName,
        standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt(),
        "#${standing.position}",
        standing.points.standingsPointsText(),
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.teamHeroSideResourceId(context, standing.teamId, standing.teamName),
        driverLayouts,
    )
}

/**
 * Prefers the trimmed, upper-cased driver code; otherwise the first three letters of the last word
 * of the name, so "Alex Example" gives "EXA", and "DRV" when the name is empty too.
 */
private fun favoriteTeamSnapshotDriverCode(driver: DriverStanding): String {
    val code = driver.driverCode.trim().uppercase(Locale.ROOT)
    if (code.isNotEmpty()) return code
    val lastName = driver.driverName.trim().split(Regex("\\s+")).lastOrNull()
    return (lastName ?: "").take(3).uppercase(Locale.ROOT).ifEmpty { "DRV" }
}

/**
 * Lead driver chosen by the same ranking as the team snapshot; returns null when the driver list
 * is empty.
 */
internal fun favoriteTeamDriverSmallLayout(
    context: Context,
    standing: ConstructorStanding,
    drivers: List<DriverStanding>,
): FavoriteTeamDriverSmallWidgetLayout? {
    val leadDriver = drivers
        .sortedWith(
            compareByDescending<DriverStanding> { it.points }
                .thenByDescending { it.wins }
                .thenBy { it.position }
                .thenBy { it.driverName },
        )
        .firstOrNull()
        ?: return null
    return FavoriteTeamDriverSmallWidgetLayout(
        standing.teamName,
        DesignAssets.driverDetailResourceId(context, leadDriver.driverId, leadDriver.driverName),
        DesignAssets.teamHeroResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
    )
}

/**
 * Builds the same model straight from a driver standing, using the driver's own team fields.
 */
internal fun favoriteDriverTeamSmallLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteTeamDriverSmallWidgetLayout =
    FavoriteTeamDriverSmallWidgetLayout(
        standing.teamName,
        DesignAssets.driverDetailResourceId(context, standing.driverId, standing.driverName),
        DesignAssets.teamHeroResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
    )

/**
 * Signature card. The team colour prefers the catalog entry over the standing's hex, the reverse
 * of favoriteDriverSnapshotMediumLayout, so a team the catalog knows keeps the catalog colour even
 * when the standing carries another.
 */
internal fun favoriteDriverSignatureSmallLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverSignatureSmallWidgetLayout {
    val teamColorHex = F1EntityCatalog.teamHexFor(standing.teamId, standing.teamName)
        ?: standing.teamColorHex
        ?: "#E10600"
    val accentColor = teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    return FavoriteDriverSignatureSmallWidgetLayout(
        standing.teamName,
        accentColor,
        DesignAssets.driverDetailResourceId(context, standing.driverId, standing.driverName),
        DesignAssets.teamHeroResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
        DesignAssets.driverSignatureResourceId(context, standing.driverId, standing.driverName, standing.driverCode),
    )
}

internal fun favoriteDriverSignatureMediumLayout(
    context: Context,
    standing: DriverStanding,
): FavoriteDriverSignatureMediumWidgetLayout {
    val teamColorHex = F1EntityCatalog.teamHexFor(standing.teamId, standing.teamName)
        ?: standing.teamColorHex
        ?: "#E10600"
    val accentColor = teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    // A blank code falls back to the last three letters of the full name, upper-cased: "Alex
    // Example" gives "PLE".
    val driverCode = standing.driverCode.ifBlank { standing.driverName.takeLast(3).uppercase(Locale.US) }
    // Formatting with Locale.US keeps ASCII digits whatever the device locale.
    val position = String.format(Locale.US, "%02d", standing.position)
    val points = standing.points.standingsPointsText()
    val driverImageRes = DesignAssets.driverDetailResourceId(context, standing.driverId, standing.driverName)
    val teamTabLogoRes = DesignAssets.teamTabLogoResourceId(context, standing.teamId, standing.teamName)
    val signatureRes = DesignAssets.driverSignatureResourceId(
        context,
        standing.driverId,
        standing.driverName,
        standing.driverCode,
    )
    val teamLogoRes = DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName)
    return FavoriteDriverSignatureMediumWidgetLayout(
        standing.driverId,
        driverCode,
        standing.driverName,
        standing.teamId,
        standing.teamName,
        position,
        "POS",
        points,
        "PTS",
        accentColor,
        driverImageRes,
        teamTabLogoRes,
        signatureRes,
        teamLogoRes,
    )
}

/**
 * Large signature layout: the medium card plus up to ten ranking rows taken in the order given,
 * without sorting. Row numbers come from the list index, 01 to 10, not from each standing's
 * position, and names are cut to their last word by favoriteDriverDisplayName.
 */
internal fun favoriteDriverSignatureLargeLayout(
    context: Context,
    standing: DriverStanding,
    standings: List<DriverStanding>,
): FavoriteDriverSignatureLargeWidgetLayout {
    val mediumLayout = favoriteDriverSignatureMediumLayout(context, standing)
    // Row accent: the entry's own hex, then the catalog colour for its team, then the medium
    // card's accent.
    val rankings = standings.take(10).mapIndexed { index, entry ->
        val accentColor = entry.teamColorHex?.let { it.colorHexToWidgetLong().toWidgetColorInt() }
            ?: F1EntityCatalog.teamHexFor(entry.teamId, entry.teamName)
                ?.let { it.colorHexToWidgetLong().toWidgetColorInt() }
            ?: mediumLayout.accentColor
        DriverStandingsLargeEntryWidgetLayout(
            positionText = (index + 1).toString().padStart(2, '0'),
            driverCode = entry.driverCode,
            driverName = entry.driverName.favoriteDriverDisplayName(),
            teamName = entry.teamName,
            accentColor = accentColor,
            pointsText = entry.points.standingsPointsText(),
            driverNumberRes = DesignAssets.driverNumberResourceId(
                context,
                entry.driverId,
                entry.driverName,
                entry.driverCode,
            ),
        )
    }
    return FavoriteDriverSignatureLargeWidgetLayout(mediumLayout, rankings, "PTS")
}

/**
 * Head-to-head card for a team's two highest-ranked drivers, using the same ranking as the team
 * snapshot; returns null with fewer than two drivers. Each share is that driver's points over the
 * pair's total to one decimal: 150 and 50 points give 75.0% and 25.0%, and a zero total gives 0.0%
 * for both.
 */
internal fun teamBattleMediumLayout(
    context: Context,
    standing: ConstructorStanding,
    drivers: List<DriverStanding>,
): TeamBattleMediumWidgetLayout? {
    val topDrivers = drivers
        .sortedWith(
            compareByDescending<DriverStanding> { it.points }
                .thenByDescending { it.wins }
                .thenBy { it.position }
                .thenBy { it.driverName },
        )
        .take(2)
    if (topDrivers.size < 2) return null
    val firstDriver = topDrivers[0]
    val secondDriver = topDrivers[1]
    // A negative sum is clamped to zero and takes the 0.0% branch.
    val totalPoints = (firstDriver.points + secondDriver.points).coerceAtLeast(0.0)
    val firstShare = if (totalPoints > 0.0) {
        String.format(Locale.US, "%.1f%%", firstDriver.points / totalPoints * 100.0)
    } else {
        "0.0%"
    }
    val secondShare = if (totalPoints > 0.0) {
        String.format(Locale.US, "%.1f%%", secondDriver.points / totalPoints * 100.0)
    } else {
        "0.0%"
    }
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    return TeamBattleMediumWidgetLayout(
        F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName),
        standing.teamColorHex,
        accentColor,
        DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName),
        teamBattleDriverLayout(context, firstDriver, standing, firstShare, firstDriver.dnfs),
        teamBattleDriverLayout(context, secondDriver, standing, secondShare, secondDriver.dnfs),
    )
}

/**
 * One side of the team battle, filled in constructor order with each statistic given both as
 * display text and as its raw number. The code falls back to the first three letters of the name,
 * the colour to the team's hex when the driver's is blank, and the flag is looked up from the
 * nationality mapped to a country name.
 */
private fun teamBattleDriverLayout(
    context: Context,
    driver: DriverStanding,
    standing: ConstructorStanding,
    pointsPercentageText: String,
    dnfs: Int = 0,
): TeamBattleDriverWidgetLayout {
    val driverCode = driver.driverCode.trim().takeUnless { it.isBlank() }
        ?: driver.driverName.take(3).uppercase(Locale.ROOT)
    val teamName = F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName)
    val teamColorHex = driver.teamColorHex.takeUnless { it.isBlank() } ?: standing.teamColorHex
    val flagRes = DesignAssets.countryFlagResourceId(
        context,
        driver.nationality?.driverNationalityCountryName(),
    )
    val driverImageRes = DesignAssets.driverDetailResourceId(context, driver.driverId, driver.driverName)
    val driverHeadRes = DesignAssets.driverHeadResourceId(context, driver.driverId, driver.driverName, driverCode)
    return TeamBattleDriverWidgetLayout(
        driver.driverId,
        driver.driverId,
        driverCode,
        driver.driverName,
        standing.teamId,
        teamName,
        teamColorHex,
        driver.points.standingsPointsText(),
        pointsPercentageText,
        driver.wins.toString(),
        driver.podiums.toString(),
        driver.polePositions.toString(),
        dnfs.toString(),
        driver.points,
        driver.wins,
        driver.podiums,
        driver.polePositions,
        dnfs,
        flagRes,
        driverImageRes,
        driverHeadRes,
    )
}

/**
 * Season strip: counts finished rounds, picks a round to highlight, and shows a window of up to
 * seven flags around it with a percentage and the highlighted race's name and colour. Returns null
 * when there are no races.
 */
internal fun seasonProgressMediumLayout(
    context: Context,
    races: List<RaceSummary>,
    now: Instant = Instant.now(),
): SeasonProgressMediumWidgetLayout? {
    val orderedRaces = races.sortedBy { it.start }
    if (orderedRaces.isEmpty()) return null
    val totalRounds = orderedRaces.size
    // A round is completed once its weekend end, else race end, else race start, is before now.
    val completedRounds = orderedRaces.count { race ->
        val weekendEnd = race.weekendEnd ?: race.end ?: race.start
        weekendEnd < now
    }
    // A race weekend counts as current from two days before it starts until it ends.
    val currentIndex = orderedRaces.indexOfFirst { race ->
        val windowStart = (race.weekendStart ?: race.start).minus(Duration.ofDays(2))
        val weekendEnd = race.weekendEnd ?: race.end ?: race.start
        windowStart <= now && weekendEnd >= now
    }.takeIf { it >= 0 }
    // First race whose window has not opened yet, used when no weekend is current; with neither,
    // the last race is highlighted.
    val upcomingIndex = orderedRaces.indexOfFirst { race ->
        (race.weekendStart ?: race.start).minus(Duration.ofDays(2)) > now
    }.takeIf { it >= 0 }
    val highlightedIndex = currentIndex ?: upcomingIndex ?: (orderedRaces.size - 1)
    val visibleCount = minOf(orderedRaces.size, 7)
    // The window starts three rounds before the highlight and is clamped so it stays full. With 24
    // races: highlight 10 starts at 7, highlight 1 at 0, highlight 23 at 17.
    val firstVisibleIndex = maxOf(0, minOf(highlightedIndex - 3, orderedRaces.size - visibleCount))
    val rounds = orderedRaces.drop(firstVisibleIndex).take(visibleCount).mapIndexed { offset, race ->
        val index = offset + firstVisibleIndex
        // The highlight takes precedence, then rounds whose index is below the completed count are
        // Completed, which treats the earliest rounds in start order as the finished ones.
        val status = when {
            index == highlightedIndex -> SeasonProgressRoundStatus.Highlighted
            index < completedRounds -> SeasonProgressRoundStatus.Completed
            else -> SeasonProgressRoundStatus.Upcoming
        }
        SeasonProgressRoundWidgetLayout(
            race.id,
            DesignAssets.countryFlagResourceId(context, race.countryName, race.countryCode),
            status,
        )
    }
    // Example: 12 of 22 rounds gives 0.5454, shown as 55% after rounding; the fraction handed to
    // the model is clamped to 0..1.
    val progressFraction = completedRounds.toFloat() / totalRounds
    val percent = (100f * progressFraction).roundToInt()
    val highlightedRace = orderedRaces[highlightedIndex]
    // The theme's mid colour is OR-ed with an opaque alpha byte, so the accent is fully opaque
    // whatever alpha the theme carries.
    val accentColor = (
        F1EntityCatalog.circuitTheme(
            highlightedRace.circuitId,
            highlightedRace.circuitName,
            highlightedRace.raceName,
            highlightedRace.countryName,
        ).mid or 0xFF000000L
        ).toInt()
    // "Grand Prix" is shortened to "GP" in any case before upper-casing; a blank result falls back
    // to GRAND PRIX in the display field, while the next field keeps the name as resolved.
    val gpName = ClassicScheduleRenderer.resolveGrandPrixName(
        raceName = highlightedRace.raceName,
        circuitId = highlightedRace.circuitId.orEmpty(),
        circuitName = highlightedRace.circuitName.orEmpty(),
        lang = "en",
    ).replace("Grand Prix", "GP", ignoreCase = true).trim().uppercase(Locale.US)
    // The summary string resource receives the completed and total counts as its two format
    // arguments.
    val summary = context.getString(R.string.widgets_season_progress_summary, completedRounds, totalRounds)
    return SeasonProgressMediumWidgetLayout(
        summary,
        "$percent%",
        progressFraction.coerceIn(0f, 1f),
        rounds,
        completedRounds,
        totalRounds,
        gpName.ifBlank { "GRAND PRIX" },
        gpName,
        accentColor,
    )
}

/**
 * Small snapshot derived from a medium layout, so both sizes show the same percentage, name and
 * counts.
 */
internal fun seasonProgressSnapshotSmallLayout(
    context: Context,
    mediumLayout: SeasonProgressMediumWidgetLayout,
): SeasonProgressSnapshotSmallWidgetLayout =
    SeasonProgressSnapshotSmallWidgetLayout(
        mediumLayout.percentText,
        mediumLayout.displayGrandPrixName.ifBlank { "GRAND PRIX" },
        mediumLayout.completedRounds,
        mediumLayout.totalRounds,
        "RACES COMPLETED",
        mediumLayout.progressFraction.coerceIn(0f, 1f),
    )

/**
 * Keeps the last whitespace-separated word of a name: "  Alex  de Example " gives "Example", a
 * single word comes back trimmed and a blank string becomes empty.
 */
internal fun String.favoriteDriverDisplayName(): String {
    val nameParts = trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (nameParts.size > 1) return nameParts.last()
    return trim()
}

/**
 * Fixed preview with seven sample flags, index 3 highlighted and the three before it completed.
 * The figures are fixed too: 12 of 22 is 0.54545456, which rounds to the 55% shown.
 */
internal fun sampleSeasonProgressMediumLayout(context: Context): SeasonProgressMediumWidgetLayout {
    val flags = listOf(
        DesignAssets.countryFlagResourceId(context, "China", "CN"),
        DesignAssets.countryFlagResourceId(context, "Miami", "US"),
        DesignAssets.countryFlagResourceId(context, "Emilia-Romagna", "IT"),
        DesignAssets.countryFlagResourceId(context, "Monaco", "MC"),
        DesignAssets.countryFlagResourceId(context, "Canada", "CA"),
        DesignAssets.countryFlagResourceId(context, "Spain", "ES"),
        DesignAssets.countryFlagResourceId(context, "Austria", "AT"),
    )
    val rounds = flags.mapIndexed { index, flagRes ->
        val status = when {
            index == 3 -> SeasonProgressRoundStatus.Highlighted
            index < 3 -> SeasonProgressRoundStatus.Completed
            else -> SeasonProgressRoundStatus.Upcoming
        }
        SeasonProgressRoundWidgetLayout("sample_$index", flagRes, status)
    }
    val gpName = ClassicScheduleRenderer.resolveGrandPrixName(
        raceName = "Monaco Grand Prix",
        circuitId = "monaco",
        circuitName = "Circuit de Monaco",
        lang = "en",
    ).replace("Grand Prix", "GP", ignoreCase = true).trim().uppercase(Locale.US)
    val accentColor = (
        F1EntityCatalog.circuitTheme("monaco", "Circuit de Monaco", "Monaco Grand Prix", "Monaco").mid or
            0xFF000000L
        ).toInt()
    val summary = context.getString(R.string.widgets_season_progress_summary, 12, 22)
    return SeasonProgressMediumWidgetLayout(
        summary,
        "55%",
        0.54545456f,
        rounds,
        12,
        22,
        gpName.ifBlank { "MONACO GP" },
        gpName,
        accentColor,
    )
}

/**
 * Team round chart with the same status and fill rules as favoriteDriverMediumLayout but a
 * different round count: the larger of totalRounds and the highest sourced round, so no sourced
 * round is dropped. A non-positive totalRounds yields just the sourced rounds, and with no sources
 * and totalRounds 0 there are no bars.
 */
internal fun teamMediumLayout(
    context: Context,
    standing: ConstructorStanding,
    roundSources: List<TeamMediumRoundSource> = emptyList(),
    totalRounds: Int = 24,
): TeamMediumWidgetLayout {
    val orderedSources = roundSources.sortedBy { it.round }
    val roundCount = maxOf(totalRounds, orderedSources.maxOfOrNull { it.round } ?: 0)
    val maxPoints = maxOf(orderedSources.mapNotNull { it.totalPoints }.maxOrNull() ?: 0.0, 25.0)
    val sourcesByRound = orderedSources.associateBy { it.round }
    val teamName = standing.teamName
    // A blank or null code falls back to the first three letters of the team name, upper-cased.
    val teamCode = standing.teamCode?.takeUnless { it.isBlank() }
        ?: standing.teamName.take(3).uppercase(Locale.ROOT)
    val accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val teamHeroRes = DesignAssets.teamHeroResourceId(context, standing.teamId, standing.teamName)
    val position = standing.position.toString().padStart(2, '0')
    // This label is read directly, without the POS fallback the stats card applies.
    val positionLabel = context.getString(R.string.widgets_position)
    val points = standing.points.standingsPointsText()
    val rounds = (1..roundCount).map { round ->
        val source = sourcesByRound[round]
        if (source == null) {
            TeamMediumRoundWidgetLayout(
                "favorite-team-medium-$round",
                round.toString().padStart(2, '0'),
                TeamMediumRoundStatus.Pending,
                0f,
            )
        } else {
            val pointsStatus = source.pointsStatus.trim().lowercase(Locale.ROOT)
            val roundPoints = (source.totalPoints ?: 0.0).coerceAtLeast(0.0)
            val status = when {
                source.didNotFinish -> TeamMediumRoundStatus.DidNotFinish
                roundPoints > 0.0 -> TeamMediumRoundStatus.Scored
                pointsStatus != "final" && pointsStatus != "partial" -> TeamMediumRoundStatus.Pending
                else -> TeamMediumRoundStatus.NoPoints
            }
            // Bar height relative to the best round with a 25 floor: 12 points when no round
            // passes 25 gives 0.48.
            val fill = if (status == TeamMediumRoundStatus.Scored) {
                (roundPoints / maxPoints).toFloat().coerceIn(0.14f, 1f)
            } else {
                0f
            }
            TeamMediumRoundWidgetLayout(
                source.id,
                round.toString().padStart(2, '0'),
                status,
                fill,
            )
        }
    }
    return TeamMediumWidgetLayout(
        teamName,
        teamCode,
        accentColor,
        teamHeroRes,
        position,
        positionLabel,
        points,
        "PTS",
        rounds,
    )
}

private fun sampleTeamMediumRoundSources(): List<TeamMediumRoundSource> =
    listOf(
        TeamMediumRoundSource("1", 1, 0.0, "final", false),
        TeamMediumRoundSource("2", 2, 0.0, "final", false),
        TeamMediumRoundSource("3", 3, 12.0, "final", false),
        TeamMediumRoundSource("4", 4, 8.0, "final", false),
        TeamMediumRoundSource("5", 5, 23.0, "final", false),
        TeamMediumRoundSource("6", 6, null, "pending", false),
    )

private fun sampleFavoriteDriverMediumRoundSources(): List<TeamMediumRoundSource> =
    listOf(
        TeamMediumRoundSource("1", 1, 0.0, "final", true),
        TeamMediumRoundSource("2", 2, 0.0, "final", false),
        TeamMediumRoundSource("3", 3, 18.0, "final", false),
        TeamMediumRoundSource("4", 4, 25.0, "final", false),
        TeamMediumRoundSource("5", 5, 12.0, "final", false),
        TeamMediumRoundSource("6", 6, null, "pending", false),
    )

/**
 * Maps a nationality adjective to the country name used for the flag lookup, ignoring case and
 * surrounding spaces; both "argentinian" and "argentine" map to Argentina. Unlisted values are
 * returned as they came in, untrimmed.
 */
private fun String.driverNationalityCountryName(): String =
    when (trim().lowercase(Locale.ROOT)) {
        "monegasque" -> "Monaco"
        "spanish" -> "Spain"
        "new zealander" -> "New Zealand"
        "french" -> "France"
        "german" -> "Germany"
        "australian" -> "Australia"
        "finnish" -> "Finland"
        "japanese" -> "Japan"
        "brazilian" -> "Brazil"
        "canadian" -> "Canada"
        "thai" -> "Thailand"
        "dutch" -> "Netherlands"
        "british" -> "United Kingdom"
        "mexican" -> "Mexico"
        "argentinian",
        "argentine" -> "Argentina"
        "italian" -> "Italy"
        else -> this
    }

/**
 * Fades rows of the large list by distance from the highlight. With highlight 3: row 1 is 0.24,
 * row 2 is 0.56, row 3 is 1, rows 4 and 5 are 0.88 and row 6 onward 0.50, so the two rows after
 * the highlight stay brighter than the one before it.
 */
private fun raceLargeRowOpacity(
    index: Int,
    highlightedIndex: Int,
): Float {
    return when {
        index == highlightedIndex -> 1f
        index < highlightedIndex -> when (highlightedIndex - index) {
            1 -> 0.56f
            else -> 0.24f
        }
        index - highlightedIndex <= 2 -> 0.88f
        else -> 0.50f
    }
}

/**
 * Offset for the medium track list. The highlight is pushed up one stride per index from a base of
 * 60 dp when live or 78 dp otherwise, held between the floor and 24, then moved up by 24, so the
 * result lies between -144 and 0 when live and between -120 and 0 otherwise. Example, live with
 * highlight 3: 60 - 108 = -48, minus 24 gives -72, two rows scrolled.
 */
private fun raceSessionMediumTrackListOffset(
    isLive: Boolean,
    highlightedIndex: Int,
): Float {
    val rowHeightDp = RACE_SESSION_MEDIUM_TRACK_ROW_STRIDE_DP
    val layoutBaseOffset = if (isLive) 60.0f else 78.0f
    val offsetFloor = if (isLive) -120.0f else -96.0f
    val initialOffset = (layoutBaseOffset - highlightedIndex * rowHeightDp)
        .coerceIn(offsetFloor, 24.0f)
    return initialOffset - 24.0f
}

/**
 * Scrolls so one row stays above the highlight: highlight 0 or 1 gives 0, highlight 5 gives -160,
 * and the scroll stops at the last row. An empty list gives 0.
 */
private fun raceSessionStackMediumListOffset(
    highlightedIndex: Int,
    rowCount: Int,
): Float {
    if (rowCount <= 0) return 0.0f
    val rowHeightDp = RACE_SESSION_STACK_MEDIUM_ROW_STRIDE_DP
    return -(highlightedIndex.coerceAtLeast(0) - 1)
        .coerceIn(0, rowCount - 1) * rowHeightDp
}

/**
 * Same rule as the stacked medium list with the 56 dp large stride: highlight 4 gives -168.
 */
private fun raceLargeListOffset(
    highlightedIndex: Int,
    rowCount: Int,
): Float {
    if (rowCount <= 0) return 0.0f
    val rowHeightDp = RACE_LARGE_ROW_STRIDE_DP
    return -(highlightedIndex.coerceAtLeast(0) - 1)
        .coerceIn(0, rowCount - 1) * rowHeightDp
}

/**
 * Rows before the highlight fade by distance, 0.58 then 0.22; rows after it are 0.30 while a
 * session is live and 0.92 otherwise, so a live row stands out against the later ones.
 */
private fun raceSessionMediumRowOpacity(
    index: Int,
    highlightedIndex: Int,
    isLive: Boolean,
): Float {
    return when {
        index == highlightedIndex -> 1.0f
        index < highlightedIndex -> {
            when (highlightedIndex - index) {
                1 -> 0.58f
                else -> 0.22f
            }
        }
        isLive -> 0.30f
        else -> 0.92f
    }
}

/**
 * Stacked list fade: 0.62 and 0.26 before the highlight, 0.90 for the next two rows and 0.42
 * beyond.
 */
private fun raceSessionStackMediumRowOpacity(
    index: Int,
    highlightedIndex: Int,
): Float {
    return when {
        index == highlightedIndex -> 1.0f
        index < highlightedIndex -> when (highlightedIndex - index) {
            1 -> 0.62f
            else -> 0.26f
        }
        index - highlightedIndex <= 2 -> 0.90f
        else -> 0.42f
    }
}

/**
 * The title comes from the session type alone; the session's own name is not consulted, and a null
 * type reads as the race label.
 */
private fun RaceWidgetSessionContent.sessionTitle(context: Context): String =
    context.getString(sessionLabelRes(sessionType))

/**
 * Reduces a weather code to one glyph by grouping the listed codes; codes outside these groups
 * show the cloud glyph.
 */
private fun Int.weatherIconText(): String =
    when (this) {
        0 -> "☀"
        1,
        2 -> "◐"
        3 -> "☁"
        45,
        48 -> "≋"
        51,
        53,
        55,
        56,
        57,
        61,
        63,
        65,
        66,
        67,
        80,
        81,
        82 -> "☂"
        71,
        73,
        75,
        77,
        85,
        86 -> "❄"
        95,
        96,
        99 -> "⚡"
        else -> "☁"
    }

/**
 * Splits the time to target into two-digit days, hours and minutes, dropping seconds. Example:
 * 200,000 seconds gives 02 days, 07 hours and 33 minutes; a target in the past gives 00 for all
 * three.
 */
internal fun countdownComponents(
    target: Instant,
    now: Instant,
): CountdownComponents {
    val totalSeconds = Duration.between(now, target).seconds.coerceAtLeast(0)
    val days = totalSeconds / 86_400
    val hours = (totalSeconds % 86_400) / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    return CountdownComponents(
        days = days.twoDigits(),
        hours = hours.twoDigits(),
        minutes = minutes.twoDigits(),
    )
}

/**
 * Timer text as H:MM:SS with the hours neither capped nor padded: 93,784 seconds gives 26:03:04,
 * and a past target gives 0:00:00.
 */
internal fun liveCountdownText(
    target: Instant,
    now: Instant,
): String {
    val totalSeconds = Duration.between(now, target).seconds.coerceAtLeast(0)
    val hours = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    return "$hours:${minutes.twoDigits()}:${seconds.twoDigits()}"
}

/**
 * Pads to at least two digits and shows negatives as 00: 5 gives 05, 123 stays 123.
 */
private fun Long.twoDigits(): String =
    coerceAtLeast(0L).toString().padStart(2, '0')

/**
 * Maps a session type to its label resource; Race and a null type share the race label.
 */
private fun sessionLabelRes(type: SessionType?): Int =
    when (type) {
        SessionType.Qualifying -> R.string.session_qualifying
        SessionType.SprintShootout -> R.string.session_sprint_shootout
        SessionType.Sprint -> R.string.session_sprint
        SessionType.Practice1 -> R.string.session_practice1
        SessionType.Practice2 -> R.string.session_practice2
        SessionType.Practice3 -> R.string.session_practice3
        SessionType.Race,
        null -> R.string.session_race
    }

/**
 * Scales the large driver design to the widget. Non-finite or non-positive sizes fall back to 250
 * dp, and the scale is the smaller of width over 349 and half the height over 182.5, so the top
 * half fits both ways. At 250 x 250: 0.716 and 0.685, so 0.685; the driver image is 390 / 496 of
 * the 125 dp half height, 98.3 dp wide.
 */
internal fun driverLargeAdaptiveGeometry(
    widthDp: Float = 250f,
    heightDp: Float = 250f,
    fontScale: Float = 1f,
): DriverLargeAdaptiveGeometry {
    val width = widthDp.takeIf { it.isFinite() && it > 0f } ?: 250f
    val height = heightDp.takeIf { it.isFinite() && it > 0f } ?: 250f
    val designWidth = DRIVER_CHART_LARGE_DESIGN_WIDTH_DP
    val designTopHeight = DRIVER_CHART_LARGE_SECTION_DESIGN_HEIGHT_DP
    val scale = minOf(width / designWidth, (height / 2f) / designTopHeight)
    return DriverLargeAdaptiveGeometry(
        widthDp = width,
        heightDp = height,
        halfHeightDp = height / 2f,
        driverImageWidthDp = DRIVER_IMAGE_ASPECT_WIDTH * (height / 2f) / DRIVER_IMAGE_ASPECT_HEIGHT,
        uiScale = scale,
        fontScale = fontScale.coerceAtLeast(0.5f),
        positionSizeDp = 128f * scale,
        digitWidthDp = 16f * scale,
        digitHeightDp = 8f * scale,
    )
}

/**
 * Label box from font metrics, where ascent is negative and descent positive as in
 * Paint.FontMetrics; inputs of the wrong sign are clamped to zero. Example: top 4, ascent -10,
 * descent 3 gives height 4 + 13 = 17 and baseline 4 + 10 = 14.
 */
internal fun driverChartLabelGeometry(
    top: Float,
    ascent: Float,
    descent: Float,
): DriverChartLabelGeometry {
    val safeTop = top.coerceAtLeast(0f)
    val safeAscent = ascent.coerceAtMost(0f)
    val safeDescent = descent.coerceAtLeast(0f)
    val height = (safeDescent - safeAscent).coerceAtLeast(0f)
    return DriverChartLabelGeometry(
        height = safeTop + height,
        baseline = safeTop - safeAscent,
    )
}

/**
 * Fits slotCount bars across the width: each bar gets the room left after the minimum gaps, capped
 * at maxBarWidthDp, and the leftover width is spread evenly over the gaps. Returns null for an
 * unusable width, no slots, or when the minimum gaps take the whole width.
 */
internal fun driverChartBarSlotsGeometry(
    availableWidthDp: Float,
    slotCount: Int,
    maxBarWidthDp: Float = 12f,
    minSlotSpacingDp: Float = 2f,
): DriverChartBarSlotsGeometry? {
    if (!availableWidthDp.isFinite() || availableWidthDp <= 0f || slotCount <= 0) return null
    // One bar needs no gaps; it is as wide as allowed, up to the available width.
    if (slotCount == 1) {
        return DriverChartBarSlotsGeometry(
            barWidthDp = minOf(availableWidthDp, maxBarWidthDp),
            slotSpacingDp = 0f,
        )
    }
    val maxWidth = maxBarWidthDp.coerceAtLeast(0f)
    val minSpace = minSlotSpacingDp.coerceAtLeast(0f)
    val gapCount = (slotCount - 1).toFloat()
    // Example, 10 slots with a 2 dp minimum gap: at 100 dp the room per bar is (100 - 18) / 10 =
    // 8.2 and gaps stay 2; at 200 dp bars cap at 12 and gaps grow to (200 - 120) / 9 = 8.89; at 18
    // dp the room is 0 and the result is null.
    val spreadWidth = (availableWidthDp - minSpace * gapCount) / slotCount.toFloat()
    if (spreadWidth <= 0f) return null
    val width = minOf(spreadWidth, maxWidth)
    return DriverChartBarSlotsGeometry(
        barWidthDp = width,
        slotSpacingDp = (availableWidthDp - width * slotCount.toFloat()) / gapCount,
    )
}

/**
 * Picks the widget size to lay out for one orientation. Reported sizes are filtered to finite
 * positive ones, deduplicated and kept when they match the orientation, and the largest by area
 * wins; otherwise the min and max bounds are combined, and as a last resort 250 x 250 is used. The
 * source field records which path produced the size.
 */
internal fun driverChartLargeSelectedSize(
    sizes: List<DriverChartLargeSize>,
    orientation: DriverChartLargeOrientation,
    minWidthDp: Float = 0f,
    maxWidthDp: Float = 0f,
    minHeightDp: Float = 0f,
    maxHeightDp: Float = 0f,
): DriverChartLargeSizeSelection {
    val selected = sizes
        .asSequence()
        .filter { it.widthDp.isFinite() && it.widthDp > 0f }
        .filter { it.heightDp.isFinite() && it.heightDp > 0f }
        .distinct()
        .filter { size ->
            when (orientation) {
                // A square size counts as portrait, since portrait accepts height equal to width
                // and landscape needs width strictly greater.
                DriverChartLargeOrientation.Portrait -> size.heightDp >= size.widthDp
                DriverChartLargeOrientation.Landscape -> size.widthDp > size.heightDp
            }
        }
        .maxByOrNull { it.widthDp * it.heightDp }
    if (selected != null) {
        return DriverChartLargeSizeSelection(selected, DriverChartLargeSizeSource.OptionSizes)
    }

    fun valid(value: Float): Float? =
        value.takeIf { it.isFinite() && it > 0f }

    // Portrait pairs the minimum width with the maximum height, landscape the maximum width with
    // the minimum height, each falling back to the other bound when one is unusable; both
    // dimensions must resolve or the fixed fallback is used.
    val fallbackWidth = when (orientation) {
        DriverChartLargeOrientation.Portrait -> valid(minWidthDp)
            ?: valid(maxWidthDp)
        DriverChartLargeOrientation.Landscape -> valid(maxWidthDp)
            ?: valid(minWidthDp)
    }
    val fallbackHeight = when (orientation) {
        DriverChartLargeOrientation.Portrait -> valid(maxHeightDp)
            ?: valid(minHeightDp)
        DriverChartLargeOrientation.Landscape -> valid(minHeightDp)
            ?: valid(maxHeightDp)
    }
    if (fallbackWidth != null && fallbackHeight != null) {
        return DriverChartLargeSizeSelection(
            size = DriverChartLargeSize(fallbackWidth, fallbackHeight),
            source = DriverChartLargeSizeSource.MinMaxOptions,
        )
    }

    return DriverChartLargeSizeSelection(
        size = DriverChartLargeSize(widthDp = 250f, heightDp = 250f),
        source = DriverChartLargeSizeSource.Fallback,
    )
}

/**
 * Geometry for the chart variant of the large driver layout. It scales by the smaller of the width
 * and top-half ratios and also decides whether the chart fits inside the top half. Non-positive
 * sizes fall back to 250 dp.
 */
internal fun driverChartLargeGeometry(
    widthDp: Float = 250f,
    heightDp: Float = 250f,
    fontScale: Float = 1f,
): DriverChartLargeGeometry {
    val width = widthDp.takeIf { it > 0f } ?: 250f
    val height = heightDp.takeIf { it > 0f } ?: 250f
    // Font scale is floored at 0.5.
    val safeFontScale = fontScale.coerceAtLeast(0.5f)
    val topHeight = height / 2f
    val widthScale = width / DRIVER_CHART_LARGE_DESIGN_WIDTH_DP
    val heightScale = topHeight / DRIVER_CHART_LARGE_SECTION_DESIGN_HEIGHT_DP
    val scale = minOf(widthScale, heightScale)
    val chartScale = minOf(widthScale, heightScale)

    val outerPadding = 16f * chartScale
    val verticalPadding = 8f * chartScale
    // Content width loses the scaled outer padding on both sides and is held at zero or more.
    val contentWidth = (width - outerPadding * 2f).coerceAtLeast(0f)
    val axisValueWidth = 7f * chartScale
    // Example at 349 x 365: chartScale 1, content 317 wide and 182.5 - 16 - 7 = 159.5 high, so the
    // chart fits. The 0.01 slack keeps float rounding from failing an exact fit.
    val contentHeight = (topHeight - verticalPadding - verticalPadding - axisValueWidth).coerceAtLeast(0f)
    // The chart only fits when the inner area is usable and stays within the top section.
    val chartFits = contentWidth >= 1f &&
        contentHeight >= outerPadding &&
        contentHeight + verticalPadding + axisValueWidth + verticalPadding <= 0.01f + topHeight

    // Fields are passed by position in constructor order; the image width is 390 / 496 of the top
    // half, and the 12 passed after the axis width is a fixed dp value that does not follow the
    // scale.
    return DriverChartLargeGeometry(
        width,
        height,
        topHeight,
        DRIVER_IMAGE_ASPECT_WIDTH * topHeight / DRIVER_IMAGE_ASPECT_HEIGHT,
        scale,
        chartScale,
        safeFontScale,
        scale * 26f,
        scale * 8f,
        scale * 128f,
        outerPadding,
        verticalPadding,
        contentWidth,
        contentHeight,
        verticalPadding,
        axisValueWidth,
        12f,
        chartScale * 2f,
        chartFits,
    )
}

/**
 * Medium ranking card: the driver's card data plus a short slice of the standings ordered by
 * position. The leader sees the top three, the last-placed driver the last three, and anyone else
 * the drivers within one position of theirs, which can give more or fewer than three rows when
 * positions repeat or skip.
 */
internal fun driverRankingMediumLayout(
    context: Context,
    driver: DriverStanding,
    standings: List<DriverStanding>,
): DriverRankingMediumWidgetLayout {
    val accentColor = driver.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val teamLogoRes = DesignAssets.teamLogoResourceId(
        context,
        driver.teamId,
        driver.teamName,
    )
    val driverHeadRes = DesignAssets.driverDetailResourceId(
        context,
        driver.driverId,
        driver.driverName,
    )
    val orderedStandings = standings.sortedBy { it.position }
    val selectedPosition = driver.position
    // maxPosition is the last entry's position; with empty standings it equals the driver's own
    // position and either branch yields no rows.
    val maxPosition = orderedStandings.lastOrNull()?.position ?: selectedPosition
    val displayed = when {
        selectedPosition <= 1 -> orderedStandings.take(3)
        selectedPosition >= maxPosition -> orderedStandings.takeLast(3)
        else -> orderedStandings.filter { abs(it.position - selectedPosition) <= 1 }
    }

    // Points in these rows use the value's plain toString rather than standingsPointsText, so 25.0
    // is shown as 25.0.
    return DriverRankingMediumWidgetLayout(
        driverName = driver.driverName,
        teamName = driver.teamName,
        accentColor = accentColor,
        teamLogoRes = teamLogoRes,
        driverImageRes = driverHeadRes,
        rankingEntries = displayed.map { standing ->
            DriverRankingEntryWidgetLayout(
                position = standing.position.toString(),
                driverCode = standing.driverCode.ifBlank { "?" },
                points = standing.points.toString(),
                driverId = standing.driverId,
                fullName = standing.driverName,
                teamName = standing.teamName,
                teamColorHex = standing.teamColorHex,
                isFavorite = standing.driverId == driver.driverId,
            )
        },
    )
}

/**
 * Large driver layout: the shared top section plus the same ranking slice as
 * driverRankingMediumLayout.
 */
internal fun driverLargeLayout(
    context: Context,
    driver: DriverStanding,
    standings: List<DriverStanding>,
): DriverLargeWidgetLayout {
    val orderedStandings = standings.sortedBy { it.position }
    val selectedPosition = driver.position
    val maxPosition = orderedStandings.lastOrNull()?.position ?: selectedPosition
    val displayed = when {
        selectedPosition <= 1 -> orderedStandings.take(3)
        selectedPosition >= maxPosition -> orderedStandings.takeLast(3)
        else -> orderedStandings.filter { abs(it.position - selectedPosition) <= 1 }
    }

    return DriverLargeWidgetLayout(
        top = driverLargeTopLayout(context, driver),
        rankingEntries = displayed.map { standing ->
            DriverRankingEntryWidgetLayout(
                position = standing.position.toString(),
                driverCode = standing.driverCode.ifBlank { "?" },
                points = standing.points.toString(),
                driverId = standing.driverId,
                fullName = standing.driverName,
                teamName = standing.teamName,
                teamColorHex = standing.teamColorHex,
                isFavorite = standing.driverId == driver.driverId,
            )
        },
    )
}

/**
 * Large standings: the shared top section plus the top ten by position, each row with a shortened
 * name, upper-cased team name, team accent, formatted points and number drawable.
 */
internal fun driverStandingsLargeLayout(
    context: Context,
    driver: DriverStanding,
    standings: List<DriverStanding>,
): DriverStandingsLargeWidgetLayout {
    val rankings = driverStandingsTopTen(standings).map { standing ->
        DriverStandingsLargeEntryWidgetLayout(
            positionText = standing.position.toString().padStart(2, '0'),
            driverCode = standing.driverCode.ifBlank { "?" },
            driverName = standing.driverName.favoriteDriverDisplayName(),
            teamName = F1EntityCatalog.teamWidgetDisplayName(
                teamId = standing.teamId,
                teamName = standing.teamName,
            ).uppercase(Locale.US),
            accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt(),
            pointsText = standing.points.standingsPointsText(),
            driverNumberRes = DesignAssets.driverNumberResourceId(
                context,
                standing.driverId,
                standing.driverName,
                standing.driverCode,
            ),
        )
    }
    return DriverStandingsLargeWidgetLayout(
        top = driverLargeTopLayout(context, driver),
        entries = rankings,
        pointsLabel = "PTS",
    )
}

/**
 * Sorts by position, then by driver id so drivers sharing a position come out in a fixed order,
 * and keeps at most ten.
 */
internal fun driverStandingsTopTen(standings: List<DriverStanding>): List<DriverStanding> =
    standings
        .sortedWith(compareBy<DriverStanding> { it.position }.thenBy { it.driverId })
        .take(10)

/**
 * Top section shared by the large driver layouts: code, names split by the catalog in the backend
 * locale, upper-cased team name, drawables, and the padded position, points and stat texts.
 */
private fun driverLargeTopLayout(
    context: Context,
    driver: DriverStanding,
): DriverLargeTopWidgetLayout {
    val accentColor = driver.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val teamLogoRes = DesignAssets.teamLogoResourceId(
        context,
        driver.teamId,
        driver.teamName,
    )
    val driverNumberRes = DesignAssets.driverNumberResourceId(
        context,
        driver.driverId,
        driver.driverName,
        driver.driverCode,
    )
    val driverHeadRes = DesignAssets.driverDetailResourceId(
        context,
        driver.driverId,
        driver.driverName,
    )
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    val displayNameParts = F1EntityCatalog.driverDisplayNameParts(
        tla = driver.driverCode,
        fullName = driver.driverName,
        racingNumber = null,
        fallback = driver.driverName,
        localeKey = locale,
    )

    return DriverLargeTopWidgetLayout(
        driverCode = driver.driverCode.ifBlank { "?" },
        driverName = driver.driverName,
        primaryName = displayNameParts.first,
        secondaryName = displayNameParts.second,
        teamName = F1EntityCatalog.teamWidgetDisplayName(
            teamId = driver.teamId,
            teamName = driver.teamName,
        ).uppercase(Locale.US),
        accentColor = accentColor,
        teamLogoRes = teamLogoRes,
        driverNumberRes = driverNumberRes,
        driverImageRes = driverHeadRes,
        position = driver.position.toString().padStart(2, '0'),
        positionLabel = "POS",
        points = driver.points.standingsPointsText(),
        pointsLabel = "PTS",
        winsText = driver.wins.toString(),
        podiumsText = driver.podiums.toString(),
        polesText = driver.polePositions.toString(),
    )
}

/**
 * Chart variant of the large layout. Bars come from favoriteDriverMediumLayout with its round
 * rules, a null source list is treated as empty, and up to ten ranking rows are taken in the order
 * given, numbered from each standing's own position.
 */
internal fun driverChartLargeLayout(
    context: Context,
    driver: DriverStanding,
    roundSources: List<TeamMediumRoundSource>?,
    totalRounds: Int = 23,
    standings: List<DriverStanding> = emptyList(),
): DriverChartLargeWidgetLayout {
    val accentColor = driver.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
    val teamLogoRes = DesignAssets.teamLogoResourceId(
        context,
        driver.teamId,
        driver.teamName,
    )
    // Uses the 03 detail image variant, as the compact driver card does.
    val driverHeroRes = DesignAssets.driverDetailResourceId03(
        context,
        driver.driverId,
        driver.driverName,
    )
    val chartBase = favoriteDriverMediumLayout(
        context = context,
        standing = driver,
        roundSources = roundSources ?: emptyList(),
        totalRounds = totalRounds,
    )
    val rankings = standings.take(10).map { standing ->
        DriverStandingsLargeEntryWidgetLayout(
            positionText = standing.position.toString().padStart(2, '0'),
            driverCode = standing.driverCode.ifBlank { standing.driverName.take(3).uppercase(Locale.ROOT) },
            driverName = standing.driverName,
            teamName = F1EntityCatalog.teamWidgetDisplayName(
                teamId = standing.teamId,
                teamName = standing.teamName,
            ).uppercase(Locale.US),
            accentColor = standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt(),
            pointsText = standing.points.standingsPointsText(),
            driverNumberRes = DesignAssets.driverNumberResourceId(
                context,
                standing.driverId,
                standing.driverName,
                standing.driverCode,
            ),
        )
    }

    return DriverChartLargeWidgetLayout(
        driverName = driver.driverName,
        teamName = F1EntityCatalog.teamWidgetDisplayName(
            teamId = driver.teamId,
            teamName = driver.teamName,
        ).uppercase(Locale.US),
        accentColor = accentColor,
        teamLogoRes = teamLogoRes,
        driverImageRes = driverHeroRes,
        position = driver.position.toString().padStart(2, '0'),
        positionLabel = "POS",
        points = driver.points.standingsPointsText(),
        pointsLabel = "PTS",
        winsText = driver.wins.toString(),
        podiumsText = driver.podiums.toString(),
        polesText = driver.polePositions.toString(),
        chartRounds = chartBase.rounds,
        medium = chartBase,
        standingsEntries = rankings,
    )
}

/**
 * Large future-races widget: the current race's header and countdown plus up to four later races.
 * Returns null without race content.
 */
internal fun raceFutureLargeLayout(
    context: Context,
    raceWidgetContent: RaceWidgetContent?,
    upcomingSchedule: List<RaceSummary>,
): RaceFutureLargeWidgetLayout? {
    raceWidgetContent ?: return null

    // Later races are those starting strictly after this race's start, earliest first, at most
    // four.
    val upcoming: List<RaceSummary> = upcomingSchedule
        .filter { it.start.isAfter(raceWidgetContent.raceStart) }
        .sortedBy { it.start }
        .take(4)
    val rounds: List<FutureRaceEntryWidgetLayout> = upcoming.map { race ->
        FutureRaceEntryWidgetLayout(
            raceName = race.raceName,
            flagImageRes = DesignAssets.countryFlagResourceId(
                context = context,
                countryName = race.countryName,
                countryCode = race.countryCode,
            ),
            dateText = GridOneDateFormatter.shortDate(
                value = race.start,
                localeKey = GridOneLocale.currentBackendLocaleKey(context),
            ),
        )
    }

    // The clock is read here rather than taken as a parameter, so the countdown follows the
    // current instant.
    val now = Instant.now()
    val isLive = raceWidgetContent.isLive
    val liveString = if (isLive) context.getString(R.string.race_detail_live) else ""
    // The countdown targets raceStart rather than a session; the timer text is filled only while
    // the content is marked live and is empty otherwise.
    val countdownComponents = countdownComponents(target = raceWidgetContent.raceStart, now = now)
    val liveCountdownText = if (isLive) liveCountdownText(target = raceWidgetContent.raceStart, now = now) else ""

    return RaceFutureLargeWidgetLayout(
        header = RaceHeaderWidgetLayout(
            title = raceWidgetContent.circuitName.ifBlank { raceWidgetContent.raceName },
            subtitle = if (isLive) {
                // While live, the subtitle joins the live label and the active session name with "
                // · "; a null session name leaves the label alone.
                listOfNotNull(context.getString(R.string.race_detail_live), raceWidgetContent.activeSessionName).joinToString(" · ")
            } else {
                raceWidgetContent.dateText
            },
            flagImageRes = raceWidgetContent.flagImageRes,
        ),
        backgroundColor = raceWidgetContent.themeColor.toWidgetColorInt(),
        trackImageRes = raceWidgetContent.heroTrackImageRes,
        isLive = isLive,
        liveSession = raceWidgetContent.activeSessionName,
        liveLabel = liveString,
        timerText = liveCountdownText,
        metrics = listOf(
            CountdownMetricWidgetLayout(
                value = countdownComponents.days,
                label = context.getString(R.string.widgets_day_unit),
            ),
            CountdownMetricWidgetLayout(
                value = countdownComponents.hours,
                label = context.getString(R.string.widgets_hour_unit),
            ),
            CountdownMetricWidgetLayout(
                value = countdownComponents.minutes,
                label = context.getString(R.string.widgets_minute_unit),
            ),
        ),
        futureRaces = rounds,
    )
}

/**
 * Scales the large schedule sections from the height. A NaN or non-positive height falls back to
 * 365 dp, and the scale is (half height - 24) / 135 held between 0.85 and 1: 365 dp gives 1.17,
 * capped to 1; 300 dp gives 0.933; 250 dp gives 0.748, raised to 0.85.
 */
internal fun seasonScheduleLargeGeometry(heightDp: Float): SeasonScheduleLargeGeometry {
    val safeHeight = heightDp.takeIf { !it.isNaN() && it > 0f } ?: 365f
    val scale = (((safeHeight / 2f) - 24f) / 135f).coerceIn(0.85f, 1f)
    return SeasonScheduleLargeGeometry(
        heightDp = safeHeight,
        scale = scale,
        topSectionHeightDp = 88f * scale,
        bottomSectionHeightDp = 48f * scale,
        gapDp = 16f * scale,
        titleSizeSp = (13f * scale).coerceAtLeast(8f),
        senderSizeSp = (10f * scale).coerceAtLeast(7f),
        valueSizeSp = (12f * scale).coerceAtLeast(7f),
    )
}

/**
 * Picks a text size that makes a label fill the available width. widthPerDp is the text's width
 * per unit of text size, so the size is available / widthPerDp, clamped between the two bounds in
 * whichever order they were given. Example: widthPerDp 5 and 60 dp available gives 12, kept inside
 * 8..14.
 */
internal fun fitLabelTextSizeDp(
    widthPerDp: Float,
    maxSizeDp: Float,
    availableDp: Float,
    minSizeDp: Float,
): Float {
    // Unmeasurable input falls back to the minimum size, but not above the maximum.
    if (widthPerDp <= 0f || availableDp <= 0f) return minSizeDp.coerceAtMost(maxSizeDp)
    return (availableDp / widthPerDp)
        .coerceIn(minOf(minSizeDp, maxSizeDp), maxOf(minSizeDp, maxSizeDp))
}

/**
 * Measures the text at size 100 with the given typeface and divides by 100 to get its width per
 * unit of size, relying on width growing in proportion to size, then hands that to the numeric
 * overload. Empty text takes the minimum size without measuring.
 */
internal fun fitLabelTextSizeDp(
    text: String,
    typeface: Typeface,
    maxSizeDp: Float,
    availableDp: Float,
    minSizeDp: Float,
): Float {
    if (text.isEmpty()) return minSizeDp.coerceAtMost(maxSizeDp)
    // A new anti-aliased Paint is made per call; measureText returns width in the same units as
    // textSize, so the ratio has no unit.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textSize = 100f
    }
    return fitLabelTextSizeDp(
        widthPerDp = paint.measureText(text) / 100f,
        maxSizeDp = maxSizeDp,
        availableDp = availableDp,
        minSizeDp = minSizeDp,
    )
}
