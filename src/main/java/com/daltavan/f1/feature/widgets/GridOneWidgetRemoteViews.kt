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
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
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

    // ── Team widgets ────────────────────────────────────────────────────────

    /** One standings row (position, name, points) of the team standings list. */
    class FavoriteTeamStandingsRowBitmaps(val position: Bitmap, val name: Bitmap, val points: Bitmap)

    fun renderFavoriteTeamClassicSmall(context: Context, standing: ConstructorStanding?): RemoteViews {
        val team = standing ?: return teamEmpty(context, SMALL_WIDTH_DP, SMALL_HEIGHT_DP, R.layout.gridone_widget_small_favorite_team_classic, R.id.favorite_team_classic_small_root, R.id.favorite_team_classic_small_image)
        val accent = teamAccent(team)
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
        views.removeAllViews(R.id.favorite_team_standings)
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
        val heightDp = if (large) LARGE_HEIGHT_DP else MEDIUM_HEIGHT_DP
        val team = standing ?: return teamEmpty(context, MEDIUM_WIDTH_DP, heightDp, layoutRes, rootId, imageId)
        val layout = teamBattleMediumLayout(context, team, drivers)
            ?: return teamEmpty(context, MEDIUM_WIDTH_DP, heightDp, layoutRes, rootId, imageId)
        val leading = layout.leadingDriver
        val trailing = layout.trailingDriver
        val background = if (large) {
            TeamBattleMediumRenderer.renderLargeBackgroundBitmap(context, layout.accentColor)
        } else {
            TeamBattleMediumRenderer.renderBackgroundBitmap(context, layout.accentColor)
        }
        val leftHead = if (helmet) leading.driverHeadImageRes else leading.driverImageRes
        val rightHead = if (helmet) trailing.driverHeadImageRes else trailing.driverImageRes
        val parts = mutableListOf(
            teamPart(context, TeamBattleMediumRenderer.renderTeamNameBitmap(context, layout.teamName), (MEDIUM_WIDTH_DP - 240f) / 2f, 10f),
            TeamBattleHelmetRenderer.renderHeadshotBitmap(context, leftHead)?.let { Part(it, 20f, 40f, 98f, 81f) },
            TeamBattleHelmetRenderer.renderMirroredHeadshotBitmap(context, rightHead)?.let { Part(it, MEDIUM_WIDTH_DP - 118f, 40f, 98f, 81f) },
            teamPart(context, TeamWidgetRenderer.renderMetricPairBitmap(context, leading.pointsText, leading.code, 21f, 9f), 130f, 50f),
            teamPart(context, TeamWidgetRenderer.renderMetricPairBitmap(context, trailing.pointsText, trailing.code, 21f, 9f, align = Paint.Align.RIGHT), 185f, 50f),
            teamPart(context, TeamBattleHelmetRenderer.renderHelmetMediumProgressBar(context, leading.pointsRaw, trailing.pointsRaw, layout.accentColor), 20f, 140f),
        )
        if (large) {
            parts += teamPart(context, TeamBattleHelmetRenderer.renderHelmetLargeComparisonSection(context, leading, trailing, layout.accentColor), 20f, 164f)
        }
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

    private fun teamStats(context: Context, team: ConstructorStanding, accent: Int, xDp: Float, yDp: Float): List<Part?> {
        val position = TeamWidgetRenderer.renderMetricPairBitmap(context, String.format(Locale.US, "%02d", team.position), "POS", 24f, 9f)
        val points = TeamWidgetRenderer.renderMetricPairBitmap(context, team.points.standingsPointsText(), "PTS", 24f, 9f, accent)
        val first = teamPart(context, position, xDp, yDp)
        return listOf(first, teamPart(context, points, xDp + (first?.widthDp ?: 0f) + 12f, yDp))
    }

    @Suppress("DEPRECATION")
    private fun teamStandingsPart(context: Context, standings: List<ConstructorStanding>): Part? =
        standings.takeIf { it.isNotEmpty() }?.let {
            teamPart(context, TeamWidgetRenderer.renderLargeStandingsBitmap(context, it, LARGE_WIDTH_DP, LARGE_HEIGHT_DP - MEDIUM_HEIGHT_DP), 0f, MEDIUM_HEIGHT_DP)
        }

    /** Team bitmaps are drawn at a density clamped to 2–3.5, so their dp size is measured the same way. */
    private fun teamPart(context: Context, bitmap: Bitmap?, xDp: Float, yDp: Float): Part? = bitmap?.let {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        Part(it, xDp, yDp, it.width / density, it.height / density)
    }

    private fun teamAccent(team: ConstructorStanding): Int = team.teamColorHex.colorHexToWidgetLong().toWidgetColorInt()

    private fun teamDescription(team: ConstructorStanding, drivers: List<DriverStanding> = emptyList()): String =
        (
            listOf(
                F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName),
                "P${team.position}",
                "${team.points.standingsPointsText()} PTS",
            ) + drivers.map { it.driverCode }
        ).joinToString(" · ")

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
