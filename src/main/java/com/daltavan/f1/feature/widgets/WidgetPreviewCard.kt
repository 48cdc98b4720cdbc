/*
 * Maps a widget kind and size to its gallery item, then renders that item as a Compose preview
 * from the widget's own RemoteViews. resolveWidgetPreviewItem picks an id from a fixed
 * Small/Medium/Large list. WidgetPreviewCard switches on that id to call the matching renderer,
 * feeding it whichever race, season, driver, team or news data that renderer needs, and hands the
 * result to FlamePreviewCard. The ids in the two functions must match: an id is looked up in
 * widgetPreviewItems() by exact text, and any id the renderer switch does not list falls through
 * to the session stack or graffiti branch.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

/**
 * The gallery item that one widget kind shows at one size: the Small, Medium and Large items of
 * the theme the kind stands for, as its provider renders them.
 */
internal fun resolveWidgetPreviewItem(kind: DesktopWidgetKind, size: WidgetPreviewSize): WidgetPreviewItem {
    // Graffiti items come from raceScheduleGraffitiWidgetItem and not from widgetPreviewItems(),
    // so this kind leaves before the id table.
    if (kind == DesktopWidgetKind.SCHEDULE_GRAFFITI) return raceScheduleGraffitiWidgetItem(size)
    // Small, Medium, Large; a kind without a size repeats its nearest one (supportedSizes keeps
    // those out of the gallery).
    val ids = when (kind) {
        DesktopWidgetKind.CLASSIC_SCHEDULE -> listOf("classic-schedule-small", "classic-schedule-medium", "classic-schedule-large")
        DesktopWidgetKind.RACE_WEEKEND -> listOf("race-track-small", "race-schedule-medium", "race-large")
        DesktopWidgetKind.GRAND_PRIX_SCENERY -> listOf("race-scenery-small", "race-scenery-medium", "race-scenery-large")
        // Worked case: RACE_COUNTDOWN_HERO at Large reads index 2 and gets "race-hero-medium", so
        // the Large slot renders the medium hero widget.
        DesktopWidgetKind.RACE_COUNTDOWN_HERO -> listOf("race-hero-small", "race-hero-medium", "race-hero-medium")
        DesktopWidgetKind.RACE_COUNTDOWN_FREE -> listOf("race-countdown-small", "race-countdown-medium", "race-countdown-large")
        DesktopWidgetKind.SEASON_PROGRESS_SNAPSHOT -> listOf("season-progress-snapshot-small", "season-progress-medium", "season-progress-medium")
        DesktopWidgetKind.SEASON_PROGRESS_BAR -> listOf("season-progress-bar-small", "season-progress-bar-medium", "season-progress-bar-medium")
        DesktopWidgetKind.DRIVER_OVERVIEW -> listOf("driver-overview-small", "driver-overview-medium", "driver-overview-large")
        DesktopWidgetKind.DRIVER_SNAPSHOT -> listOf("driver-snapshot-small", "driver-snapshot-medium", "driver-snapshot-large")
        // The three ids here come from different widget families (hero, stats, standings), so this
        // kind previews as a mix of those renderers.
        DesktopWidgetKind.DRIVER_HERO -> listOf("driver-hero-small", "driver-stats-medium", "driver-standings-large")
        DesktopWidgetKind.DRIVER_TIMELINE -> listOf("driver-small", "driver-medium", "driver-chart-large")
        DesktopWidgetKind.DRIVER_SIGNATURE -> listOf("driver-signature-small", "driver-signature-medium", "driver-signature-large")
        DesktopWidgetKind.DRIVER_FLAME -> listOf("driver-flame-small", "driver-flame-medium", "driver-flame-large")
        // The team flame card takes the size alone (DesktopWidgetPreview), so the classic team
        // items stand in here.
        DesktopWidgetKind.TEAM_CLASSIC, DesktopWidgetKind.TEAM_FLAME ->
            listOf("team-classic-small", "team-classic-medium", "team-classic-large")
        DesktopWidgetKind.TEAM_DATA -> listOf("team-small", "team-medium", "team-large")
        DesktopWidgetKind.TEAM_SNAPSHOT -> listOf("team-snapshot-small", "team-snapshot-medium", "team-snapshot-large")
        // TEAM_BATTLE at Small reads index 0 and gets "team-battle-medium", the same item as its
        // Medium slot.
        DesktopWidgetKind.TEAM_BATTLE -> listOf("team-battle-medium", "team-battle-medium", "team-battle-large")
        DesktopWidgetKind.TEAM_BATTLE_HELMET -> listOf("team-battle-helmet-medium", "team-battle-helmet-medium", "team-battle-helmet-large")
        DesktopWidgetKind.NEWS -> listOf("news-small", "news-medium", "news-large")
        // Never reached, because of the early return above; it lets the when cover every enum
        // value without an else branch, so adding a kind fails to compile until it gets a list
        // here.
        DesktopWidgetKind.SCHEDULE_GRAFFITI -> error("handled above")
    }
    // Indexing by ordinal relies on the enum order Small, Medium, Large (0, 1, 2) matching each
    // list's order; reordering WidgetPreviewSize would shift every lookup.
    val id = ids[size.ordinal]
    // first throws NoSuchElementException when no item has this id, so each id in the table must
    // exist exactly in widgetPreviewItems().
    return widgetPreviewItems().first { it.id == id }
}

/**
 * One gallery preview: the widget's own RemoteViews, rendered from the data given by the same
 * GridOneWidgetRemoteViews member its provider uses, and shown like the flame previews.
 */
@Composable
internal fun WidgetPreviewCard(
    item: WidgetPreviewItem,
    raceContent: RaceWidgetContent?,
    seasonProgressLayout: SeasonProgressMediumWidgetLayout?,
    driver: DriverStanding?,
    team: ConstructorStanding?,
    mediumWidgetDrivers: List<DriverStanding>,
    favoriteDriverMediumRoundSources: List<TeamMediumRoundSource>?,
    favoriteTeamMediumRoundSources: List<TeamMediumRoundSource>?,
    fieldDrivers: List<DriverStanding>,
    fieldConstructors: List<ConstructorStanding>,
    calendarTotalRounds: Int,
) {
    // The renderers below take this Context for resources and for the caches read by the news and
    // season-progress-bar cases.
    val context = LocalContext.current
    // The RemoteViews are rebuilt only when one of these keys changes. A new parameter passed to a
    // renderer must be added here, or the preview keeps the views built from its old value. The
    // caches read inside (news content, season progress bar) are not keys, so a change in them
    // shows only after some key changes.
    val views = remember(
        item, raceContent, seasonProgressLayout, driver, team, mediumWidgetDrivers,
        favoriteDriverMediumRoundSources, favoriteTeamMediumRoundSources, fieldDrivers, fieldConstructors,
        calendarTotalRounds,
    ) {
        // The short alias keeps the long renderer table below readable; each branch calls the
        // GridOneWidgetRemoteViews member that the matching provider uses.
        val r = GridOneWidgetRemoteViews
        // A gallery preview is not a placed widget, so the signature renderers get
        // INVALID_APPWIDGET_ID where a provider would pass a real widget id.
        val previewId = AppWidgetManager.INVALID_APPWIDGET_ID
        // Each id maps to exactly one renderer. Ids not listed fall to the else branch, so a new
        // item id must be added here to render with its own renderer.
        when (item.id) {
            "classic-schedule-small" -> r.renderClassicScheduleSmall(context, raceContent)
            "classic-schedule-medium" -> r.renderClassicScheduleMedium(context, raceContent)
            "classic-schedule-large" -> r.renderClassicScheduleLarge(context, raceContent)
            "race-track-small" -> r.renderRaceTrackSmall(context, item, raceContent)
            "race-schedule-medium" -> r.renderRaceTrackScheduleMedium(context, raceContent)
            "race-large" -> r.renderRaceLarge(context, raceContent)
            "race-scenery-small" -> r.renderRaceScenerySmall(context, raceContent)
            "race-scenery-medium" -> r.renderRaceSceneryMedium(context, raceContent)
            "race-scenery-large" -> r.renderRaceSceneryLarge(context, raceContent)
            "race-hero-small" -> r.renderRaceHeroSmall(context, item, raceContent)
            "race-hero-medium" -> r.renderRaceHeroMedium(context, item, raceContent)
            "race-countdown-small" -> r.renderRaceCountdownSmall(context, item, raceContent)
            "race-countdown-medium" -> r.renderRaceCountdownMedium(context, raceContent)
            "race-countdown-large" -> r.renderRaceCountdownLarge(context, raceContent)
            "season-progress-snapshot-small" -> r.renderSeasonProgressSnapshotSmall(context, seasonProgressLayout)
            "season-progress-medium" -> r.renderSeasonProgressMedium(context, seasonProgressLayout, null)
            "season-progress-bar-small" -> r.renderSeasonProgressBarSmall(context, seasonProgressBar(context))
            "season-progress-bar-medium" -> r.renderSeasonProgressBarMedium(context, seasonProgressBar(context))
            "driver-overview-small" -> r.renderDriverOverviewSmall(context, driver)
            "driver-overview-medium" -> r.renderDriverOverviewMedium(context, driver)
            "driver-overview-large" -> r.renderDriverOverviewLarge(context, driver, fieldDrivers)
            "driver-snapshot-small" -> r.renderFavoriteDriverSnapshotSmall(context, driver)
            "driver-snapshot-medium" -> r.renderFavoriteDriverSnapshotMedium(context, driver)
            "driver-snapshot-large" -> r.renderFavoriteDriverSnapshotLarge(context, driver, fieldDrivers)
            "driver-hero-small" -> r.renderFavoriteDriverHeroSmall(context, driver)
            "driver-stats-medium" -> r.renderFavoriteDriverStatsMedium(context, driver)
            "driver-standings-large" -> r.renderDriverStandingsLarge(context, driver, fieldDrivers)
            "driver-small" -> r.renderFavoriteDriverSmall(context, driver)
            "driver-medium" -> r.renderFavoriteDriverMedium(context, driver, favoriteDriverMediumRoundSources, calendarTotalRounds)
            "driver-chart-large" -> r.renderDriverChartLarge(context, driver, favoriteDriverMediumRoundSources, calendarTotalRounds, fieldDrivers)
            "driver-signature-small" -> r.renderDriverSignatureSmall(context, previewId, driver)
            "driver-signature-medium" -> r.renderDriverSignatureMedium(context, previewId, driver)
            "driver-signature-large" -> r.renderDriverSignatureLarge(context, previewId, driver, fieldDrivers)
            "team-classic-small" -> r.renderFavoriteTeamClassicSmall(context, team)
            "team-classic-medium" -> r.renderFavoriteTeamClassicMedium(context, team, mediumWidgetDrivers)
            "team-classic-large" -> r.renderFavoriteTeamClassicLarge(context, team, mediumWidgetDrivers, fieldConstructors)
            "team-small" -> r.renderTeamSmall(context, team)
            "team-medium" -> r.renderTeamMedium(
                context, team, mediumWidgetDrivers, favoriteTeamMediumRoundSources, totalRounds = calendarTotalRounds,
            )
            "team-large" -> r.renderTeamLarge(context, team, mediumWidgetDrivers, fieldConstructors)
            "team-snapshot-small" -> r.renderFavoriteTeamSnapshotSmall(context, team, mediumWidgetDrivers)
            "team-snapshot-medium" -> r.renderFavoriteTeamSnapshotMedium(context, team, mediumWidgetDrivers)
            "team-snapshot-large" -> r.renderFavoriteTeamSnapshotLarge(context, team, mediumWidgetDrivers, fieldConstructors)
            "team-battle-medium" -> r.renderTeamBattleMedium(context, team, mediumWidgetDrivers)
            "team-battle-large" -> r.renderTeamBattleLarge(context, team, mediumWidgetDrivers, fieldConstructors)
            "team-battle-helmet-medium" -> r.renderTeamBattleHelmetMedium(context, team, mediumWidgetDrivers)
            "team-battle-helmet-large" -> r.renderTeamBattleHelmetLarge(context, team, mediumWidgetDrivers, fieldConstructors)
            "news-small" -> NewsWidgetRemoteViews.renderSmall(context, NewsWidgetContentCache.load(context))
            "news-medium" -> NewsWidgetRemoteViews.renderMediumSync(context, NewsWidgetContentCache.load(context))
            "news-large" -> NewsWidgetRemoteViews.renderLargeSync(context, NewsWidgetContentCache.load(context))
            else -> if (item.id.startsWith(RACE_SCHEDULE_GRAFFITI_ID_PREFIX)) {
                // Any id starting with the graffiti prefix is drawn as one bitmap at the item's
                // size.
                graffitiPreview(context, item.size, raceContent)
            } else {
                // Every other unmatched id renders the medium session stack, so a mistyped id
                // shows that widget instead of failing.
                r.renderRaceSessionStackMedium(context, item, raceContent)
            }
        }
    }
    // The kind's label string is the accessibility description. An empty flameIds list is passed
    // because these previews show the widget's own views.
    FlamePreviewCard(
        size = item.size,
        contentDescription = stringResource(item.kindLabelRes),
        views = views,
        flameIds = emptyList(),
    )
}

/** The bar's last saved figures, or the renderer's sample figures before the first refresh. */
private fun seasonProgressBar(context: Context): SeasonProgressBarPresentation =
    SeasonProgressBarCache.load(context) ?: SeasonProgressBarRenderer.buildPresentation(context, emptyList())

/** The graffiti schedule as RaceScheduleAppWidgetProvider draws it. */
private fun graffitiPreview(context: Context, size: WidgetPreviewSize, content: RaceWidgetContent?): RemoteViews =
    RemoteViews(context.packageName, R.layout.gridone_widget_schedule_graffiti).apply {
        // When there is no race content yet, the layout is null and the renderer receives null.
        val layout = content?.let { RaceScheduleGraffitiRenderer.buildLayout(context, it) }
        // The size is passed through, so the bitmap is drawn for the Small, Medium or Large canvas
        // of this preview.
        setImageViewBitmap(R.id.widget_schedule_graffiti_image, RaceScheduleGraffitiRenderer.render(context, layout, size))
    }
