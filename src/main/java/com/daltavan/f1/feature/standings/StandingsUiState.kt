/*
 * Immutable standings screen state, combining loading and refresh flags, season, both standings
 * lists, selected mode, error text and favorite driver and constructor data with separate loading
 * flags.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.FavoriteConstructorCard
import com.daltavan.f1.data.repository.FavoriteDriverCard
import java.time.Year

/**
 * A default instance starts as loading, and its season is the current year from the system clock.
 */
data class StandingsUiState(
    val isLoading: Boolean = true,
    val seasonYear: Int = Year.now().value,
    val drivers: List<DriverStanding> = emptyList(),
    val constructors: List<ConstructorStanding> = emptyList(),
    val selectedMode: StandingsMode = StandingsMode.Drivers,
    val errorMessage: String? = null,
    val isRefreshing: Boolean = false,
    val favoriteDriverId: String? = null,
    val favoriteDriver: DriverStanding? = null,
    val favoriteDriverCard: FavoriteDriverCard? = null,
    val isFavoriteDriverCardLoading: Boolean = false,
    val favoriteConstructorId: String? = null,
    val favoriteConstructor: ConstructorStanding? = null,
    val favoriteConstructorCard: FavoriteConstructorCard? = null,
    val isFavoriteConstructorCardLoading: Boolean = false,
) {
    /**
     * The first entry, so this assumes drivers arrive in ranking order; null when empty.
     */
    val leadingDriver: DriverStanding?
        get() = drivers.firstOrNull()

    /**
     * Also list order, and null when constructors is empty.
     */
    val leadingConstructor: ConstructorStanding?
        get() = constructors.firstOrNull()
}
