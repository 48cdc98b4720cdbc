/*
 * Connects the phone mock-up to the widget preview. It reads the selected size and the card width
 * from its WidgetPhoneMockupScope receiver, then forwards them, along with the kind and every
 * preview state, to DesktopWidgetPreview. The states are passed as MutableState holders rather
 * than plain values. That way the preview reads them itself and recomposes when the detail screen
 * fills them in after a late load.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

/** The preview of one widget kind inside the phone mock-up, at the size and width it gives. */
@Composable
internal fun WidgetPhoneMockupScope.DesktopWidgetMockupContent(
    kind: DesktopWidgetKind,
    favoriteTeam: ConstructorStanding?,
    context: Context,
    favoriteTeamDrivers: List<DriverStanding>,
    favoriteDriver: DriverStanding?,
    constructorStandingsState: MutableState<List<ConstructorStanding>>,
    driverStandingsState: MutableState<List<DriverStanding>>,
    raceWidgetContentState: MutableState<RaceWidgetContent?>,
    seasonProgressLayoutState: MutableState<SeasonProgressMediumWidgetLayout?>,
    favoriteDriverMediumRoundSourcesState: MutableState<List<TeamMediumRoundSource>?>,
    favoriteTeamMediumRoundSourcesState: MutableState<List<TeamMediumRoundSource>?>,
    galleryTotalRoundsState: MutableState<Int>,
) {
    // cardWidth is a Dp; its value is passed as a plain float in dp units.
    DesktopWidgetPreview(
        size = selectedSize,
        cardWidthDp = cardWidth.value,
        kind = kind,
        favoriteTeam = favoriteTeam,
        context = context,
        favoriteTeamDrivers = favoriteTeamDrivers,
        favoriteDriver = favoriteDriver,
        constructorStandings = constructorStandingsState,
        driverStandings = driverStandingsState,
        raceWidgetContent = raceWidgetContentState,
        seasonProgressLayout = seasonProgressLayoutState,
        favoriteDriverMediumRoundSources = favoriteDriverMediumRoundSourcesState,
        favoriteTeamMediumRoundSources = favoriteTeamMediumRoundSourcesState,
        galleryTotalRounds = galleryTotalRoundsState,
    )
}
