package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.daltavan.f1.data.repository.ConstructorStandingDetail
import com.daltavan.f1.design.TeamLightingTheme

/**
 * Each Animatable's value and isRunning are read during composition, so every animation frame
 * recomposes this item. Wins, podiums, poles and DNFs pass only their current animated values, not
 * targets.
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
    // When detail is null, the points target falls back to fallbackPoints, while the current
    // points still come from animatedPoints.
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
