/*
 * Passes one Context to the requestUpdate method of each widget provider, either all at once or by
 * topic. requestAllUpdates covers every provider, while requestDriverUpdates, requestTeamUpdates
 * and requestRaceUpdates cover separate subsets of it that share no provider. The news and custom
 * providers appear only in the full list. The two top-level functions at the end give language and
 * membership changes their own entry points, and both route to the full list. Calls run one after
 * another on the caller's thread, so an exception from one provider's requestUpdate stops the ones
 * listed after it.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.feature.widgets.custom.CustomWidgetMediumProvider
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSmallProvider

/**
 * Holds no state: each method is a fixed sequence of requestUpdate calls with the Context it was
 * given, so two calls in a row issue every request twice. A new provider must be added to
 * requestAllUpdates and to the matching topic method, or the events that use that method will not
 * reach it.
 */
object GridOneWidgets {
    /**
     * Makes 61 calls: the 19 driver, 12 team and 24 race providers from the methods below, which
     * share no provider, plus the four news providers and the two custom providers, which no topic
     * method includes.
     */
    fun requestAllUpdates(context: Context) {
        FavoriteDriverAppWidgetProvider.requestUpdate(context)
        DriverTimelineAppWidgetProvider.requestUpdate(context)
        FavoriteTeamAppWidgetProvider.requestUpdate(context)
        RaceScheduleAppWidgetProvider.requestUpdate(context)
        SeasonProgressAppWidgetProvider.requestUpdate(context)
        RaceCountdownAppWidgetProvider.requestUpdate(context)
        TeamBattleAppWidgetProvider.requestUpdate(context)
        MyTeamExtraLargeWidgetProvider.requestUpdate(context)
        // NewsAppWidgetProvider and the three News size providers further down are reached only
        // through this method, since no news-specific method exists.
        NewsAppWidgetProvider.requestUpdate(context)
        ClassicScheduleLargeWidgetProvider.requestUpdate(context)
        ClassicScheduleMediumWidgetProvider.requestUpdate(context)
        ClassicScheduleSmallWidgetProvider.requestUpdate(context)
        DriverChartLargeWidgetProvider.requestUpdate(context)
        DriverLargeWidgetProvider.requestUpdate(context)
        DriverOverviewLargeWidgetProvider.requestUpdate(context)
        DriverOverviewMediumWidgetProvider.requestUpdate(context)
        DriverOverviewSmallWidgetProvider.requestUpdate(context)
        DriverRankingMediumWidgetProvider.requestUpdate(context)
        DriverSignatureLargeWidgetProvider.requestUpdate(context)
        DriverSignatureMediumWidgetProvider.requestUpdate(context)
        DriverSignatureSmallWidgetProvider.requestUpdate(context)
        DriverStandingsLargeWidgetProvider.requestUpdate(context)
        FavoriteDriverHeroSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverMediumWidgetProvider.requestUpdate(context)
        FavoriteDriverSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotLargeWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotMediumWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverStatsMediumWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotLargeWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotMediumWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotSmallWidgetProvider.requestUpdate(context)
        GridOneWidgetProvider.requestUpdate(context)
        NewsLargeWidgetProvider.requestUpdate(context)
        NewsMediumWidgetProvider.requestUpdate(context)
        NewsSmallWidgetProvider.requestUpdate(context)
        RaceCountdownLargeWidgetProvider.requestUpdate(context)
        RaceCountdownMediumWidgetProvider.requestUpdate(context)
        RaceCountdownSmallWidgetProvider.requestUpdate(context)
        RaceFutureLargeWidgetProvider.requestUpdate(context)
        RaceHeroMediumWidgetProvider.requestUpdate(context)
        RaceHeroSmallWidgetProvider.requestUpdate(context)
        RaceLargeWidgetProvider.requestUpdate(context)
        RaceSceneryLargeWidgetProvider.requestUpdate(context)
        RaceSceneryMediumWidgetProvider.requestUpdate(context)
        RaceScenerySmallWidgetProvider.requestUpdate(context)
        RaceTrackScheduleMediumWidgetProvider.requestUpdate(context)
        RaceTrackSmallWidgetProvider.requestUpdate(context)
        SeasonProgressBarMediumWidgetProvider.requestUpdate(context)
        SeasonProgressBarSmallWidgetProvider.requestUpdate(context)
        SeasonProgressMediumWidgetProvider.requestUpdate(context)
        SeasonProgressSnapshotSmallWidgetProvider.requestUpdate(context)
        SeasonScheduleLargeWidgetProvider.requestUpdate(context)
        TeamBattleLargeWidgetProvider.requestUpdate(context)
        TeamBattleMediumWidgetProvider.requestUpdate(context)
        TeamDriverSmallWidgetProvider.requestUpdate(context)
        TeamLargeWidgetProvider.requestUpdate(context)
        TeamMediumWidgetProvider.requestUpdate(context)
        TeamSmallWidgetProvider.requestUpdate(context)
        // The custom small and medium providers come from the custom subpackage and, like the news
        // ones, are refreshed only by this full pass.
        CustomWidgetSmallProvider.requestUpdate(context)
        CustomWidgetMediumProvider.requestUpdate(context)
    }

    /**
     * Makes 19 calls, one for each provider whose name begins with Driver or FavoriteDriver; each
     * of them also appears in requestAllUpdates and in neither the team nor the race method.
     */
    fun requestDriverUpdates(context: Context) {
        FavoriteDriverAppWidgetProvider.requestUpdate(context)
        DriverTimelineAppWidgetProvider.requestUpdate(context)
        DriverChartLargeWidgetProvider.requestUpdate(context)
        DriverLargeWidgetProvider.requestUpdate(context)
        DriverOverviewLargeWidgetProvider.requestUpdate(context)
        DriverOverviewMediumWidgetProvider.requestUpdate(context)
        DriverOverviewSmallWidgetProvider.requestUpdate(context)
        DriverRankingMediumWidgetProvider.requestUpdate(context)
        DriverSignatureLargeWidgetProvider.requestUpdate(context)
        DriverSignatureMediumWidgetProvider.requestUpdate(context)
        DriverSignatureSmallWidgetProvider.requestUpdate(context)
        DriverStandingsLargeWidgetProvider.requestUpdate(context)
        FavoriteDriverHeroSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverMediumWidgetProvider.requestUpdate(context)
        FavoriteDriverSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotLargeWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotMediumWidgetProvider.requestUpdate(context)
        FavoriteDriverSnapshotSmallWidgetProvider.requestUpdate(context)
        FavoriteDriverStatsMediumWidgetProvider.requestUpdate(context)
    }

    /**
     * Makes 12 calls, including MyTeamExtraLarge and the TeamBattle providers. TeamDriverSmall is
     * listed here and not in requestDriverUpdates, so a driver-only refresh does not reach it.
     */
    fun requestTeamUpdates(context: Context) {
        FavoriteTeamAppWidgetProvider.requestUpdate(context)
        TeamBattleAppWidgetProvider.requestUpdate(context)
        MyTeamExtraLargeWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotLargeWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotMediumWidgetProvider.requestUpdate(context)
        FavoriteTeamSnapshotSmallWidgetProvider.requestUpdate(context)
        TeamBattleLargeWidgetProvider.requestUpdate(context)
        TeamBattleMediumWidgetProvider.requestUpdate(context)
        TeamDriverSmallWidgetProvider.requestUpdate(context)
        TeamLargeWidgetProvider.requestUpdate(context)
        TeamMediumWidgetProvider.requestUpdate(context)
        TeamSmallWidgetProvider.requestUpdate(context)
    }

    /**
     * Makes 24 calls over the schedule, countdown, race, track and season-progress providers,
     * GridOneWidgetProvider included; a race refresh requests no news, driver or team provider.
     */
    fun requestRaceUpdates(context: Context) {
        RaceScheduleAppWidgetProvider.requestUpdate(context)
        RaceCountdownAppWidgetProvider.requestUpdate(context)
        SeasonProgressAppWidgetProvider.requestUpdate(context)
        ClassicScheduleLargeWidgetProvider.requestUpdate(context)
        ClassicScheduleMediumWidgetProvider.requestUpdate(context)
        ClassicScheduleSmallWidgetProvider.requestUpdate(context)
        GridOneWidgetProvider.requestUpdate(context)
        RaceCountdownLargeWidgetProvider.requestUpdate(context)
        RaceCountdownMediumWidgetProvider.requestUpdate(context)
        RaceCountdownSmallWidgetProvider.requestUpdate(context)
        RaceFutureLargeWidgetProvider.requestUpdate(context)
        RaceHeroMediumWidgetProvider.requestUpdate(context)
        RaceHeroSmallWidgetProvider.requestUpdate(context)
        RaceLargeWidgetProvider.requestUpdate(context)
        RaceSceneryLargeWidgetProvider.requestUpdate(context)
        RaceSceneryMediumWidgetProvider.requestUpdate(context)
        RaceScenerySmallWidgetProvider.requestUpdate(context)
        RaceTrackScheduleMediumWidgetProvider.requestUpdate(context)
        RaceTrackSmallWidgetProvider.requestUpdate(context)
        SeasonProgressBarMediumWidgetProvider.requestUpdate(context)
        SeasonProgressBarSmallWidgetProvider.requestUpdate(context)
        SeasonProgressMediumWidgetProvider.requestUpdate(context)
        SeasonProgressSnapshotSmallWidgetProvider.requestUpdate(context)
        SeasonScheduleLargeWidgetProvider.requestUpdate(context)
    }
}

/**
 * The app language changed: every widget redraws its text.
 */
fun refreshLocalizedWidgets(context: Context) {
    // There is no language-specific subset, so a language change costs the full 61 requests.
    GridOneWidgets.requestAllUpdates(context)
}

/**
 * Login or membership changed: every widget re-checks its gate.
 */
fun refreshMembershipGatedWidgets(context: Context) {
    // Routed to the same full pass as refreshLocalizedWidgets, so no provider is skipped on a
    // membership change.
    GridOneWidgets.requestAllUpdates(context)
}
