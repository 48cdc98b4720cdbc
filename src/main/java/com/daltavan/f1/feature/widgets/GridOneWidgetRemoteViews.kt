package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.widget.RemoteViews
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.daltavan.f1.R
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.util.Date
import kotlin.math.roundToInt

/**
 * Builds the RemoteViews of every home-screen widget. Each widget is one layout whose root takes
 * the click and whose image holds the card drawn by the renderers beside this file; the root's
 * content description carries the card's main text.
 */
internal object GridOneWidgetRemoteViews {
    private const val SMALL_WIDTH_DP = 164f
    private const val SMALL_HEIGHT_DP = 164f
    private const val MEDIUM_WIDTH_DP = 349f
    private const val MEDIUM_HEIGHT_DP = 164f
    private const val LARGE_WIDTH_DP = 349f
    private const val LARGE_HEIGHT_DP = 365f

    // ── Gate ────────────────────────────────────────────────────────────────

    fun renderSubscriptionGate(context: Context, size: WidgetPreviewSize): RemoteViews {
        val small = size == WidgetPreviewSize.Small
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
        val background = ClassicScheduleRenderer.renderBackgroundBitmap(
            context, widthDp, heightDp, widthDp, heightDp * 0.8f, 0f, -heightDp * 0.3f, layout.glowColor,
        )
        val header = ClassicScheduleRenderer.renderHeaderBitmap(
            context, layout.displayCircuitName, layout.displayGrandPrixName, maxWidthDp = widthDp - 32f,
        )
        val target = layout.targetSession
        val countdown = ClassicScheduleRenderer.renderCountdownBlockBitmap(
            context,
            target?.name.orEmpty(),
            if (layout.isLive) context.getString(R.string.race_detail_live) else "",
            layout.isLive,
            layout.countdownDays,
            layout.countdownHours,
            layout.countdownMins,
        )
        val parts = mutableListOf(Part(header, 16f, 16f))
        if (widthDp > SMALL_WIDTH_DP) {
            ClassicScheduleRenderer.getTrimmedTrackBitmap(context, layout.trackImageRes).let { track ->
                parts += Part(track, widthDp - 16f - 120f, 16f, 120f, 80f)
            }
        }
        parts += Part(countdown, 16f, heightDp - 16f - countdown.heightDp(context))
        return bitmapWidget(
            context, layoutRes, rootId, imageId,
            composeCard(context, widthDp, heightDp, background, parts),
            layout.displayGrandPrixName,
        )
    }

    // ── Scenery ─────────────────────────────────────────────────────────────

    fun renderRaceScenerySmall(context: Context, content: RaceWidgetContent?): RemoteViews {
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
        val geometry = options.raceCountdownMediumGeometry()
        val widthDp = geometry.widthDp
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
        val parts = mutableListOf(
            Part(header, geometry.headerTopDp, geometry.headerTopDp),
            Part(body, geometry.metricsStartDp, heightDp - geometry.metricsBottomDp - body.heightDp(context)),
        )
        runCatching { ClassicScheduleRenderer.getTrimmedTrackBitmap(context, content.trackImageRes) }.getOrNull()?.let { track ->
            parts += Part(
                track,
                widthDp - geometry.trackEndDp - geometry.trackSizeDp,
                (heightDp - geometry.trackSizeDp) / 2f,
                geometry.trackSizeDp,
                geometry.trackSizeDp,
            )
        }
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
        val isMedium = widthDp > SMALL_WIDTH_DP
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
        val parts = listOf(
            Part(header, (widthDp - header.widthDp(context)) / 2f, 14f),
            Part(columns, (widthDp - columns.widthDp(context)) / 2f, heightDp - 14f - columns.heightDp(context)),
        )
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
        null,
    )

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
        null,
    )

    fun renderSeasonProgressSnapshotSmall(
        context: Context,
        layout: SeasonProgressMediumWidgetLayout?,
    ): RemoteViews {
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
        val resolved = layout ?: sampleSeasonProgressMediumLayout(context)
        return SeasonProgressMediumCardRenderer(context, resolved).responsiveViews(
            options ?: Bundle(),
            null,
            widgetConfigPendingIntent(context, 0),
        )
    }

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

    // ── My team extra large ─────────────────────────────────────────────────

    /** The team card on top, its latest news (header and thumbnails) below; texts in the root's description. */
    fun renderMyTeamExtraLarge(
        context: Context,
        team: com.daltavan.f1.data.repository.ConstructorStanding?,
        drivers: List<com.daltavan.f1.data.repository.DriverStanding>,
        constructors: List<com.daltavan.f1.data.repository.ConstructorStanding>,
        newsItems: List<NewsWidgetItem>,
        newsThumbnails: Map<String, Any?>,
        options: Bundle?,
    ): RemoteViews {
        val accent = team?.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()
        val parts = buildList {
            team?.let { add(Part(TeamBattleMediumRenderer.renderTeamNameBitmap(context, it.teamName), 16f, 16f)) }
            add(Part(NewsWidgetRenderer.renderHeaderBitmap(context), 16f, 150f))
            newsItems.forEachIndexed { index, item ->
                (newsThumbnails[item.imageUrl] as? Bitmap)?.let { add(Part(it, 16f, 190f + index * 58f, 52f, 52f)) }
            }
        }
        val description = buildList {
            team?.let { add("${it.teamName} P${it.position} ${it.points.toBigDecimal().stripTrailingZeros().toPlainString()} PTS") }
            drivers.forEach { add(it.driverName) }
            newsItems.forEach { add(it.title) }
        }.joinToString(" · ")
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

    // ── Shared pieces ───────────────────────────────────────────────────────

    private class Part(
        val bitmap: Bitmap,
        val xDp: Float,
        val yDp: Float,
        val widthDp: Float? = null,
        val heightDp: Float? = null,
    )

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
        val density = renderDensity(context)
        val out = Bitmap.createBitmap(
            (widthDp * density).roundToInt().coerceAtLeast(1),
            (heightDp * density).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        background?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()), paint) }
        parts.forEach { part ->
            val w = (part.widthDp ?: part.bitmap.widthDp(context)) * density
            val h = (part.heightDp ?: part.bitmap.heightDp(context)) * density
            val left = part.xDp * density
            val top = part.yDp * density
            canvas.drawBitmap(part.bitmap, null, RectF(left, top, left + w, top + h), paint)
        }
        return out
    }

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
