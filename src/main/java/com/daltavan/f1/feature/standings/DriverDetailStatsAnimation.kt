/*
 * Animates five counters on the driver detail screen to their target stats: points come from
 * resolvedPoints, and wins, podiums, poles and DNFs are read by position from metricStats. Each
 * animateTo runs in its own coroutine in the receiver scope, so all five run at once and the
 * function returns without waiting for them.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.animateDriverDetailStats(
    resolvedPoints: Double,
    metricStats: List<DriverDetailMetricData>,
    animatedPoints: Animatable<Float, AnimationVector1D>,
    animatedWins: Animatable<Float, AnimationVector1D>,
    animatedPodiums: Animatable<Float, AnimationVector1D>,
    animatedPoles: Animatable<Float, AnimationVector1D>,
    animatedDnfs: Animatable<Float, AnimationVector1D>
) {
    val pointsValue = resolvedPoints.toFloat()
    // Entries are read by index 0 to 3. A missing entry, or a value that does not parse as a
    // number, animates to 0f; for example "12" becomes 12f.
    val winsValue = metricStats.getOrNull(0)?.value?.toFloatOrNull() ?: 0f
    val podiumsValue = metricStats.getOrNull(1)?.value?.toFloatOrNull() ?: 0f
    val polesValue = metricStats.getOrNull(2)?.value?.toFloatOrNull() ?: 0f
    val dnfsValue = metricStats.getOrNull(3)?.value?.toFloatOrNull() ?: 0f

    launch { animatedPoints.animateTo(pointsValue) }
    launch { animatedWins.animateTo(winsValue) }
    launch { animatedPodiums.animateTo(podiumsValue) }
    launch { animatedPoles.animateTo(polesValue) }
    launch { animatedDnfs.animateTo(dnfsValue) }
}
