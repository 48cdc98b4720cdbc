package com.daltavan.f1.feature.widgets

import android.content.Context

/**
 * Groups widget refresh requests by the data each widget shows.
 */
object GridOneWidgets {
    /**
     * Must list every provider; a new widget belongs here and in each matching group below.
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
        NewsAppWidgetProvider.requestUpdate(context)
    }

    /**
     * Driver data changed; team and race widgets are not refreshed.
     */
    fun requestDriverUpdates(context: Context) {
        FavoriteDriverAppWidgetProvider.requestUpdate(context)
        DriverTimelineAppWidgetProvider.requestUpdate(context)
    }

    /**
     * Team data changed; driver and race widgets are not refreshed.
     */
    fun requestTeamUpdates(context: Context) {
        FavoriteTeamAppWidgetProvider.requestUpdate(context)
        TeamBattleAppWidgetProvider.requestUpdate(context)
        MyTeamExtraLargeWidgetProvider.requestUpdate(context)
    }

    fun requestRaceUpdates(context: Context) {
        RaceScheduleAppWidgetProvider.requestUpdate(context)
        RaceCountdownAppWidgetProvider.requestUpdate(context)
        SeasonProgressAppWidgetProvider.requestUpdate(context)
    }
}
