/*
 * Turns standings, race and season data into home-screen widget views. A typical render function
 * builds a layout object with the neighbouring layout helpers and renders pieces such as headers,
 * metrics and track images into bitmaps. Those pieces are collected as Parts, each a bitmap with a
 * dp offset and an optional dp size. composeCard scales the Parts onto one canvas at a clamped
 * device density, and bitmapWidget puts the result and a text summary into the widget's
 * RemoteViews. Card sizes come from the fixed dp constants below, except where a geometry is read
 * from the launcher's options bundle. Some kinds, such as the race schedule and season progress
 * ones, take a finished bitmap or view from a renderer instead of composing parts.
 */
package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.widget.RemoteViews
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds the RemoteViews of every home-screen widget. Each widget is one layout whose root takes
 * the click and whose image holds the card drawn by the renderers beside this file; the root's
 * content description carries the card's main text.
 */
internal object GridOneWidgetRemoteViews {
    /**
     * Fixed card sizes in dp. Small is square, medium keeps the small height at 349 dp wide, and
     * large keeps the medium width at 365 dp tall. A card bitmap is width times density in pixels,
     * so 349 dp at density 3 is 1047 px wide.
     */
    private const val SMALL_WIDTH_DP = 164f
    private const val SMALL_HEIGHT_DP = 164f
    private const val MEDIUM_WIDTH_DP = 349f
    private const val MEDIUM_HEIGHT_DP = 164f
    private const val LARGE_WIDTH_DP = 349f
    /**
     * The ratio LARGE_HEIGHT_DP / LARGE_WIDTH_DP is also what countdownCard uses to derive a large
     * card's height from the width the launcher reports.
     */
    private const val LARGE_HEIGHT_DP = 365f

    // ── Gate ────────────────────────────────────────────────────────────────

    fun renderSubscriptionGate(context: Context, size: WidgetPreviewSize): RemoteViews {
        // Only Small gets the small lock image and the shorter unlock string; every other size
        // gets the medium variants.
        val small = size == WidgetPreviewSize.Small
        // Unlike the other widgets, the gate sets a drawable and a string directly on the layout's
        // views instead of painting a card bitmap.
        return RemoteViews(context.packageName, R.layout.gridone_widget_subscription_gate).apply {
            setImageViewResource(
                R.id.widget_subscription_gate_image,
                if (small) R.drawable.lock_small_sub else R.drawable.lock_medium_sub,
            )
            setTextViewText(
                R.id.widget_subscription_gate_text,
                context.getString(if (small) R.string.widget_subscribe_unlock_small else R.string.widget_subscribe_unlock),
            )
        }
    }

    // ── Race schedule / track ───────────────────────────────────────────────

    fun renderRaceTrackSmall(
        context: Context,
        item: WidgetPreviewItem = raceTrackSmallWidgetItem(),
        content: RaceWidgetContent?,
    ): RemoteViews {
        // The content may be null and is passed to the schedule builder as it is; the description
        // falls back to the item's kind label when there is no race name.
        val layout = RaceScheduleRenderer.buildRaceScheduleLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_track,
            R.id.widget_small_track_root,
            R.id.widget_small_track_image,
            RaceScheduleRenderer.renderRaceTrackSmallBitmap(context, layout),
            content?.raceName ?: context.getString(item.kindLabelRes),
        )
    }

    /**
     * Without content this version sets no content description, because bitmapWidget skips a null
     * description.
     */
    fun renderRaceTrackScheduleMedium(context: Context, content: RaceWidgetContent?): RemoteViews {
        val layout = RaceScheduleRenderer.buildRaceScheduleLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_medium_track_schedule,
            R.id.widget_root,
            R.id.widget_medium_track_schedule_image,
            RaceScheduleRenderer.renderRaceTrackScheduleMediumBitmap(context, layout),
            content?.raceName,
        )
    }

    /**
     * Draws the same medium track-schedule bitmap as renderRaceTrackScheduleMedium, but with its
     * own layout and view ids and with the kind-label fallback in the description.
     */
    fun renderRaceSessionStackMedium(
        context: Context,
        item: WidgetPreviewItem,
        content: RaceWidgetContent?,
    ): RemoteViews {
        val layout = RaceScheduleRenderer.buildRaceScheduleLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_medium_session_stack,
            R.id.widget_medium_session_stack_root,
            R.id.widget_medium_session_stack_image,
            RaceScheduleRenderer.renderRaceTrackScheduleMediumBitmap(context, layout),
            content?.raceName ?: context.getString(item.kindLabelRes),
        )
    }

    /**
     * The large race card reuses the shared schedule layout with the large bitmap; null content
     * leaves the description unset.
     */
    fun renderRaceLarge(context: Context, content: RaceWidgetContent?): RemoteViews {
        val layout = RaceScheduleRenderer.buildRaceScheduleLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_race,
            R.id.widget_large_root,
            R.id.widget_large_race_image,
            RaceScheduleRenderer.renderRaceLargeBitmap(context, layout),
            content?.raceName,
        )
    }

    // ── Classic schedule ────────────────────────────────────────────────────

    fun renderClassicScheduleSmall(context: Context, content: RaceWidgetContent?): RemoteViews =
        classicSchedule(
            context, content, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
            R.layout.gridone_widget_small_classic_schedule,
            R.id.classic_schedule_small_root,
            R.id.classic_schedule_small_image,
        )

    fun renderClassicScheduleMedium(context: Context, content: RaceWidgetContent?): RemoteViews =
        classicSchedule(
            context, content, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
            R.layout.gridone_widget_medium_classic_schedule,
            R.id.classic_schedule_medium_root,
            R.id.classic_schedule_medium_image,
        )

    fun renderClassicScheduleLarge(context: Context, content: RaceWidgetContent?): RemoteViews =
        classicSchedule(
            context, content, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
            R.layout.gridone_widget_large_classic_schedule,
            R.id.classic_schedule_large_root,
            R.id.classic_schedule_large_image,
        )

    /**
     * Shared by the three classic schedule sizes, which differ only in dp size and view ids. The
     * layout is computed against the current Date, so the countdown figures are fixed at render
     * time and change only when the widget is rendered again.
     */
    private fun classicSchedule(
        context: Context,
        content: RaceWidgetContent?,
        widthDp: Float,
        heightDp: Float,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
    ): RemoteViews {
        val layout = ClassicScheduleRenderer.buildClassicScheduleLayout(context, content, Date())
        // The background is drawn at the card size. The four numbers after the card size scale
        // with it: for a 349 × 164 card they are 349, 131.2, 0 and −49.2.
        val background = ClassicScheduleRenderer.renderBackgroundBitmap(
            context, widthDp, heightDp, widthDp, heightDp * 0.8f, 0f, -heightDp * 0.3f, layout.glowColor,
        )
        // The header may use the card width less 16 dp on each side: 132 dp on a small card and
        // 317 dp on a medium one.
        val header = ClassicScheduleRenderer.renderHeaderBitmap(
            context, layout.displayCircuitName, layout.displayGrandPrixName, maxWidthDp = widthDp - 32f,
        )
        val target = layout.targetSession
        // The live label is passed only while the session is live; otherwise it is an empty
        // string, and the days, hours and minutes from the layout fill the block.
        val countdown = ClassicScheduleRenderer.renderCountdownBlockBitmap(
            context,
            target?.name.orEmpty(),
            if (layout.isLive) context.getString(R.string.race_detail_live) else "",
            layout.isLive,
            layout.countdownDays,
            layout.countdownHours,
            layout.countdownMins,
        )
        // A Part with no explicit size is drawn at its bitmap's own dp size, which is its pixels
        // divided by renderDensity.
        val parts = mutableListOf(Part(header, 16f, 16f))
        // Only cards wider than small get the track image, in a 120 × 80 dp box 16 dp from the top
        // and right edges; on a medium card its x is 349 − 16 − 120 = 213.
        if (widthDp > SMALL_WIDTH_DP) {
            ClassicScheduleRenderer.getTrimmedTrackBitmap(context, layout.trackImageRes).let { track ->
                parts += Part(track, widthDp - 16f - 120f, 16f, 120f, 80f)
            }
        }
        // The countdown is pinned 16 dp above the bottom. Its y is the card height − 16 − its own
        // dp height, measured with the same density composeCard draws with.
        parts += Part(countdown, 16f, heightDp - 16f - countdown.heightDp(context))
        return bitmapWidget(
            context, layoutRes, rootId, imageId,
            composeCard(context, widthDp, heightDp, background, parts),
            layout.displayGrandPrixName,
        )
    }

    // ── Scenery ─────────────────────────────────────────────────────────────

    fun renderRaceScenerySmall(context: Context, content: RaceWidgetContent?): RemoteViews {
        // The three scenery sizes share one layout builder and differ only in their bitmap
        // function and view ids; the content may be null.
        val layout = buildGrandPrixSceneryLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_scenery,
            R.id.widget_small_scenery_root,
            R.id.widget_small_scenery_image,
            grandPrixSceneryBitmap(context, layout),
            content?.raceName,
        )
    }

    fun renderRaceSceneryMedium(context: Context, content: RaceWidgetContent?): RemoteViews {
        val layout = buildGrandPrixSceneryLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_medium_scenery,
            R.id.widget_medium_scenery_root,
            R.id.widget_medium_scenery_image,
            grandPrixSceneryMediumBitmap(context, layout),
            content?.raceName,
        )
    }

    fun renderRaceSceneryLarge(context: Context, content: RaceWidgetContent?): RemoteViews {
        val layout = buildGrandPrixSceneryLayout(context, content)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_scenery,
            R.id.widget_large_scenery_root,
            R.id.widget_large_scenery_image,
            grandPrixSceneryLargeBitmap(context, layout),
            content?.raceName,
        )
    }

    // ── Countdown ───────────────────────────────────────────────────────────

    fun renderRaceCountdownSmall(
        context: Context,
        item: WidgetPreviewItem,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
    ): RemoteViews {
        // With null content no bitmap is set; only the kind label goes into the description.
        if (content == null) {
            return bitmapWidget(
                context,
                R.layout.gridone_widget_small_countdown,
                R.id.widget_small_countdown_root,
                R.id.widget_small_countdown_image,
                null,
                context.getString(item.kindLabelRes),
            )
        }
        // This layout supplies only the description text. The bitmap is drawn by
        // raceCountdownSmallBitmap directly from the same content and the same now.
        val layout = raceCountdownSmallLayout(context, content, now)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_countdown,
            R.id.widget_small_countdown_root,
            R.id.widget_small_countdown_image,
            raceCountdownSmallBitmap(context, content, now),
            countdownDescription(layout.header.title, layout.header.subtitle, layout.metrics, layout.isLive, layout.timerText),
        )
    }

    fun renderRaceCountdownMedium(
        context: Context,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
        appWidgetOptions: Bundle? = null,
    ): RemoteViews = countdownCard(
        context, content, now, appWidgetOptions,
        R.layout.gridone_widget_medium_countdown,
        R.id.widget_medium_countdown_root,
        R.id.widget_medium_countdown_image,
    )

    /**
     * The large countdown shares the medium geometry for its width; large = true makes
     * countdownCard scale the height by the large aspect ratio instead of taking the geometry's
     * height.
     */
    fun renderRaceCountdownLarge(
        context: Context,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
        options: Bundle? = null,
    ): RemoteViews = countdownCard(
        context, content, now, options,
        R.layout.gridone_widget_large_countdown,
        R.id.widget_large_countdown_root,
        R.id.widget_large_countdown_image,
        large = true,
    )

    /**
     * Builds the medium and large countdown cards from a geometry derived from the launcher's
     * widget options, so the card follows the widget's reported width. Null content gives a widget
     * with no bitmap and no description.
     */
    private fun countdownCard(
        context: Context,
        content: RaceWidgetContent?,
        now: Instant,
        options: Bundle?,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
        large: Boolean = false,
    ): RemoteViews {
        if (content == null) return bitmapWidget(context, layoutRes, rootId, imageId, null, null)
        // options may be null. raceCountdownMediumGeometry is called on the nullable bundle and
        // supplies the card size and every text size and spacing used below.
        val geometry = options.raceCountdownMediumGeometry()
        val widthDp = geometry.widthDp
        // A large card's height is width × 365 / 349, so a 300 dp wide widget gets about 313.75
        // dp. A medium card takes the geometry's own height.
        val heightDp = if (large) geometry.widthDp * LARGE_HEIGHT_DP / LARGE_WIDTH_DP else geometry.heightDp
        val layout = raceCountdownMediumLayout(context, content, now)
        val background = raceCountdownMediumBackgroundBitmap(context, content.themeColor, geometry)
        val header = RaceScheduleRenderer.renderCountdownHeaderBitmap(
            context,
            content.circuitName,
            layout.subtitle,
            maxWidthDp = geometry.headerWidthDp,
            titleSizeSp = geometry.titleTextSp,
            subtitleSizeSp = geometry.dateTextSp,
        )
        // While live, the body is one label plus the running timer; otherwise it is the layout's
        // metric columns, each a value over its label.
        val body = if (layout.isLive) {
            RaceScheduleRenderer.renderCountdownLiveTimerBitmap(
                context,
                context.getString(R.string.race_detail_live),
                layout.timerText,
                digitSp = geometry.liveTimerTextSp,
            )
        } else {
            RaceScheduleRenderer.renderCountdownColumnsBitmap(
                context,
                layout.metrics.map { it.value to it.label },
                digitSp = geometry.metricValueTextSp,
                labelSp = geometry.metricLabelTextSp,
                columnWidthDp = geometry.metricWidthDp,
                gapDp = geometry.metricGapDp,
            )
        }
        // The header is inset headerTopDp from both the top and the left edge. The body's left
        // edge is metricsStartDp, and its bottom sits metricsBottomDp above the card's bottom.
        val parts = mutableListOf(
            Part(header, geometry.headerTopDp, geometry.headerTopDp),
            Part(body, geometry.metricsStartDp, heightDp - geometry.metricsBottomDp - body.heightDp(context)),
        )
        // A failed track load is caught and simply leaves the track out. The track is a square set
        // trackEndDp from the right and centred vertically: width 349, end 16 and size 100 give x
        // 233, and height 164 gives y 32.
        runCatching { ClassicScheduleRenderer.getTrimmedTrackBitmap(context, content.trackImageRes) }.getOrNull()?.let { track ->
            parts += Part(
                track,
                widthDp - geometry.trackEndDp - geometry.trackSizeDp,
                (heightDp - geometry.trackSizeDp) / 2f,
                geometry.trackSizeDp,
                geometry.trackSizeDp,
            )
        }
        // The description leads with the race name, while the header shows the circuit name.
        return bitmapWidget(
            context, layoutRes, rootId, imageId,
            composeCard(context, widthDp, heightDp, background, parts),
            countdownDescription(content.raceName, layout.subtitle, layout.metrics, layout.isLive, layout.timerText),
        )
    }

    // ── Hero ────────────────────────────────────────────────────────────────

    fun renderRaceHeroSmall(
        context: Context,
        item: WidgetPreviewItem,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
    ): RemoteViews = heroCard(
        context, item, content, now, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
        R.layout.gridone_widget_small_hero,
        R.id.widget_small_hero_root,
        R.id.widget_small_hero_image,
    )

    fun renderRaceHeroMedium(
        context: Context,
        item: WidgetPreviewItem,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
    ): RemoteViews = heroCard(
        context, item, content, now, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
        R.layout.gridone_widget_medium_hero,
        R.id.widget_medium_hero_root,
        R.id.widget_medium_hero_image,
    )

    /**
     * Shared by the small and medium hero cards. It lays out a background, a header centred at the
     * top and countdown columns centred at the bottom; both pieces are measured first so they can
     * be centred.
     */
    private fun heroCard(
        context: Context,
        item: WidgetPreviewItem,
        content: RaceWidgetContent?,
        now: Instant,
        widthDp: Float,
        heightDp: Float,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
    ): RemoteViews {
        val presentation = resolveRaceHeroPresentation(context, content, now)
        // Any width beyond the small one counts as medium. This flag and isZh are passed on to
        // both hero renderers.
        val isMedium = widthDp > SMALL_WIDTH_DP
        // Any backend locale key starting with "zh" sets isZh.
        val isZh = GridOneLocale.currentBackendLocaleKey(context).startsWith("zh")
        val background = RaceScheduleRenderer.renderHeroBackgroundBitmap(
            context, widthDp, heightDp, presentation.themeColor.toWidgetColorInt(),
        )
        val header = RaceScheduleRenderer.renderHeroHeaderBitmap(
            context, presentation.circuitSubtitle, presentation.grandPrixTitle, widthDp - 24f, isMedium, isZh,
        )
        val columns = RaceScheduleRenderer.renderHeroCountdownColumnsBitmap(
            context,
            presentation.days,
            presentation.hours,
            presentation.minutes,
            presentation.daysLabel,
            presentation.hoursLabel,
            presentation.minutesLabel,
            isMedium,
            isZh,
        )
        // Each piece is centred at x = (card width − its dp width) / 2, so a 120 dp header on a
        // 164 dp card starts at 22. The columns end 14 dp above the bottom.
        val parts = listOf(
            Part(header, (widthDp - header.widthDp(context)) / 2f, 14f),
            Part(columns, (widthDp - columns.widthDp(context)) / 2f, heightDp - 14f - columns.heightDp(context)),
        )
        // A blank grand prix title is replaced by the item's kind label; the title is followed by
        // the three value-and-label pairs.
        return bitmapWidget(
            context, layoutRes, rootId, imageId,
            composeCard(context, widthDp, heightDp, background, parts),
            listOf(
                presentation.grandPrixTitle.ifBlank { context.getString(item.kindLabelRes) },
                "${presentation.days} ${presentation.daysLabel}",
                "${presentation.hours} ${presentation.hoursLabel}",
                "${presentation.minutes} ${presentation.minutesLabel}",
            ).joinToString(" "),
        )
    }

    // ── Season progress ─────────────────────────────────────────────────────

    fun renderSeasonProgressBarSmall(
        context: Context,
        presentation: SeasonProgressBarPresentation,
        options: Bundle? = null,
    ): RemoteViews = bitmapWidget(
        context,
        R.layout.gridone_widget_small_season_progress_bar,
        R.id.widget_season_progress_bar_small_root,
        R.id.widget_season_progress_bar_small_image,
        SeasonProgressBarRenderer.renderSmallBitmap(context, presentation),
        "${presentation.percentText} ${presentation.summaryText}",
    )

    /**
     * Both bar sizes describe themselves as the percent text followed by the summary text.
     */
    fun renderSeasonProgressBarMedium(
        context: Context,
        presentation: SeasonProgressBarPresentation,
        options: Bundle? = null,
    ): RemoteViews = bitmapWidget(
        context,
        R.layout.gridone_widget_medium_season_progress_bar,
        R.id.widget_season_progress_bar_medium_root,
        R.id.widget_season_progress_bar_medium_image,
        SeasonProgressBarRenderer.renderMediumBitmap(context, presentation),
        "${presentation.percentText} ${presentation.summaryText}",
    )

    fun renderSeasonProgressSnapshotSmall(
        context: Context,
        layout: SeasonProgressMediumWidgetLayout?,
    ): RemoteViews {
        // A null layout falls back to the sample season layout, so the widget shows sample data
        // instead of an empty card.
        val snapshot = seasonProgressSnapshotSmallLayout(context, layout ?: sampleSeasonProgressMediumLayout(context))
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_season_progress_snapshot,
            R.id.season_progress_snapshot_root,
            R.id.season_progress_snapshot_image,
            seasonProgressSnapshotSmallBitmap(context, snapshot.progressFraction),
            "${snapshot.percentText} ${snapshot.focusRaceTitle}",
        )
    }

    fun renderSeasonProgressMedium(
        context: Context,
        layout: SeasonProgressMediumWidgetLayout?,
        options: Bundle?,
    ): RemoteViews {
        // Convenience form: a null options bundle becomes an empty Bundle, there is no small
        // variant, and the config intent is built with 0.
        val resolved = layout ?: sampleSeasonProgressMediumLayout(context)
        return SeasonProgressMediumCardRenderer(context, resolved).responsiveViews(
            options ?: Bundle(),
            null,
            widgetConfigPendingIntent(context, 0),
        )
    }

    /**
     * Full form: the caller supplies the real options, an optional small RemoteViews and its own
     * config intent; a null layout still falls back to the sample.
     */
    fun renderSeasonProgressMedium(
        context: Context,
        layout: SeasonProgressMediumWidgetLayout?,
        widgetOptions: Bundle,
        smallDesignVariant: RemoteViews?,
        configPendingIntent: PendingIntent,
    ): RemoteViews {
        val resolved = layout ?: sampleSeasonProgressMediumLayout(context)
        return SeasonProgressMediumCardRenderer(context, resolved).responsiveViews(
            widgetOptions,
            smallDesignVariant,
            configPendingIntent,
        )
    }

    // ── Favourite driver (overview, snapshot, graffiti, signature, flame) ───

    fun renderDriverOverviewSmall(context: Context, standing: DriverStanding?): RemoteViews {
        // The small overview passes no rows, and driverOverviewCard shows only position and points
        // at this width.
        val layout = driverOverviewLayout(context, standing)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_driver_overview,
            R.id.driver_overview_small_root,
            R.id.driver_overview_small_image,
            driverOverviewCard(context, layout, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, emptyList()),
            driverDescription(standing),
        )
    }

    fun renderDriverOverviewMedium(
        context: Context,
        standing: DriverStanding?,
        options: Bundle? = null,
    ): RemoteViews {
        val layout = driverOverviewLayout(context, standing)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_medium_driver_overview,
            R.id.driver_overview_medium_root,
            R.id.driver_overview_medium_image,
            driverOverviewCard(context, layout, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, emptyList()),
            driverDescription(standing),
        )
    }

    fun renderDriverOverviewLarge(
        context: Context,
        favoriteDriver: DriverStanding?,
        standings: List<DriverStanding>,
    ): RemoteViews {
        val layout = driverOverviewLayout(context, favoriteDriver)
        // The large overview lists at most six rows taken from the top ten, with positions
        // zero-padded to two digits, so 3 becomes 03.
        val rows = driverStandingsTopTen(standings).take(6).map { row ->
            standingRow(row.position.toString().padStart(2, '0'), row.driverName, row.points.standingsPointsText())
        }
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_driver_overview,
            R.id.driver_overview_large_root,
            R.id.driver_overview_large_image,
            driverOverviewCard(context, layout, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, rows),
            driverDescription(favoriteDriver),
        )
    }

    /**
     * Without a driver every field falls back: a white accent, "--" for position and points, no
     * number image and no head image.
     */
    fun renderFavoriteDriverSnapshotSmall(context: Context, driver: DriverStanding?): RemoteViews {
        val layout = driver?.let { favoriteDriverSnapshotSmallLayout(context, it) }
        val accent = layout?.accentColor ?: Color.WHITE
        val metrics = listOf(
            (layout?.position ?: "--") to "POS",
            (layout?.points ?: "--") to "PTS",
        )
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_favorite_driver_snapshot,
            R.id.favorite_driver_snapshot_root,
            R.id.favorite_driver_snapshot_image,
            driverCard(
                context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
                favoriteDriverSnapshotBackgroundBitmap(context, accent, layout?.driverNumberImageRes),
                null, layout?.driverHeadImageRes, metrics, emptyList(),
            ),
            driverDescription(driver),
        )
    }

    fun renderFavoriteDriverSnapshotMedium(context: Context, standing: DriverStanding?): RemoteViews {
        val layout = favoriteDriverSnapshotMediumLayout(context, standing)
        return bitmapWidget(
            context,
            R.layout.gridone_widget_medium_favorite_driver_snapshot,
            R.id.favorite_driver_snapshot_medium_root,
            R.id.favorite_driver_snapshot_medium_image,
            snapshotCard(
                context, layout, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
                favoriteDriverSnapshotMediumBackgroundBitmap(context, layout.accentColor, layout.driverNumberRes),
                emptyList(),
            ),
            driverDescription(standing),
        )
    }

    /**
     * The large snapshot draws the medium snapshot's fields plus one text row per standings entry,
     * with the favourite's row marked by standingRow.
     */
    fun renderFavoriteDriverSnapshotLarge(
        context: Context,
        favoriteDriver: DriverStanding?,
        standings: List<DriverStanding>,
    ): RemoteViews {
        val layout = favoriteDriverSnapshotLargeLayout(context, favoriteDriver, standings)
        val rows = layout.standings.map { standingRow(it.position, it.driverName, it.points, it.isFavorite) }
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_favorite_driver_snapshot,
            R.id.favorite_driver_snapshot_large_root,
            R.id.favorite_driver_snapshot_large_image,
            snapshotCard(
                context, layout.medium, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
                favoriteDriverSnapshotLargeBackgroundBitmap(context, layout.medium.accentColor, layout.medium.driverNumberRes),
                rows,
            ),
            driverDescription(favoriteDriver),
        )
    }

    /**
     * The name lines use team, code and display name. With no driver there are no name lines, and
     * the single metric reads "--" with the label "POS".
     */
    fun renderFavoriteDriverHeroSmall(context: Context, standing: DriverStanding?): RemoteViews {
        val layout = standing?.let { favoriteDriverHeroSmallLayout(context, it) }
        return bitmapWidget(
            context,
            R.layout.gridone_widget_small_favorite_driver_hero,
            R.id.favorite_driver_hero_root,
            R.id.favorite_driver_hero_image,
            driverCard(
                context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
                favoriteDriverHeroBackgroundBitmap(context, layout?.accentColor ?: Color.WHITE),
                layout?.let { NameLines(it.teamName, it.driverCode, it.displayName, it.accentColor) },
                layout?.driverImageRes,
                listOf((layout?.position ?: "--") to (layout?.positionLabel ?: "POS")),
                emptyList(),
            ),
            driverDescription(standing),
        )
    }

    /**
     * With a driver, the whole card comes from favoriteDriverStatsMediumBitmap. Only the empty
     * case goes through driverCard, with no background, name or image and a single "--" POS pair.
     */
    fun renderFavoriteDriverStatsMedium(
        context: Context,
        standing: DriverStanding?,
        options: Bundle? = null,
    ): RemoteViews = bitmapWidget(
        context,
        R.layout.gridone_widget_medium_favorite_driver_stats,
        R.id.favorite_driver_stats_root,
        R.id.favorite_driver_stats_image,
        standing?.let { favoriteDriverStatsMediumBitmap(context, it) }
            ?: driverCard(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, null, null, null, listOf("--" to "POS"), emptyList()),
        driverDescription(standing),
    )

    /**
     * The top block comes from the layout's top entry, with position and points pairs and one row
     * per entry below. A null driver leaves the rows empty and both metrics at "--".
     */
    fun renderDriverStandingsLarge(
        context: Context,
        driver: DriverStanding?,
        standings: List<DriverStanding>,
        options: Bundle?,
    ): RemoteViews {
        val layout = driver?.let { driverStandingsLargeLayout(context, it, standings) }
        val top = layout?.top
        val rows = layout?.entries.orEmpty().map { standingRow(it.positionText, it.driverName, it.pointsText) }
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_driver_standings,
            R.id.driver_standings_large_root,
            R.id.driver_standings_large_image,
            driverCard(
                context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
                favoriteDriverHeroBackgroundBitmap(context, top?.accentColor ?: Color.WHITE),
                top?.let { NameLines(it.teamName, it.primaryName, it.secondaryName, it.accentColor) },
                top?.driverImageRes,
                listOf(
                    (top?.position ?: "--") to (top?.positionLabel ?: "POS"),
                    (top?.points ?: "--") to (top?.pointsLabel ?: "PTS"),
                ),
                rows,
            ),
            driverDescription(driver),
        )
    }

    /**
     * Overload without options; it delegates with null.
     */
    fun renderDriverStandingsLarge(
        context: Context,
        favoriteDriver: DriverStanding?,
        standings: List<DriverStanding>,
    ): RemoteViews = renderDriverStandingsLarge(context, favoriteDriver, standings, null)

    /**
     * The signature image resource is passed separately from the card, so signatureWidget can
     * place it in its own view above the card image.
     */
    fun renderDriverSignatureSmall(
        context: Context,
        appWidgetId: Int,
        standing: DriverStanding?,
        ownerClass: Class<out AppWidgetProvider> = FavoriteDriverAppWidgetProvider::class.java,
    ): RemoteViews {
        val layout = standing?.let { favoriteDriverSignatureSmallLayout(context, it) }
        return signatureWidget(
            context, appWidgetId, standing, ownerClass,
            R.layout.gridone_widget_small_driver_signature,
            R.id.favorite_driver_signature_small_root,
            R.id.favorite_driver_signature_small_image,
            R.id.favorite_driver_signature_small_signature,
            layout?.signatureImageRes,
            driverCard(
                context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
                favoriteDriverHeroBackgroundBitmap(context, layout?.accentColor ?: Color.WHITE),
                null, layout?.driverImageRes, emptyList(), emptyList(),
            ),
        )
    }

    fun renderDriverSignatureMedium(
        context: Context,
        appWidgetId: Int,
        standing: DriverStanding?,
        widgetProviderClass: Class<out AppWidgetProvider> = FavoriteDriverAppWidgetProvider::class.java,
    ): RemoteViews {
        val layout = standing?.let { favoriteDriverSignatureMediumLayout(context, it) }
        return signatureWidget(
            context, appWidgetId, standing, widgetProviderClass,
            R.layout.gridone_widget_medium_driver_signature,
            R.id.favorite_driver_signature_medium_root,
            R.id.favorite_driver_signature_medium_image,
            R.id.favorite_driver_signature_medium_signature,
            layout?.signatureImageRes,
            signatureCard(context, layout, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, emptyList()),
        )
    }

    fun renderDriverSignatureLarge(
        context: Context,
        appWidgetId: Int,
        favoriteDriver: DriverStanding?,
        standings: List<DriverStanding>,
        options: Bundle? = null,
        providerClass: Class<out AppWidgetProvider> = FavoriteDriverAppWidgetProvider::class.java,
    ): RemoteViews {
        // Rows come from the large layout's standings list; a null favourite driver gives no
        // layout and therefore no rows.
        val layout = favoriteDriver?.let { favoriteDriverSignatureLargeLayout(context, it, standings) }
        val rows = layout?.standings.orEmpty().map { standingRow(it.positionText, it.driverName, it.pointsText) }
        return signatureWidget(
            context, appWidgetId, favoriteDriver, providerClass,
            R.layout.gridone_widget_large_driver_signature,
            R.id.favorite_driver_signature_large_root,
            R.id.favorite_driver_signature_large_image,
            R.id.favorite_driver_signature_large_signature,
            layout?.medium?.signatureImageRes,
            signatureCard(context, layout?.medium, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, rows),
        )
    }

    /**
     * Small passes a null portrait to flameWidget, so its card has no driver photo and the
     * portrait is set separately below.
     */
    fun renderFavoriteDriverFlameSmall(
        context: Context,
        appWidgetId: Int,
        driver: DriverStanding?,
        portraitBitmap: Bitmap? = null,
    ): RemoteViews = flameWidget(
        context, appWidgetId, driver, emptyList(), SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
        R.layout.gridone_widget_small_driver_flame,
        R.id.favorite_driver_flame_small_root,
        R.id.favorite_driver_flame_small_image,
        R.id.favorite_driver_flame_small_box,
        WidgetPreviewSize.Small,
        null,
    ).apply {
        // The small layout shows the portrait in its own image view, whereas medium and large draw
        // it into the card bitmap through flameWidget.
        portraitBitmap?.let { setImageViewBitmap(R.id.favorite_driver_flame_small_driver, it) }
    }

    fun renderFavoriteDriverFlameMedium(
        context: Context,
        appWidgetId: Int,
        driver: DriverStanding?,
        portraitBitmap: Bitmap?,
    ): RemoteViews = flameWidget(
        context, appWidgetId, driver, emptyList(), MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
        R.layout.gridone_widget_medium_driver_flame,
        R.id.favorite_driver_flame_medium_root,
        R.id.favorite_driver_flame_medium_image,
        R.id.favorite_driver_flame_medium_box,
        WidgetPreviewSize.Medium,
        portraitBitmap,
    )

    fun renderFavoriteDriverFlameLarge(
        context: Context,
        appWidgetId: Int,
        driver: DriverStanding?,
        standings: List<DriverStanding>,
        portraitBitmap: Bitmap?,
    ): RemoteViews = flameWidget(
        context, appWidgetId, driver, standings, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
        R.layout.gridone_widget_large_driver_flame,
        R.id.favorite_driver_flame_large_root,
        R.id.favorite_driver_flame_large_image,
        R.id.favorite_driver_flame_large_box,
        WidgetPreviewSize.Large,
        portraitBitmap,
    )

    /** Team line in the accent colour above the two name lines, as the overview header draws it. */
    private class NameLines(val team: String, val given: String, val family: String, val accent: Int)

    /**
     * Describes one driver as name, "P" plus position, and formatted points; a null standing gives
     * "--".
     */
    private fun driverDescription(standing: DriverStanding?): String = standing?.let {
        listOf(it.driverName, "P${it.position}", "${it.points.standingsPointsText()} PTS").joinToString(" · ")
    } ?: "--"

    /**
     * A highlighted row gets a leading marker. For example, ("03", "Name", "120") gives "03  Name
     * 120 PTS".
     */
    private fun standingRow(position: String, name: String, points: String, highlighted: Boolean = false) =
        (if (highlighted) "▶ " else "") + "$position  $name  $points PTS"

    /**
     * Picks the background and the metric set by width. A small card gets the accent background
     * and two metrics; a wider card gets the grid background, five metrics and a right-hand
     * surface card.
     */
    private fun driverOverviewCard(
        context: Context,
        layout: DriverOverviewLayout,
        widthDp: Float,
        heightDp: Float,
        rows: List<String>,
    ): Bitmap {
        val background = if (widthDp > SMALL_WIDTH_DP) {
            driverOverviewGridBackgroundBitmap(context, widthDp, heightDp)
        } else {
            driverOverviewSmallBackgroundBitmap(context, layout.accentColor)
        }
        val metrics = buildList {
            add(layout.position to "POS")
            add(layout.points to "PTS")
            if (widthDp > SMALL_WIDTH_DP) {
                add(layout.wins to "WINS")
                add(layout.podiums to "PODIUMS")
                add(layout.poles to "POLES")
            }
        }
        return driverCard(
            context, widthDp, heightDp, background,
            NameLines(layout.teamName, layout.driverGivenName, layout.driverFamilyName, layout.accentColor),
            layout.driverImageRes, metrics, rows,
            rightCard = if (widthDp > SMALL_WIDTH_DP) driverOverviewRightCardBackgroundBitmap(context, layout.surfaceColor) else null,
        )
    }

    /**
     * Draws five metrics in one row. Both callers pass medium or large sizes, with their own
     * backgrounds.
     */
    private fun snapshotCard(
        context: Context,
        layout: FavoriteDriverSnapshotMediumWidgetLayout,
        widthDp: Float,
        heightDp: Float,
        background: Bitmap,
        rows: List<String>,
    ): Bitmap = driverCard(
        context, widthDp, heightDp, background,
        NameLines(layout.teamName, layout.driverGivenName, layout.driverFamilyName, layout.accentColor),
        layout.driverHeadImageRes,
        listOf(
            layout.position to layout.positionLabel,
            layout.points to layout.pointsLabel,
            layout.wins to "WINS",
            layout.podiums to "PODIUMS",
            layout.poles to "POLES",
        ),
        rows,
    )

    /**
     * A null layout gives no name lines, no image and "--" metrics over the white-accent hero
     * background.
     */
    private fun signatureCard(
        context: Context,
        layout: FavoriteDriverSignatureMediumWidgetLayout?,
        widthDp: Float,
        heightDp: Float,
        rows: List<String>,
    ): Bitmap = driverCard(
        context, widthDp, heightDp,
        favoriteDriverHeroBackgroundBitmap(context, layout?.accentColor ?: Color.WHITE),
        layout?.let { NameLines(it.teamName, it.driverCode, it.driverName, it.accentColor) },
        layout?.driverImageRes,
        listOf(
            (layout?.position ?: "--") to (layout?.positionLabel ?: "POS"),
            (layout?.points ?: "--") to (layout?.pointsLabel ?: "PTS"),
        ),
        rows,
    )

    /** The signature sits in its own ImageView so DriverSignatureReplay can swap its frames. */
    private fun signatureWidget(
        context: Context,
        appWidgetId: Int,
        standing: DriverStanding?,
        providerClass: Class<out AppWidgetProvider>,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
        @IdRes signatureId: Int,
        signatureRes: Int?,
        card: Bitmap,
    ): RemoteViews {
        // An animation resolved for the driver takes the signature view's place; the static
        // signature image is used only when no animation exists.
        val animationRes = DriverSignatureAnimations.resolve(standing?.driverId, standing?.driverName, standing?.driverCode)
        return bitmapWidget(context, layoutRes, rootId, imageId, card, driverDescription(standing)).apply {
            (animationRes ?: signatureRes)?.let { setImageViewResource(signatureId, it) }
            // bind is called even when animationRes is null, with the provider class and the root
            // and signature view ids of this layout.
            DriverSignatureReplay.bind(
                context, appWidgetId, this, animationRes, providerClass,
                rootViewId = rootId,
                signatureViewId = signatureId,
            )
        }
    }

    private fun flameWidget(
        context: Context,
        appWidgetId: Int,
        driver: DriverStanding?,
        standings: List<DriverStanding>,
        widthDp: Float,
        heightDp: Float,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
        @IdRes boxId: Int,
        size: WidgetPreviewSize,
        portraitBitmap: Bitmap?,
    ): RemoteViews {
        // The layout is built even when driver is null, because driverOverviewLayout accepts a
        // nullable standing.
        val layout = driverOverviewLayout(context, driver)
        // Rows mark the favourite's own entry by driver id. Small and medium pass an empty
        // standings list, so they have no rows.
        val rows = driverStandingsTopTen(standings).take(6).map { row ->
            standingRow(row.position.toString().padStart(2, '0'), row.driverName, row.points.standingsPointsText(), row.driverId == driver?.driverId)
        }
        // No image resource is passed, so the only photo on the card is the portrait, and only
        // when one is given.
        val card = driverCard(
            context, widthDp, heightDp, driverOverviewGridBackgroundBitmap(context, widthDp, heightDp),
            NameLines(layout.teamName, layout.driverGivenName, layout.driverFamilyName, layout.accentColor),
            null,
            listOf(layout.position to "POS", layout.points to "PTS"),
            rows,
            portrait = portraitBitmap,
        )
        // Flame colours are looked up per driver and tinted onto the two flame image views of this
        // size with setColorFilter.
        val flames = DriverFlameColorCatalog.resolve(driver?.driverId, driver?.driverName, driver?.driverCode)
        return bitmapWidget(context, layoutRes, rootId, imageId, card, driverDescription(driver)).apply {
            val (left, right) = DriverFlameWidgetRenderer.flameViewIds(size)
            setInt(left, "setColorFilter", flames.leftColor)
            setInt(right, "setColorFilter", flames.rightColor)
            // Configuration click handling is bound to both the root and the box view of this
            // layout.
            DriverFlameWidgetRenderer.bindConfigurationClick(context, appWidgetId, this, rootId, boxId)
        }
    }

    /** Text bitmaps from DriverOverviewTextRenderer are drawn at a density clamped to 2–3.5. */
    private fun textPart(context: Context, bitmap: Bitmap, xDp: Float, yDp: Float): Part {
        // Worked example: a 300 × 60 px bitmap at device density 4 is measured at 3.5, about 85.7
        // × 17.1 dp; at density 1.5 it is measured at 2, giving 150 × 30 dp.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        return Part(bitmap, xDp, yDp, bitmap.width / density, bitmap.height / density)
    }

    /**
     * A null or 0 resource gives null, and any exception thrown while decoding is caught and also
     * gives null.
     */
    private fun drawableBitmap(context: Context, res: Int?): Bitmap? =
        res?.takeIf { it != 0 }?.let { runCatching { BitmapFactory.decodeResource(context.resources, it) }.getOrNull() }

    /**
     * Name header top left, the driver image on the right, the metric pairs along the bottom of
     * the top block, and on large cards the standings rows below it.
     */
    private fun driverCard(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        background: Bitmap?,
        name: NameLines?,
        imageRes: Int?,
        metrics: List<Pair<String, String>>,
        rows: List<String>,
        rightCard: Bitmap? = null,
        portrait: Bitmap? = null,
    ): Bitmap {
        // The top block is capped at the medium height of 164 dp; on large cards the space below
        // it holds the standings rows.
        val topHeight = if (heightDp > MEDIUM_HEIGHT_DP) MEDIUM_HEIGHT_DP else heightDp
        val parts = mutableListOf<Part>()
        // The right card fills the right half, inset 14 dp at the top, bottom and right: on 349 ×
        // 164 it is 160.5 × 136 dp at x 174.5.
        rightCard?.let { parts += Part(it, widthDp / 2f, 14f, widthDp / 2f - 14f, topHeight - 28f) }
        (portrait ?: drawableBitmap(context, imageRes))?.let { image ->
            val imageHeight = topHeight - 12f
            // The image is scaled to topHeight − 12 dp tall, keeps its aspect ratio and is set 6
            // dp from the right edge. A 200 × 300 px image on a medium card becomes 152 dp tall
            // and about 101.3 dp wide; coerceAtLeast(1) avoids a zero divisor.
            val imageWidth = imageHeight * image.width / image.height.coerceAtLeast(1)
            parts += Part(image, widthDp - imageWidth - 6f, 6f, imageWidth, imageHeight)
        }
        name?.let {
            parts += textPart(
                context,
                DriverOverviewTextRenderer.renderNameHeaderBitmap(context, it.team, it.given, it.family, it.accent),
                14f, 14f,
            )
        }
        // Metric pairs run left to right from x 14 with 10 dp gaps. Each is bottom-aligned 12 dp
        // above the top block's bottom, and only the size of the first textPart is kept.
        var x = 14f
        metrics.forEach { (value, label) ->
            val part = textPart(context, DriverOverviewTextRenderer.renderMetricPairBitmap(context, value, label, 18f, 8f), x, 0f)
            // The non-null assertions hold because textPart sets both widthDp and heightDp on
            // every Part it returns.
            parts += Part(part.bitmap, x, topHeight - 12f - part.heightDp!!, part.widthDp, part.heightDp)
            x += part.widthDp!! + 10f
        }
        // Rows start 8 dp below the top block and stack 6 dp apart, each as tall as its rendered
        // text; rows past the card height fall outside the canvas and are not drawn.
        var y = topHeight + 8f
        rows.forEach { row ->
            val part = textPart(context, DriverOverviewTextRenderer.renderSingleTextBitmap(context, row, 12f), 14f, y)
            parts += part
            y += part.heightDp!! + 6f
        }
        return composeCard(context, widthDp, heightDp, background, parts)
    }

    // ── Driver points, ranking, future races, season schedule ───────────────

    fun renderFavoriteDriverSmall(context: Context, standing: DriverStanding?): RemoteViews {
        // A local helper that binds this layout's ids, so the empty path and the filled path
        // produce the same layout.
        val views = { bitmap: Bitmap, description: String? ->
            bitmapWidget(
                context,
                R.layout.gridone_widget_small_favorite_driver,
                R.id.favorite_driver_small_root,
                R.id.favorite_driver_small_image,
                bitmap,
                description,
            )
        }
        // With no driver, the card is a dark grey points background with no text parts and no
        // description.
        standing ?: return views(driverPointsBackgroundBitmap(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, Color.DKGRAY), null)
        val layout = favoriteDriverSmallLayout(context, standing)
        val background = driverPointsBackgroundBitmap(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, layout.accentColor)
        return views(
            composeCard(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, background, driverSmallParts(context, standing, layout)),
            driverDescription(layout.driverName, layout.position, layout.positionLabel, layout.points, layout.pointsLabel),
        )
    }

    fun renderFavoriteDriverMedium(
        context: Context,
        standing: DriverStanding?,
        roundSources: List<TeamMediumRoundSource>?,
        totalRounds: Int,
    ): RemoteViews {
        val views = { bitmap: Bitmap, description: String? ->
            bitmapWidget(
                context,
                R.layout.gridone_widget_medium_favorite_driver,
                R.id.favorite_driver_medium_root,
                R.id.favorite_driver_medium_image,
                bitmap,
                description,
            )
        }
        standing ?: return views(driverPointsBackgroundBitmap(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, Color.DKGRAY), null)
        // Missing round sources become an empty list. The small layout inside the medium layout is
        // reused for the left half when present; otherwise it is built again.
        val layout = favoriteDriverMediumLayout(context, standing, roundSources.orEmpty(), totalRounds)
        val small = layout.small ?: favoriteDriverSmallLayout(context, standing)
        // The right half starts at the small card's width of 164 dp, so the left half holds
        // exactly the parts of the small card.
        val chartLeft = SMALL_WIDTH_DP
        val parts = driverSmallParts(context, standing, small).toMutableList()
        parts += textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(
                context,
                "${layout.winsText} ${layout.winsLabel}  ${layout.podiumsText} ${layout.podiumsLabel}  ${layout.polesText} ${layout.polesLabel}",
                10f,
            ),
            chartLeft,
            16f,
        )
        // The chart is rendered 349 − 16 − 164 = 169 dp wide and 92 dp tall and placed 16 dp above
        // the bottom, at y 56.
        parts += Part(
            driverPointsChartBitmap(context, layout.rounds, layout.accentColor, MEDIUM_WIDTH_DP - 16f - chartLeft, 92f),
            chartLeft,
            MEDIUM_HEIGHT_DP - 16f - 92f,
        )
        return views(
            composeCard(
                context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
                driverPointsBackgroundBitmap(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, layout.accentColor),
                parts,
            ),
            driverDescription(layout.driverName, small.position, small.positionLabel, layout.pointsText, layout.pointsLabel),
        )
    }

    fun renderDriverChartLarge(
        context: Context,
        favorite: DriverStanding?,
        roundSources: List<TeamMediumRoundSource>?,
        totalRounds: Int,
        standings: List<DriverStanding>,
        options: Bundle? = null,
    ): RemoteViews {
        // Geometry is read from the launcher options before the null check, because even the empty
        // card uses its width and height.
        val geometry = options.driverChartLargeResolvedGeometry(context).geometry
        val views = { bitmap: Bitmap, description: String? ->
            bitmapWidget(
                context,
                R.layout.gridone_widget_large_driver_chart,
                R.id.driver_chart_large_root,
                R.id.driver_chart_large_image,
                bitmap,
                description,
            )
        }
        favorite ?: return views(driverPointsBackgroundBitmap(context, geometry.widthDp, geometry.heightDp, Color.DKGRAY), null)
        val layout = driverChartLargeLayout(context, favorite, roundSources, totalRounds, standings)
        // The secondary name is passed as an empty string here, whereas renderDriverLarge passes
        // the layout's secondary name.
        val parts = driverTopParts(
            context,
            geometry.widthDp,
            geometry.halfHeightDp,
            geometry.driverImageWidthDp,
            layout.driverImageRes,
            layout.teamName,
            layout.driverName,
            "",
            layout.accentColor,
            layout.position,
            layout.positionLabel,
            layout.points,
            layout.pointsLabel,
            "${layout.winsText} WINS  ${layout.podiumsText} PODIUMS  ${layout.polesText} POLES",
        )
        // Standings text sits in a 16 dp row placed 16 dp above the bottom, and the chart's height
        // is measured against that row's top.
        val rowHeightDp = 16f
        val rowsTop = geometry.heightDp - 16f - rowHeightDp
        // When showChart is set, the chart spans from 8 dp below the half line to 16 dp above the
        // standings row, at least 1 dp tall; the row is drawn either way.
        if (geometry.showChart) {
            parts += Part(
                driverPointsChartBitmap(context, layout.chartRounds, layout.accentColor, geometry.chartWidthDp, 92f),
                geometry.chartHorizontalPaddingDp,
                geometry.halfHeightDp + 8f,
                geometry.chartWidthDp,
                (rowsTop - geometry.halfHeightDp - 16f).coerceAtLeast(1f),
            )
        }
        // Up to four entries share the width equally, so four entries get (349 − 32) / 4 = 79.25
        // dp each on a 349 dp card; coerceAtLeast(1) keeps an empty list from dividing by zero.
        val entries = layout.standingsEntries.take(4)
        val columnWidth = (geometry.widthDp - 32f) / entries.size.coerceAtLeast(1)
        // The favourite's column is tinted with the accent colour, matched by driver code rather
        // than driver id.
        entries.forEachIndexed { index, entry ->
            parts += textPart(
                context,
                DriverOverviewTextRenderer.renderSingleTextBitmap(
                    context,
                    "${entry.positionText} ${entry.driverCode} ${entry.pointsText}",
                    8f,
                    if (entry.driverCode == favorite.driverCode) layout.accentColor else Color.WHITE,
                ),
                16f + index * columnWidth,
                rowsTop,
            )
        }
        return views(
            composeCard(
                context, geometry.widthDp, geometry.heightDp,
                driverPointsBackgroundBitmap(context, geometry.widthDp, geometry.heightDp, layout.accentColor),
                parts,
            ),
            driverDescription(layout.driverName, layout.position, layout.positionLabel, layout.points, layout.pointsLabel),
        )
    }

    fun renderDriverRankingMedium(
        context: Context,
        driver: DriverStanding?,
        standings: List<DriverStanding>,
    ): RemoteViews {
        val views = { bitmap: Bitmap, description: String? ->
            bitmapWidget(
                context,
                R.layout.gridone_widget_medium_driver_ranking,
                R.id.driver_ranking_medium_root,
                R.id.driver_ranking_medium_image,
                bitmap,
                description,
            )
        }
        driver ?: return views(driverPointsBackgroundBitmap(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, Color.DKGRAY), null)
        val layout = driverRankingMediumLayout(context, driver, standings)
        val parts = mutableListOf<Part>()
        // The driver image fills a 120 dp wide strip from y 36 to the bottom; when decoding
        // returns null the image is simply left out.
        layout.driverImageRes?.let { res ->
            BitmapFactory.decodeResource(context.resources, res)?.let { parts += Part(it, 8f, 36f, 120f, MEDIUM_HEIGHT_DP - 36f) }
        }
        parts += textPart(context, DriverOverviewTextRenderer.renderSingleTextBitmap(context, layout.driverName, 16f), 16f, 12f)
        parts += textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(context, layout.teamName, 9f, layout.accentColor),
            16f,
            34f,
        )
        // Ranking rows start at x 176 and y 28, with 36 dp per row, to the right of the driver
        // image.
        parts += rankingRows(context, layout.rankingEntries, layout.accentColor, 176f, 28f, 36f)
        // The description joins the driver name and each ranking row's text with " · ".
        return views(
            composeCard(
                context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
                driverPointsBackgroundBitmap(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, layout.accentColor),
                parts,
            ),
            (listOf(layout.driverName) + layout.rankingEntries.map(::rankingRowText)).joinToString(" · "),
        )
    }

    fun renderDriverLarge(
        context: Context,
        driver: DriverStanding?,
        otherDrivers: List<DriverStanding>,
        options: Bundle?,
    ): RemoteViews {
        // As in the chart card, the geometry comes from the options and is read first so that the
        // empty card can use its size.
        val geometry = options.driverLargeAdaptiveResolvedGeometry(context).geometry
        val views = { bitmap: Bitmap, description: String? ->
            bitmapWidget(
                context,
                R.layout.gridone_widget_large_driver,
                R.id.driver_large_root,
                R.id.driver_large_image,
                bitmap,
                description,
            )
        }
        driver ?: return views(driverPointsBackgroundBitmap(context, geometry.widthDp, geometry.heightDp, Color.DKGRAY), null)
        val layout = driverLargeLayout(context, driver, otherDrivers)
        val top = layout.top
        val parts = driverTopParts(
            context,
            geometry.widthDp,
            geometry.halfHeightDp,
            geometry.driverImageWidthDp,
            top.driverImageRes,
            top.teamName,
            top.primaryName,
            top.secondaryName,
            top.accentColor,
            top.position,
            top.positionLabel,
            top.points,
            top.pointsLabel,
            "${top.winsText} WINS  ${top.podiumsText} PODIUMS  ${top.polesText} POLES",
        )
        // Ranking rows fill the lower half. They start 12 dp below the half line, with a row
        // height of (half height − 24) / 3, so a half height of 182.5 gives about 52.8 dp.
        parts += rankingRows(
            context,
            layout.rankingEntries,
            top.accentColor,
            16f,
            geometry.halfHeightDp + 12f,
            (geometry.halfHeightDp - 24f) / 3f,
        )
        return views(
            composeCard(
                context, geometry.widthDp, geometry.heightDp,
                driverPointsBackgroundBitmap(context, geometry.widthDp, geometry.heightDp, top.accentColor),
                parts,
            ),
            driverDescription(top.driverName, top.position, top.positionLabel, top.points, top.pointsLabel),
        )
    }

    fun renderRaceFutureLarge(
        context: Context,
        contentState: RaceWidgetContent?,
        races: List<RaceSummary> = emptyList(),
        driverStanding: DriverStanding?,
        drivers: List<DriverStanding>,
    ): RemoteViews {
        // The layout is built before the check. Null content or a null layout both give a widget
        // with no image and no description.
        val layout = raceFutureLargeLayout(context, contentState, races)
        if (contentState == null || layout == null) {
            return bitmapWidget(
                context,
                R.layout.gridone_widget_large_race_future,
                R.id.race_future_large_root,
                R.id.race_future_large_image,
                null,
                null,
            )
        }
        val parts = mutableListOf<Part>()
        // The gradient is optional; when it is null, only the black base bitmap shows under the
        // parts.
        raceFutureLargeGradientBitmap(context, contentState.themeColor)?.let {
            parts += Part(it, 0f, 0f, LARGE_WIDTH_DP, LARGE_HEIGHT_DP)
        }
        // The header width leaves 16 dp margins plus the 96 dp track slot: 349 − 32 − 96 = 221 dp.
        val header = RaceScheduleRenderer.renderCountdownHeaderBitmap(
            context, layout.header.title, layout.header.subtitle, maxWidthDp = LARGE_WIDTH_DP - 32f - 96f,
        )
        parts += Part(header, 16f, 16f)
        runCatching { ClassicScheduleRenderer.getTrimmedTrackBitmap(context, layout.trackImageRes) }.getOrNull()?.let {
            parts += Part(it, LARGE_WIDTH_DP - 16f - 96f, 16f, 96f, 64f)
        }
        // While live, the label and timer replace the countdown columns at the same spot, x 16 and
        // y 88.
        val countdown = if (layout.isLive) {
            RaceScheduleRenderer.renderCountdownLiveTimerBitmap(context, layout.liveLabel, layout.timerText)
        } else {
            RaceScheduleRenderer.renderCountdownColumnsBitmap(context, layout.metrics.map { it.value to it.label })
        }
        parts += Part(countdown, 16f, 88f)
        // Future races are rows 26 dp apart from y 148, each with a 16 dp round flag at x 16 and
        // its text at x 40; the layout decides how many rows there are.
        layout.futureRaces.forEachIndexed { index, race ->
            val y = 148f + index * 26f
            race.flagImageRes?.let { res ->
                RaceScheduleRenderer.renderCircularFlagBitmap(context, res, 16f)?.let { parts += Part(it, 16f, y, 16f, 16f) }
            }
            parts += textPart(
                context,
                DriverOverviewTextRenderer.renderSingleTextBitmap(context, "${race.dateText}  ${race.raceName}", 12f),
                40f,
                y,
            )
        }
        // Nearby ranking rows start at y 260, 26 dp apart. The favourite's row, matched by driver
        // id, is tinted with its team colour.
        val ranking = nearbyRaceFutureRankingDrivers(driverStanding, drivers)
        ranking.forEachIndexed { index, standing ->
            parts += textPart(
                context,
                DriverOverviewTextRenderer.renderSingleTextBitmap(
                    context,
                    "${standing.position.toString().padStart(2, '0')}  ${standing.driverCode}  ${standing.points.standingsPointsText()} PTS",
                    12f,
                    if (standing.driverId == driverStanding?.driverId) {
                        standing.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
                    } else {
                        Color.WHITE
                    },
                ),
                16f,
                260f + index * 26f,
            )
        }
        // The base is a 1 × 1 black bitmap that composeCard stretches over the whole card. The
        // description joins the countdown, the future races and the ranking rows.
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_race_future,
            R.id.race_future_large_root,
            R.id.race_future_large_image,
            composeCard(context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, solidBitmap(Color.BLACK), parts),
            (
                listOf(
                    countdownDescription(contentState.raceName, layout.header.subtitle, layout.metrics, layout.isLive, layout.timerText),
                ) + layout.futureRaces.map { "${it.raceName} ${it.dateText}" } +
                    ranking.map { "${it.position.toString().padStart(2, '0')} ${it.driverCode} ${it.points.standingsPointsText()} PTS" }
                ).joinToString(" · "),
        )
    }

    fun renderSeasonScheduleLarge(
        context: Context,
        content: RaceWidgetContent?,
        layout: SeasonProgressMediumWidgetLayout?,
        options: Bundle?,
    ): RemoteViews {
        // Only the height follows the options; the width stays at the fixed large width.
        val geometry = options.seasonScheduleLargeGeometry()
        val widthDp = LARGE_WIDTH_DP
        val heightDp = geometry.heightDp
        // The glow colour prefers the season layout's own colour, then the race theme colour, then
        // dark grey.
        val glow = layout?.glowColor ?: content?.themeColor?.toWidgetColorInt() ?: Color.DKGRAY
        val background = RaceScheduleRenderer.renderBackgroundBitmap(
            context, widthDp, heightDp, widthDp, heightDp * 0.6f, 0f, -heightDp * 0.2f, glow,
        )
        val parts = mutableListOf<Part>()
        // The race header and track need content, while the flags and summary need a layout, so
        // either half can be drawn on its own.
        content?.let {
            parts += Part(
                RaceScheduleRenderer.renderCountdownHeaderBitmap(
                    context,
                    it.raceName,
                    it.dateText,
                    maxWidthDp = widthDp - 32f - 96f,
                    titleSizeSp = geometry.titleSizeSp * 1.6f,
                    subtitleSizeSp = geometry.valueSizeSp,
                ),
                16f,
                16f,
            )
            runCatching { ClassicScheduleRenderer.getTrimmedTrackBitmap(context, it.trackImageRes) }.getOrNull()?.let { track ->
                parts += Part(track, widthDp - 16f - 96f, 16f, 96f, geometry.topSectionHeightDp - 16f)
            }
        }
        layout?.let {
            // Each round gets an equal horizontal slot, so 24 rounds across 317 dp give slots of
            // about 13.2 dp, with each flag centred in its slot.
            val slot = (widthDp - 32f) / it.rounds.size.coerceAtLeast(1)
            val flagTop = geometry.topSectionHeightDp + geometry.gapDp * 2f
            // The highlighted round's flag is 36 dp × scale and the others are 26 dp × scale.
            // Smaller flags are centred on the 36 dp line, which at scale 1 shifts them down (36 −
            // 26) / 2 = 5 dp.
            it.rounds.forEachIndexed { index, round ->
                val size = if (round.status == SeasonProgressRoundStatus.Highlighted) 36f * geometry.scale else 26f * geometry.scale
                round.flagImageRes?.let { res ->
                    RaceScheduleRenderer.renderCircularFlagBitmap(context, res, size)?.let { flag ->
                        parts += Part(flag, 16f + index * slot + (slot - size) / 2f, flagTop + (36f * geometry.scale - size) / 2f, size, size)
                    }
                }
            }
            parts += textPart(
                context,
                DriverOverviewTextRenderer.renderSingleTextBitmap(context, it.displayGrandPrixName, geometry.titleSizeSp),
                16f,
                flagTop + 36f * geometry.scale + geometry.gapDp,
            )
            val summary = DriverOverviewTextRenderer.renderSingleTextBitmap(context, "${it.summaryText}  ${it.percentText}", geometry.valueSizeSp)
            // The summary sits half the bottom section's height up from the 16 dp bottom margin.
            parts += textPart(context, summary, 16f, heightDp - 16f - geometry.bottomSectionHeightDp / 2f)
        }
        // Missing and blank parts are dropped from the description; when nothing is left it
        // becomes null, and no description is set.
        return bitmapWidget(
            context,
            R.layout.gridone_widget_large_season_schedule,
            R.id.season_schedule_large_root,
            R.id.season_schedule_large_image,
            composeCard(context, widthDp, heightDp, background, parts),
            listOfNotNull(
                content?.raceName,
                content?.dateText,
                layout?.displayGrandPrixName,
                layout?.summaryText,
                layout?.percentText,
            ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
        )
    }

    /** Avatar, code, team and position/points of the small driver card, also the medium card's left half. */
    private fun driverSmallParts(
        context: Context,
        standing: DriverStanding,
        layout: FavoriteDriverSmallWidgetLayout,
    ): List<Part> {
        val parts = mutableListOf<Part>()
        // The 42 dp avatar is added only when there is an image resource and the avatar bitmap
        // builds.
        layout.driverImageRes?.let { res ->
            favoriteDriverSmallAvatarBitmap(context, res, standing.teamName, standing.teamColorHex)?.let {
                parts += Part(it, 16f, 16f, 42f, 42f)
            }
        }
        val position = DriverOverviewTextRenderer.renderMetricPairBitmap(
            context, layout.position, layout.positionLabel, 30f, 9f, Paint.Align.RIGHT,
        )
        // Position is right-aligned: its x is the small width − 16 − its dp width, measured with
        // textDensity so that it matches the size textPart gives it.
        parts += textPart(context, position, SMALL_WIDTH_DP - 16f - position.width / textDensity(context), 12f)
        parts += textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(context, layout.driverCode, 22f),
            16f,
            66f,
        )
        parts += textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(context, layout.teamName, 9f, layout.accentColor),
            16f,
            94f,
        )
        val points = DriverOverviewTextRenderer.renderMetricPairBitmap(context, layout.points, layout.pointsLabel, 24f, 9f)
        // Points are pinned 12 dp above the small card's bottom, measured the same way; the medium
        // card reuses this for its left half.
        parts += textPart(context, points, 16f, SMALL_HEIGHT_DP - 12f - points.height / textDensity(context))
        return parts
    }

    /** Upper half of the large driver cards: names, team, position, points and season counts, portrait on the right. */
    private fun driverTopParts(
        context: Context,
        widthDp: Float,
        halfHeightDp: Float,
        imageWidthDp: Float,
        imageRes: Int?,
        teamName: String,
        primaryName: String,
        secondaryName: String,
        accentColor: Int,
        position: String,
        positionLabel: String,
        points: String,
        pointsLabel: String,
        seasonCounts: String,
    ): MutableList<Part> {
        val parts = mutableListOf<Part>()
        imageRes?.let { res ->
            BitmapFactory.decodeResource(context.resources, res)?.let {
                // The portrait is right-aligned and stretched to imageWidthDp × the half height,
                // without keeping its own aspect ratio.
                parts += Part(it, widthDp - imageWidthDp, 0f, imageWidthDp, halfHeightDp)
            }
        }
        val header = DriverOverviewTextRenderer.renderNameHeaderBitmap(
            context, teamName, primaryName, secondaryName, accentColor, 16f, 16f, 8f,
        )
        parts += textPart(context, header, 16f, 12f)
        val positionBitmap = DriverOverviewTextRenderer.renderMetricPairBitmap(context, position, positionLabel, 24f, 8f)
        val pointsBitmap = DriverOverviewTextRenderer.renderMetricPairBitmap(context, points, pointsLabel, 24f, 8f)
        // Names, metrics and counts stack from the top; a two-line name pushes the rest down.
        val metricsTop = 14f + header.height / textDensity(context)
        parts += textPart(context, positionBitmap, 16f, metricsTop)
        // Points follow position with an 8 dp gap: position starts at x 16, so points start at 24
        // + position's dp width.
        parts += textPart(context, pointsBitmap, 24f + positionBitmap.width / textDensity(context), metricsTop)
        // Season counts go 2 dp under the metrics, but coerceAtMost keeps them no lower than 12 dp
        // above the half line.
        parts += textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(context, seasonCounts, 9f),
            16f,
            (metricsTop + positionBitmap.height / textDensity(context) + 2f).coerceAtMost(halfHeightDp - 12f),
        )
        return parts
    }

    /**
     * One text row per entry at a fixed step of rowHeightDp, with the favourite's row drawn in the
     * accent colour.
     */
    private fun rankingRows(
        context: Context,
        entries: List<DriverRankingEntryWidgetLayout>,
        accentColor: Int,
        xDp: Float,
        topDp: Float,
        rowHeightDp: Float,
    ): List<Part> = entries.mapIndexed { index, entry ->
        textPart(
            context,
            DriverOverviewTextRenderer.renderSingleTextBitmap(
                context,
                rankingRowText(entry),
                16f,
                if (entry.isFavorite) accentColor else Color.WHITE,
            ),
            xDp,
            topDp + index * rowHeightDp,
        )
    }

    /**
     * Points are reformatted when they parse as a number and otherwise shown as given; a position
     * of "3" becomes "03".
     */
    private fun rankingRowText(entry: DriverRankingEntryWidgetLayout): String =
        "${entry.position.padStart(2, '0')} ${entry.driverCode} ${entry.points.toDoubleOrNull()?.standingsPointsText() ?: entry.points} PTS"

    /**
     * Produces, for example, "Name · 3 POS · 120 PTS", using whatever labels are passed in.
     */
    private fun driverDescription(
        name: String,
        position: String,
        positionLabel: String,
        points: String,
        pointsLabel: String,
    ): String = "$name · $position $positionLabel · $points $pointsLabel"

    /** The text renderers clamp density to 2–3.5, so their pixels are measured that way. */
    private fun textDensity(context: Context): Float =
        context.resources.displayMetrics.density.coerceIn(2f, 3.5f)

    /**
     * A single pixel is enough because composeCard stretches the background to the full card.
     */
    private fun solidBitmap(color: Int): Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // ── My team extra large ─────────────────────────────────────────────────

    /** The team card on top (name, position and points, driver codes), its latest news (header, thumbnails and headlines) below; texts in the root's description. */
    fun renderMyTeamExtraLarge(
        context: Context,
        team: com.daltavan.f1.data.repository.ConstructorStanding?,
        drivers: List<com.daltavan.f1.data.repository.DriverStanding>,
        constructors: List<com.daltavan.f1.data.repository.ConstructorStanding>,
        newsItems: List<NewsWidgetItem>,
        newsThumbnails: Map<String, Any?>,
        options: Bundle?,
    ): RemoteViews {
        // With no team, the colour comes from a null hex, since colorHexToWidgetLong is called on
        // the nullable value.
        val accent = team?.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
        // Parts are collected as nullable because teamPart returns null for a null bitmap;
        // filterNotNull removes them before drawing.
        val parts = buildList<Part?> {
            team?.let { add(Part(TeamBattleMediumRenderer.renderTeamNameBitmap(context, it.teamName), 16f, 16f)) }
            // Position and points go at y 84 and the driver codes at x 200, y 96, both only when
            // there is a team.
            team?.let { addAll(teamStats(context, it, accent, 16f, 84f) + teamPart(context, TeamWidgetRenderer.renderDriverCodesBitmap(context, drivers), 200f, 96f)) }
            add(Part(NewsWidgetRenderer.renderHeaderBitmap(context), 16f, 150f))
            // News rows are 58 dp apart from y 190. A 52 dp thumbnail sits at x 16 when the map
            // holds a Bitmap for that URL, and the title sits at x 76, 16 dp lower.
            newsItems.forEachIndexed { index, item ->
                (newsThumbnails[item.imageUrl] as? Bitmap)?.let { add(Part(it, 16f, 190f + index * 58f, 52f, 52f)) }
                add(teamPart(context, DriverOverviewTextRenderer.renderMontserratTextBitmap(context, item.title, 11f), 76f, 206f + index * 58f))
            }
        }.filterNotNull()
        // The description is the team summary when a team exists, followed by every news title.
        val description = (listOfNotNull(team?.let { teamDescription(it, drivers) }) + newsItems.map { it.title }).joinToString(" · ")
        return bitmapWidget(
            context,
            R.layout.gridone_widget_my_team_extra_large,
            R.id.my_team_extra_large_root,
            R.id.my_team_extra_large_image,
            composeCard(
                context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
                TeamBattleMediumRenderer.renderLargeBackgroundBitmap(context, accent), parts,
            ),
            description,
        )
    }

    // ── Team widgets ────────────────────────────────────────────────────────

    /** One standings row (position, name, points) of the team standings list. */
    class FavoriteTeamStandingsRowBitmaps(val position: Bitmap, val name: Bitmap, val points: Bitmap)

    /**
     * Like every team render below, a null standing returns the shared empty card at this size
     * with no description.
     */
    fun renderFavoriteTeamClassicSmall(context: Context, standing: ConstructorStanding?): RemoteViews {
        val team = standing ?: return teamEmpty(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, R.layout.gridone_widget_small_favorite_team_classic, R.id.favorite_team_classic_small_root, R.id.favorite_team_classic_small_image)
        val accent = teamAccent(team)
        /**
         * The header is limited to 140 dp, and position and points sit 52 dp above the bottom (y
         * 112).
         */
        return teamCard(
            context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
            R.layout.gridone_widget_small_favorite_team_classic,
            R.id.favorite_team_classic_small_root,
            R.id.favorite_team_classic_small_image,
            TeamWidgetRenderer.renderClassicSmallBackgroundBitmap(context, accent),
            listOf(teamPart(context, TeamWidgetRenderer.renderClassicSmallHeaderBitmap(context, team.teamId, team.teamName, accent, 140f), 12f, 12f)) +
                teamStats(context, team, accent, 12f, SMALL_HEIGHT_DP - 52f),
            teamDescription(team),
        )
    }

    fun renderFavoriteTeamClassicMedium(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, R.layout.gridone_widget_medium_favorite_team_classic, R.id.favorite_team_classic_medium_root, R.id.favorite_team_classic_medium_image)
        return teamCard(
            context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
            R.layout.gridone_widget_medium_favorite_team_classic,
            R.id.favorite_team_classic_medium_root,
            R.id.favorite_team_classic_medium_image,
            TeamWidgetRenderer.renderClassicMediumBackgroundBitmap(context),
            classicTopParts(context, team, drivers),
            teamDescription(team, drivers),
        )
    }

    /**
     * The large classic card adds the constructor standings table under the medium-height top
     * block.
     */
    fun renderFavoriteTeamClassicLarge(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, R.layout.gridone_widget_large_favorite_team_classic, R.id.favorite_team_classic_large_root, R.id.favorite_team_classic_large_image)
        return teamCard(
            context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
            R.layout.gridone_widget_large_favorite_team_classic,
            R.id.favorite_team_classic_large_root,
            R.id.favorite_team_classic_large_image,
            TeamWidgetRenderer.renderClassicLargeBackgroundBitmap(context),
            classicTopParts(context, team, drivers) + teamStandingsPart(context, standings),
            teamDescription(team, drivers),
        )
    }

    fun renderFavoriteTeamSnapshotSmall(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, R.layout.gridone_widget_small_favorite_team_snapshot, R.id.favorite_team_snapshot_root, R.id.favorite_team_snapshot_image)
        val accent = teamAccent(team)
        return teamCard(
            context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
            R.layout.gridone_widget_small_favorite_team_snapshot,
            R.id.favorite_team_snapshot_root,
            R.id.favorite_team_snapshot_image,
            TeamWidgetRenderer.renderSnapshotSmallBitmap(context, team.teamId, team.teamName, accent, drivers),
            teamStats(context, team, accent, 12f, SMALL_HEIGHT_DP - 52f),
            teamDescription(team, drivers),
        )
    }

    fun renderFavoriteTeamSnapshotMedium(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, R.layout.gridone_widget_medium_favorite_team_snapshot, R.id.favorite_team_snapshot_medium_root, R.id.favorite_team_snapshot_medium_image)
        val accent = teamAccent(team)
        return teamCard(
            context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
            R.layout.gridone_widget_medium_favorite_team_snapshot,
            R.id.favorite_team_snapshot_medium_root,
            R.id.favorite_team_snapshot_medium_image,
            TeamWidgetRenderer.renderSnapshotMediumBackgroundBitmap(context, team.teamId, team.teamName, accent, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP),
            listOf(teamPart(context, TeamWidgetRenderer.renderDriverCodesBitmap(context, drivers), 12f, 12f)) +
                teamStats(context, team, accent, 12f, MEDIUM_HEIGHT_DP - 52f),
            teamDescription(team, drivers),
        )
    }

    /**
     * Stats use the medium offset, 164 − 52 = 112, because they belong to the top block; the
     * standings table sits below it.
     */
    fun renderFavoriteTeamSnapshotLarge(
        context: Context,
        standing: ConstructorStanding?,
        teamDrivers: List<DriverStanding>,
        constructors: List<ConstructorStanding>,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, R.layout.gridone_widget_large_favorite_team_snapshot, R.id.favorite_team_snapshot_large_root, R.id.favorite_team_snapshot_large_image)
        val accent = teamAccent(team)
        return teamCard(
            context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
            R.layout.gridone_widget_large_favorite_team_snapshot,
            R.id.favorite_team_snapshot_large_root,
            R.id.favorite_team_snapshot_large_image,
            TeamWidgetRenderer.renderSnapshotLargeBackgroundBitmap(context, team.teamId, team.teamName, accent, LARGE_WIDTH_DP, LARGE_HEIGHT_DP),
            listOf(teamPart(context, TeamWidgetRenderer.renderDriverCodesBitmap(context, teamDrivers), 12f, 12f)) +
                teamStats(context, team, accent, 12f, MEDIUM_HEIGHT_DP - 52f) +
                teamStandingsPart(context, constructors),
            teamDescription(team, teamDrivers),
        )
    }

    /**
     * The small team card places position and points at the top left, at x 12 and y 12.
     */
    fun renderTeamSmall(context: Context, standing: ConstructorStanding?, options: Bundle? = null): RemoteViews {
        val team = standing ?: return teamEmpty(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, R.layout.gridone_widget_small_team, R.id.favorite_team_small_root, R.id.favorite_team_small_image)
        val accent = teamAccent(team)
        return teamCard(
            context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
            R.layout.gridone_widget_small_team,
            R.id.favorite_team_small_root,
            R.id.favorite_team_small_image,
            TeamWidgetRenderer.renderSmallBackgroundBitmap(context, team.teamId, team.teamName, accent),
            teamStats(context, team, accent, 12f, 12f),
            teamDescription(team),
        )
    }

    fun renderTeamMedium(
        context: Context,
        standing: ConstructorStanding?,
        ranking: List<DriverStanding>,
        roundSources: List<TeamMediumRoundSource>? = null,
        appWidgetOptions: Bundle? = null,
        totalRounds: Int = 24,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP, R.layout.gridone_widget_medium_team, R.id.team_medium_root, R.id.team_medium_image)
        val layout = teamMediumLayout(context, team, roundSources.orEmpty(), totalRounds)
        return teamCard(
            context, MEDIUM_WIDTH_DP, MEDIUM_HEIGHT_DP,
            R.layout.gridone_widget_medium_team,
            R.id.team_medium_root,
            R.id.team_medium_image,
            TeamWidgetRenderer.renderMediumBackgroundBitmap(context, team.teamId, team.teamName, layout.accentColor),
            graffitiTopParts(context, team, ranking, layout.accentColor),
            teamDescription(team, ranking),
        )
    }

    fun renderTeamLarge(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
        options: Bundle? = null,
    ): RemoteViews {
        val team = standing ?: return teamEmpty(context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP, R.layout.gridone_widget_large_team, R.id.team_large_root, R.id.team_large_image)
        val accent = teamAccent(team)
        return teamCard(
            context, LARGE_WIDTH_DP, LARGE_HEIGHT_DP,
            R.layout.gridone_widget_large_team,
            R.id.team_large_root,
            R.id.team_large_image,
            TeamWidgetRenderer.renderLargeBackgroundBitmap(context, team.teamId, team.teamName, accent),
            graffitiTopParts(context, team, drivers, accent) + teamStandingsPart(context, standings),
            teamDescription(team, drivers),
        )
    }

    /**
     * The driver's code and team name form one metric pair at the top. The headshot is a 110 dp
     * square in the bottom-right corner, since 54 + 110 = 164.
     */
    fun renderTeamDriverSmall(context: Context, standing: DriverStanding?): RemoteViews {
        val driver = standing ?: return teamEmpty(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, R.layout.gridone_widget_small_team_driver, R.id.team_driver_small_root, R.id.team_driver_small_image)
        val layout = favoriteDriverTeamSmallLayout(context, driver)
        val accent = driver.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
        val name = TeamWidgetRenderer.renderMetricPairBitmap(context, driver.driverCode, layout.teamName, 24f, 9f)
        return teamCard(
            context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP,
            R.layout.gridone_widget_small_team_driver,
            R.id.team_driver_small_root,
            R.id.team_driver_small_image,
            TeamWidgetRenderer.renderSmallBackgroundBitmap(context, driver.teamId, driver.teamName, accent),
            listOf(
                TeamBattleHelmetRenderer.renderHeadshotBitmap(context, layout.driverImageRes, 110f, 110f)?.let { Part(it, 54f, 54f, 110f, 110f) },
                teamPart(context, name, 12f, 12f),
                teamPart(context, TeamWidgetRenderer.renderMetricPairBitmap(context, driver.points.standingsPointsText(), "PTS", 24f, 9f, accent), 12f, SMALL_HEIGHT_DP - 52f),
            ),
            listOf(driver.driverName, "P${driver.position}", "${driver.points.standingsPointsText()} PTS").joinToString(" · "),
        )
    }

    fun renderTeamBattleMedium(
        context: Context,
        standing: ConstructorStanding?,
        teamBattleDrivers: List<DriverStanding>,
        options: Bundle? = null,
    ): RemoteViews = teamBattle(
        context, standing, teamBattleDrivers, emptyList(), helmet = false, large = false,
        R.layout.gridone_widget_medium_team_battle, R.id.team_battle_medium_root, R.id.team_battle_medium_image,
    )

    fun renderTeamBattleLarge(
        context: Context,
        favorite: ConstructorStanding?,
        teamDrivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
        options: Bundle? = null,
    ): RemoteViews = teamBattle(
        context, favorite, teamDrivers, standings, helmet = false, large = true,
        R.layout.gridone_widget_large_team_battle, R.id.team_battle_large_root, R.id.team_battle_large_image,
    )

    fun renderTeamBattleHelmetMedium(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
        options: Bundle? = null,
    ): RemoteViews = teamBattle(
        context, standing, drivers, emptyList(), helmet = true, large = false,
        R.layout.gridone_widget_medium_team_battle_helmet, R.id.team_battle_helmet_medium_root, R.id.team_battle_helmet_medium_image,
    )

    fun renderTeamBattleHelmetLarge(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
        options: Bundle? = null,
    ): RemoteViews = teamBattle(
        context, standing, drivers, standings, helmet = true, large = true,
        R.layout.gridone_widget_large_team_battle_helmet, R.id.team_battle_helmet_large_root, R.id.team_battle_helmet_large_image,
    )

    /** Fills the standings list with one row view per constructor; row bitmaps are cached by team and score. */
    fun bindFavoriteTeamStandings(
        context: Context,
        views: RemoteViews,
        standings: List<ConstructorStanding>,
        cachedBitmaps: MutableMap<String, FavoriteTeamStandingsRowBitmaps>,
    ) {
        // Clearing first keeps repeated binds from appending a second set of rows to the same
        // container.
        views.removeAllViews(R.id.favorite_team_standings)
        // The cache key joins id, position and points, so a row's bitmaps are reused until that
        // team's position or points change. The caller owns the map, which gains one entry per new
        // key. Formatting with Locale.US keeps the two-digit position in ASCII digits.
        standings.forEach { team ->
            val bitmaps = cachedBitmaps.getOrPut("${team.teamId}|${team.position}|${team.points}") {
                FavoriteTeamStandingsRowBitmaps(
                    DriverOverviewTextRenderer.renderSingleTextBitmap(context, String.format(Locale.US, "%02d", team.position), 11f),
                    DriverOverviewTextRenderer.renderSingleTextBitmap(context, F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName), 11f),
                    DriverOverviewTextRenderer.renderSingleTextBitmap(context, "${team.points.standingsPointsText()} PTS", 11f),
                )
            }
            views.addView(
                R.id.favorite_team_standings,
                RemoteViews(context.packageName, R.layout.widget_team_standings_large_row).apply {
                    setImageViewBitmap(R.id.team_standings_row_position, bitmaps.position)
                    setImageViewBitmap(R.id.team_standings_row_name, bitmaps.name)
                    setImageViewBitmap(R.id.team_standings_row_points, bitmaps.points)
                },
            )
        }
    }

    private fun teamBattle(
        context: Context,
        standing: ConstructorStanding?,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
        helmet: Boolean,
        large: Boolean,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
    ): RemoteViews {
        // Battle cards are always the medium width; large changes only the height and adds the
        // comparison section.
        val heightDp = if (large) LARGE_HEIGHT_DP else MEDIUM_HEIGHT_DP
        val team = standing ?: return teamEmpty(context, MEDIUM_WIDTH_DP, heightDp, layoutRes, rootId, imageId)
        // A team whose battle layout cannot be built gets the same empty card as a missing team.
        val layout = teamBattleMediumLayout(context, team, drivers)
            ?: return teamEmpty(context, MEDIUM_WIDTH_DP, heightDp, layoutRes, rootId, imageId)
        val leading = layout.leadingDriver
        val trailing = layout.trailingDriver
        val background = if (large) {
            TeamBattleMediumRenderer.renderLargeBackgroundBitmap(context, layout.accentColor)
        } else {
            TeamBattleMediumRenderer.renderBackgroundBitmap(context, layout.accentColor)
        }
        // Helmet variants use the head images, and the others use the full driver images.
        val leftHead = if (helmet) leading.driverHeadImageRes else leading.driverImageRes
        val rightHead = if (helmet) trailing.driverHeadImageRes else trailing.driverImageRes
        // The team name goes at x = (349 − 240) / 2 = 54.5. The right headshot is mirrored and
        // placed at x 349 − 118 = 231, so it ends 20 dp from the edge, matching the left one.
        val parts = mutableListOf(
            teamPart(context, TeamBattleMediumRenderer.renderTeamNameBitmap(context, layout.teamName), (MEDIUM_WIDTH_DP - 240f) / 2f, 10f),
            TeamBattleHelmetRenderer.renderHeadshotBitmap(context, leftHead)?.let { Part(it, 20f, 40f, 98f, 81f) },
            TeamBattleHelmetRenderer.renderMirroredHeadshotBitmap(context, rightHead)?.let { Part(it, MEDIUM_WIDTH_DP - 118f, 40f, 98f, 81f) },
            teamPart(context, TeamWidgetRenderer.renderMetricPairBitmap(context, leading.pointsText, leading.code, 21f, 9f), 130f, 50f),
            teamPart(context, TeamWidgetRenderer.renderMetricPairBitmap(context, trailing.pointsText, trailing.code, 21f, 9f, align = Paint.Align.RIGHT), 185f, 50f),
            teamPart(context, TeamBattleHelmetRenderer.renderHelmetMediumProgressBar(context, leading.pointsRaw, trailing.pointsRaw, layout.accentColor), 20f, 140f),
        )
        // The large card adds the comparison section at y 164, below the medium-height block.
        if (large) {
            parts += teamPart(context, TeamBattleHelmetRenderer.renderHelmetLargeComparisonSection(context, leading, trailing, layout.accentColor), 20f, 164f)
        }
        // The description lists the team and both drivers' points; large cards with standings
        // append the team's position.
        return teamCard(
            context, MEDIUM_WIDTH_DP, heightDp, layoutRes, rootId, imageId, background, parts,
            listOf(
                layout.teamName,
                "${leading.fullName} ${leading.pointsText} PTS",
                "${trailing.fullName} ${trailing.pointsText} PTS",
            ).joinToString(" · ") + if (large && standings.isNotEmpty()) " · P${team.position}" else "",
        )
    }

    /** Logo and name, driver codes, position and points over the car card on the right. */
    private fun classicTopParts(context: Context, team: ConstructorStanding, drivers: List<DriverStanding>): List<Part?> {
        // The car card sits 172 dp from the right edge (x 177) at y 15, beside the header, the
        // driver codes and the stats.
        val accent = teamAccent(team)
        return listOf(
            teamPart(context, TeamWidgetRenderer.renderClassicRightCarCardBitmap(context, team.teamId, team.teamName, accent), MEDIUM_WIDTH_DP - 172f, 15f),
            teamPart(context, TeamWidgetRenderer.renderClassicSmallHeaderBitmap(context, team.teamId, team.teamName, accent, 160f), 12f, 12f),
            teamPart(context, TeamWidgetRenderer.renderDriverCodesBitmap(context, drivers), 12f, 70f),
        ) + teamStats(context, team, accent, 12f, MEDIUM_HEIGHT_DP - 52f)
    }

    /** Team name with driver and chassis codes, then position and points. */
    private fun graffitiTopParts(
        context: Context,
        team: ConstructorStanding,
        drivers: List<DriverStanding>,
        accent: Int,
    ): List<Part?> = listOf(
        teamPart(
            context,
            TeamWidgetRenderer.renderMediumHeaderBitmap(
                context,
                team.teamId,
                team.teamName,
                drivers.joinToString(" | ") { it.driverCode },
                TeamWidgetRenderer.teamChassisCode(team.teamId, team.teamName),
                accent,
            ),
            12f,
            12f,
        ),
    ) + teamStats(context, team, accent, 12f, MEDIUM_HEIGHT_DP - 52f)

    /**
     * Points follow position 12 dp to its right; if the position bitmap is null, points start 12
     * dp past xDp.
     */
    private fun teamStats(context: Context, team: ConstructorStanding, accent: Int, xDp: Float, yDp: Float): List<Part?> {
        val position = TeamWidgetRenderer.renderMetricPairBitmap(context, String.format(Locale.US, "%02d", team.position), "POS", 24f, 9f)
        val points = TeamWidgetRenderer.renderMetricPairBitmap(context, team.points.standingsPointsText(), "PTS", 24f, 9f, accent)
        val first = teamPart(context, position, xDp, yDp)
        return listOf(first, teamPart(context, points, xDp + (first?.widthDp ?: 0f) + 12f, yDp))
    }

    /**
     * The standings table fills the space under the top block at full width, 365 − 164 = 201 dp
     * tall, at y 164; empty standings give no part.
     */
    @Suppress("DEPRECATION")
    private fun teamStandingsPart(context: Context, standings: List<ConstructorStanding>): Part? =
        standings.takeIf { it.isNotEmpty() }?.let {
            teamPart(context, TeamWidgetRenderer.renderLargeStandingsBitmap(context, it, LARGE_WIDTH_DP, LARGE_HEIGHT_DP - MEDIUM_HEIGHT_DP), 0f, MEDIUM_HEIGHT_DP)
        }

    /** Team bitmaps are drawn at a density clamped to 2–3.5, so their dp size is measured the same way. */
    private fun teamPart(context: Context, bitmap: Bitmap?, xDp: Float, yDp: Float): Part? = bitmap?.let {
        // Worked example: a 210 × 90 px bitmap at density 3 takes 70 × 30 dp.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        Part(it, xDp, yDp, it.width / density, it.height / density)
    }

    private fun teamAccent(team: ConstructorStanding): Int = team.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()

    /**
     * For example, "Team · P2 · 120 PTS" followed by one driver code per driver passed in.
     */
    private fun teamDescription(team: ConstructorStanding, drivers: List<DriverStanding> = emptyList()): String =
        (
            listOf(
                F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName),
                "P${team.position}",
                "${team.points.standingsPointsText()} PTS",
            ) + drivers.map { it.driverCode }
        ).joinToString(" · ")

    /**
     * Drops null parts before composing, so the team helpers can return nullable parts.
     */
    private fun teamCard(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
        background: Bitmap?,
        parts: List<Part?>,
        description: String,
    ): RemoteViews = bitmapWidget(
        context, layoutRes, rootId, imageId,
        composeCard(context, widthDp, heightDp, background, parts.filterNotNull()),
        description,
    )

    /**
     * An empty card drawn at the requested size, with no description set.
     */
    private fun teamEmpty(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
    ): RemoteViews = bitmapWidget(
        context, layoutRes, rootId, imageId,
        TeamBattleMediumRenderer.renderEmptyBitmap(context, widthDp, heightDp),
        null,
    )

    // ── Shared pieces ───────────────────────────────────────────────────────

    private class Part(
        val bitmap: Bitmap,
        val xDp: Float,
        val yDp: Float,
        val widthDp: Float? = null,
        val heightDp: Float? = null,
    )

    /**
     * Parts with no explicit size are measured with renderDensity. textPart and teamPart, which
     * clamp differently, set explicit sizes instead.
     */
    private fun Bitmap.widthDp(context: Context): Float = width / renderDensity(context)

    private fun Bitmap.heightDp(context: Context): Float = height / renderDensity(context)

    /** The part renderers clamp density to 1.5–3.5, so their pixels are measured the same way. */
    private fun renderDensity(context: Context): Float =
        context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)

    /** Draws the background stretched to the card, then each part at its dp offset. */
    private fun composeCard(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        background: Bitmap?,
        parts: List<Part>,
    ): Bitmap {
        // The output is widthDp × density pixels, at least 1 in each direction. For example, 164
        // dp at density 2.75 gives 451 px, and at device density 1 the clamp raises density to
        // 1.5, giving 246 px.
        val density = renderDensity(context)
        val out = Bitmap.createBitmap(
            (widthDp * density).roundToInt().coerceAtLeast(1),
            (heightDp * density).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(out)
        // Bitmap filtering smooths the scaling that each bitmap gets, since every bitmap is drawn
        // into an explicit destination rectangle.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        background?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()), paint) }
        // Parts are drawn in list order, so a later part covers an earlier one where they overlap.
        parts.forEach { part ->
            val w = (part.widthDp ?: part.bitmap.widthDp(context)) * density
            val h = (part.heightDp ?: part.bitmap.heightDp(context)) * density
            val left = part.xDp * density
            val top = part.yDp * density
            canvas.drawBitmap(part.bitmap, null, RectF(left, top, left + w, top + h), paint)
        }
        return out
    }

    /**
     * While live the timer replaces the metrics, and blank pieces are dropped, for example "Race ·
     * Sub · 02 DAYS · 05 HRS · 10 MINS".
     */
    private fun countdownDescription(
        title: String,
        subtitle: String,
        metrics: List<CountdownMetricWidgetLayout>,
        isLive: Boolean,
        timerText: String,
    ): String = buildList {
        add(title)
        add(subtitle)
        if (isLive) add(timerText) else metrics.forEach { add("${it.value} ${it.label}") }
    }.filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * A null bitmap or a null description is simply not set on the views.
     */
    private fun bitmapWidget(
        context: Context,
        @LayoutRes layoutRes: Int,
        @IdRes rootId: Int,
        @IdRes imageId: Int,
        bitmap: Bitmap?,
        description: String?,
    ): RemoteViews = RemoteViews(context.packageName, layoutRes).apply {
        bitmap?.let { setImageViewBitmap(imageId, it) }
        description?.let { setContentDescription(rootId, it) }
    }
}
