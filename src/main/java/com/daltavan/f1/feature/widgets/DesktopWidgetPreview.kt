/*
 * Picks and draws the preview card for one desktop widget kind at one size. Team-flame and
 * driver-flame kinds get their own cards, and every other kind goes to `WidgetPreviewCard` with
 * race, season-progress and round-source data. Each `MutableState` is read via `.value` during
 * composition, so a change to any of them recomposes the preview.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

/**
 * Only the team-flame branch substitutes a value for a null favorite; the driver-flame and generic
 * cards receive `favoriteDriver` or `favoriteTeam` as they are, possibly null.
 */
@Composable
internal fun DesktopWidgetPreview(
    size: WidgetPreviewSize,
    cardWidthDp: Float,
    kind: DesktopWidgetKind,
    favoriteTeam: ConstructorStanding?,
    context: Context,
    favoriteTeamDrivers: List<DriverStanding>,
    favoriteDriver: DriverStanding?,
    constructorStandings: MutableState<List<ConstructorStanding>>,
    driverStandings: MutableState<List<DriverStanding>>,
    raceWidgetContent: MutableState<RaceWidgetContent?>,
    seasonProgressLayout: MutableState<SeasonProgressMediumWidgetLayout?>,
    favoriteDriverMediumRoundSources: MutableState<List<TeamMediumRoundSource>?>,
    favoriteTeamMediumRoundSources: MutableState<List<TeamMediumRoundSource>?>,
    galleryTotalRounds: MutableState<Int>,
) {
    // `remember(kind, size)` so the preview doesn't re-locate
    // the item on every recomposition.
    val item = remember(kind, size) { resolveWidgetPreviewItem(kind, size) }
    // The flame kinds get their dedicated preview cards;
    // everything else renders through `WidgetPreviewCard`.
    if (kind == DesktopWidgetKind.TEAM_FLAME) {
        // Without a loaded favorite team, fall back to the
        // cached favorite team, then to a default standing.
        val team = favoriteTeam
            ?: remember(context) { cachedFavoriteTeamStanding(context) ?: defaultConstructorStanding() }
        // The team here is never null thanks to the fallback chain, and this card takes no `item`,
        // so the resolved item goes unused for this kind.
        TeamFlamePreviewCard(
            size = size,
            team = team,
            drivers = favoriteTeamDrivers,
            standings = constructorStandings.value,
        )
    } else if (kind == DesktopWidgetKind.DRIVER_FLAME) {
        // `mockupScale` is the card width over the widget's real width: a 180dp card for a
        // 360dp-wide widget gives 0.5.
        DriverFlamePreviewCard(
            item = item,
            standing = favoriteDriver,
            standings = driverStandings.value,
            mockupScale = cardWidthDp / size.width.value,
        )
    } else {
        // The favorite team's drivers double as `mediumWidgetDrivers`, while both full standings
        // lists are passed as the field data.
        WidgetPreviewCard(
            item = item,
            raceContent = raceWidgetContent.value,
            seasonProgressLayout = seasonProgressLayout.value,
            driver = favoriteDriver,
            team = favoriteTeam,
            mediumWidgetDrivers = favoriteTeamDrivers,
            favoriteDriverMediumRoundSources = favoriteDriverMediumRoundSources.value,
            favoriteTeamMediumRoundSources = favoriteTeamMediumRoundSources.value,
            fieldDrivers = driverStandings.value,
            fieldConstructors = constructorStandings.value,
            calendarTotalRounds = galleryTotalRounds.value,
        )
    }
}
