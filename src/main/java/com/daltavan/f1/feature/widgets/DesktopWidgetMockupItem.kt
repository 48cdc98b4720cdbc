/*
 * Previews one widget kind inside a phone frame, with a size picker beneath it. The chosen size
 * lives in selectedSizeState, which the caller owns. The picker writes that state, and the frame
 * and the size card both read it, so picking a size recomposes the preview at that size. Every
 * other state holder is handed unchanged to DesktopWidgetMockupContent.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

@Composable
internal fun LazyItemScope.DesktopWidgetMockupItem(
    mockupWidth: Dp,
    kind: DesktopWidgetKind,
    selectedSizeState: MutableState<WidgetPreviewSize>,
    favoriteTeam: ConstructorStanding?,
    favoriteTeamDrivers: List<DriverStanding>,
    favoriteDriver: DriverStanding?,
    constructorStandingsState: MutableState<List<ConstructorStanding>>,
    driverStandingsState: MutableState<List<DriverStanding>>,
    raceWidgetContentState: MutableState<RaceWidgetContent?>,
    seasonProgressLayoutState: MutableState<SeasonProgressMediumWidgetLayout?>,
    favoriteDriverMediumRoundSourcesState: MutableState<List<TeamMediumRoundSource>?>,
    favoriteTeamMediumRoundSourcesState: MutableState<List<TeamMediumRoundSource>?>,
    galleryTotalRoundsState: MutableState<Int>,
    context: Context
) {
    // Zero spacing keeps the size card directly under the phone frame, with both centred
    // horizontally.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The frame reads the current size on each recomposition, so a new selection redraws the
        // mockup at that size.
        WidgetPhoneMockupContainer(
            widgetWidth = mockupWidth,
            selectedSize = selectedSizeState.value
        ) {
            // Passing the MutableState holders rather than their values lets the content read and
            // write state that the caller also holds.
            DesktopWidgetMockupContent(
                kind = kind,
                favoriteTeam = favoriteTeam,
                context = context,
                favoriteTeamDrivers = favoriteTeamDrivers,
                favoriteDriver = favoriteDriver,
                constructorStandingsState = constructorStandingsState,
                driverStandingsState = driverStandingsState,
                raceWidgetContentState = raceWidgetContentState,
                seasonProgressLayoutState = seasonProgressLayoutState,
                favoriteDriverMediumRoundSourcesState = favoriteDriverMediumRoundSourcesState,
                favoriteTeamMediumRoundSourcesState = favoriteTeamMediumRoundSourcesState,
                galleryTotalRoundsState = galleryTotalRoundsState
            )
        }

        // Only the sizes this kind supports are offered. Picking one writes selectedSizeState,
        // which triggers the redraw of the frame above.
        WidgetSizeSelectionCard(
            supportedSizes = kind.supportedSizes,
            selectedSize = selectedSizeState.value,
            onSizeSelected = { selected -> selectedSizeState.value = selected },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
