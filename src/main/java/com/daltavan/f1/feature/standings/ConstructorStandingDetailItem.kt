/*
 * Builds a constructor's standings detail in two pieces: a hero block fed by animated counters and
 * a list of info rows. The LazyItemScope overload is composable and takes five Animatables of the
 * same type the animateStanding helpers move. It reads their current values and hands plain floats
 * to ConstructorDetailHero. The LazyListScope overload is not composable. It registers one lazy
 * item that stacks every detail row in a Column. The two share a name and are told apart by
 * receiver and parameters.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltavan.f1.data.repository.ConstructorStandingDetail
import com.daltavan.f1.design.TeamLightingTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.repository.ConstructorDriverSummary

/**
 * Reading value and isRunning during composition subscribes this item to each Animatable, so it
 * recomposes on every animation frame while any counter moves.
 */
@Composable
internal fun LazyItemScope.ConstructorStandingDetailItem(
    teamId: String,
    teamName: String,
    chassisCode: String,
    accentColor: Long,
    lightingTheme: TeamLightingTheme,
    animatedPoints: Animatable<Float, AnimationVector1D>,
    detail: ConstructorStandingDetail?,
    fallbackPoints: Double,
    animatedWins: Animatable<Float, AnimationVector1D>,
    animatedPodiums: Animatable<Float, AnimationVector1D>,
    animatedPoles: Animatable<Float, AnimationVector1D>,
    animatedDnfs: Animatable<Float, AnimationVector1D>,
    heroRankText: String,
    duoTrailingOffset: Float
) {
    // targetPoints uses detail's points once detail is loaded and fallbackPoints while it is null.
    // For example, a null detail with fallbackPoints 42.0 passes 42.0.
    ConstructorDetailHero(
        teamId = teamId,
        teamName = teamName,
        chassisCode = chassisCode,
        accentColor = accentColor,
        lightingTheme = lightingTheme,
        animatedPoints = animatedPoints.value,
        targetPoints = detail?.points ?: fallbackPoints,
        isPointsAnimating = animatedPoints.isRunning,
        animatedWins = animatedWins.value,
        animatedPodiums = animatedPodiums.value,
        animatedPoles = animatedPoles.value,
        animatedDnfs = animatedDnfs.value,
        heroRankText = heroRankText,
        duoTrailingOffset = duoTrailingOffset,
    )
}

/**
 * Unlike the overload above, this is a plain LazyListScope builder rather than a composable, so it
 * has to be called from a lazy list's content lambda.
 */
internal fun androidx.compose.foundation.lazy.LazyListScope.ConstructorStandingDetailItem(
    detailRows: List<ConstructorDetailRowData>,
    onDriverClick: ((ConstructorDriverSummary) -> Unit)?,
    accentColor: Color,
) {
    // All rows go into a single item rather than one item per row. An empty detailRows still adds
    // an item holding an empty Column.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Rows appear in detailRows order, and each row receives the same accentColor
            // unchanged.
            detailRows.forEach { rowData ->
                ConstructorInfoRow(
                    rowData = rowData,
                    accentColor = accentColor,
                    // Rows are only clickable when they have a driver and a click handler exists
                    onClick = if (rowData.driver != null && onDriverClick != null) {
                        { onDriverClick(rowData.driver) }
                    } else {
                        null
                    }
                )
            }
        }
    }
}
