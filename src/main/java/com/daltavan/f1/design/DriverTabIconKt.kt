/*
 * Chooses the standings tab icon: the favourite driver's number drawable in driver mode, or the
 * favourite team's tab logo in constructor mode. If the lookup gives null or zero, it falls back
 * to the generic standing drawable.
 */
@file:JvmName("DriverTabIconKt")

package com.daltavan.f1.design

import android.content.Context
import com.daltavan.f1.R
import com.daltavan.f1.feature.standings.StandingsMode

/**
 * Always uses driver mode, so no team id is ever consulted.
 */
fun resolveDriverTabIcon(context: Context, favoriteDriverId: String?): DriverTabIcon {
    return resolveStandingsTabIcon(
        context = context,
        mode = StandingsMode.Drivers,
        favoriteDriverId = favoriteDriverId,
        favoriteTeamId = null
    )
}

fun resolveStandingsTabIcon(
    context: Context,
    mode: StandingsMode,
    favoriteDriverId: String?,
    favoriteTeamId: String?
): DriverTabIcon {
    val resourceId = when (mode) {
        StandingsMode.Drivers -> {
            DesignAssets.driverNumberResourceId(
                context = context,
                driverId = favoriteDriverId,
                driverName = null,
                driverCode = null
            )
        }
        StandingsMode.Constructors -> {
            DesignAssets.teamTabLogoResourceId(
                context = context,
                teamId = favoriteTeamId,
                teamName = null
            )
        }
    }

    return driverTabIconForResource(
        resourceId = resourceId,
        fallbackResourceId = R.drawable.standing
    )
}

fun driverTabIconForResource(resourceId: Int?, fallbackResourceId: Int): DriverTabIcon {
    // Zero counts as no resource, like null. The icon always uses alpha 0.5 when unselected and 1
    // when selected.
    val resolvedResourceId = resourceId?.takeIf { it != 0 } ?: fallbackResourceId

    return DriverTabIcon(
        resourceId = resolvedResourceId,
        normalAlpha = 0.5f,
        selectedAlpha = 1f
    )
}
