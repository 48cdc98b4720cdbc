/*
 * Holds the standings screen state in one StateFlow: it loads driver and constructor standings
 * from the repository, then loads favorite driver and constructor cards for the season that load
 * returned. Favorites are seeded from the widget favorite store at startup and then followed
 * through its shared flows, so each new id re-resolves the favorite and reloads its card. Each
 * async load bumps a generation counter before it starts and drops its result if the counter has
 * moved, so only the newest request of each kind writes state. Card loads read the favorite and
 * seasonYear from state, so they only run once a snapshot is stored.
 */
package com.daltavan.f1.feature.standings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screen state is only written inside this class through _uiState; the UI observes the read-only
 * uiState.
 */
class StandingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StandingsRepository(application)
    private val favoriteStore = WidgetFavoriteStore(application)

    /**
     * Every write goes through update, so concurrent coroutines copy from the latest value rather
     * than overwriting each other's fields.
     */
    private val _uiState = MutableStateFlow(StandingsUiState())
    val uiState: StateFlow<StandingsUiState> = _uiState.asStateFlow()

    // Each request captures a generation; results from superseded requests are ignored.
    private var refreshGeneration = 0L
    /**
     * Generation for favorite driver card loads; it only moves in loadFavoriteCard.
     */
    private var favoriteCardGeneration = 0L
    /**
     * Generation for constructor card loads, also bumped whenever the favorite team changes, so a
     * load still running for the previous team is ignored when it finishes.
     */
    private var favoriteConstructorCardGeneration = 0L

    /**
     * Favorite ids are seeded from the store before refresh runs, so the first snapshot can
     * resolve favorites without waiting for the flows.
     */
    init {
        _uiState.update {
            it.copy(
                favoriteDriverId = favoriteStore.loadDriverId()?.trim()?.takeIf(String::isNotEmpty),
                favoriteConstructorId = favoriteStore.loadTeamId()?.trim()?.takeIf(String::isNotEmpty),
            )
        }

        refresh()

        // collectLatest cancels the body for an older id if a newer one arrives mid-handling.
        viewModelScope.launch {
            WidgetFavoriteStore.favoriteDriverId.collectLatest { favoriteDriverId ->
                val resolvedFavoriteDriverId = favoriteDriverId?.trim()?.takeIf(String::isNotEmpty)
                // An emission equal to the id already in state does nothing, for example one
                // matching what init loaded, which avoids a needless forced card reload.
                if (_uiState.value.favoriteDriverId == resolvedFavoriteDriverId) return@collectLatest

                // The old card is cleared right away, so no card for the previous driver is shown
                // while the new one loads.
                _uiState.update {
                    it.copy(
                        favoriteDriverId = resolvedFavoriteDriverId,
                        favoriteDriver = resolveFavoriteDriver(it.drivers, resolvedFavoriteDriverId),
                        favoriteDriverCard = null,
                    )
                }

                // With no standings yet there is no driver to resolve, and the next successful
                // refresh loads the card instead.
                if (_uiState.value.drivers.isNotEmpty()) {
                    loadFavoriteCard(forceRefresh = true)
                }
            }
        }

        viewModelScope.launch {
            WidgetFavoriteStore.favoriteTeamId.collectLatest { favoriteConstructorId ->
                val resolvedFavoriteConstructorId = favoriteConstructorId?.trim()?.takeIf(String::isNotEmpty)
                val currentState = _uiState.value
                if (currentState.favoriteConstructorId == resolvedFavoriteConstructorId) return@collectLatest

                val favoriteConstructor =
                    resolveFavoriteConstructor(currentState.constructors, resolvedFavoriteConstructorId)
                // Compares resolved teams, not raw ids, because an id missing from the current
                // list can resolve to the same result as before.
                val favoriteContextChanged = currentState.favoriteConstructor?.teamId != favoriteConstructor?.teamId
                if (favoriteContextChanged) {
                    favoriteConstructorCardGeneration += 1
                }

                // A card is kept only when it already belongs to the newly resolved team.
                _uiState.update { current ->
                    val keepCurrentCard =
                        current.favoriteConstructorCard?.constructorId == favoriteConstructor?.teamId
                    current.copy(
                        favoriteConstructorId = resolvedFavoriteConstructorId,
                        favoriteConstructor = favoriteConstructor,
                        favoriteConstructorCard = if (keepCurrentCard) current.favoriteConstructorCard else null,
                        isFavoriteConstructorCardLoading = if (favoriteContextChanged) {
                            false
                        } else {
                            current.isFavoriteConstructorCardLoading
                        },
                    )
                }

                // Uses the snapshot read before the update; this update leaves constructors
                // unchanged, so the check still holds.
                if (currentState.constructors.isNotEmpty()) {
                    loadFavoriteConstructorCard(forceRefresh = true)
                }
            }
        }
    }

    fun forceRefresh() {
        refresh(forceRefresh = true)
    }

    /**
     * The locale key is captured when the call is made, so a language change during the load does
     * not alter this request.
     */
    fun refresh(forceRefresh: Boolean = false) {
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        refreshGeneration += 1
        val generation = refreshGeneration
        // Reads the team id from the store rather than from state, so state follows the store even
        // if its flow has not yet emitted.
        val selectedFavoriteConstructorId = favoriteStore.loadTeamId()?.trim()?.takeIf(String::isNotEmpty)
        val favoriteConstructorPreview =
            resolveFavoriteConstructor(_uiState.value.constructors, selectedFavoriteConstructorId)
        val favoriteContextChanged = _uiState.value.favoriteConstructorId != selectedFavoriteConstructorId ||
            _uiState.value.favoriteConstructor?.teamId != favoriteConstructorPreview?.teamId
        if (favoriteContextChanged) {
            favoriteConstructorCardGeneration += 1
        }

        // The state and favorite checks above run synchronously; only the state write and the
        // network load happen in the coroutine.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = it.drivers.isEmpty() && it.constructors.isEmpty(),
                    errorMessage = null,
                    isRefreshing = forceRefresh,
                    favoriteConstructorId = selectedFavoriteConstructorId,
                    favoriteConstructor = favoriteConstructorPreview,
                    favoriteConstructorCard = if (
                        it.favoriteConstructorCard?.constructorId == favoriteConstructorPreview?.teamId
                    ) {
                        it.favoriteConstructorCard
                    } else {
                        null
                    },
                    isFavoriteConstructorCardLoading = if (
                        it.favoriteConstructor?.teamId == favoriteConstructorPreview?.teamId
                    ) {
                        it.isFavoriteConstructorCardLoading
                    } else {
                        false
                    },
                )
            }

            runCatching {
                repository.loadStandings(localeKey = localeKey, forceRefresh = forceRefresh)
            }.onSuccess { snapshot ->
                if (generation != refreshGeneration) return@onSuccess
                val favoriteDriver = resolveFavoriteDriver(snapshot.drivers, _uiState.value.favoriteDriverId)
                // The store is read again after the load, because the favorite team may have
                // changed while it was in flight.
                val favoriteConstructorId = favoriteStore.loadTeamId()?.trim()?.takeIf(String::isNotEmpty)
                val favoriteConstructor = resolveFavoriteConstructor(
                    snapshot.constructors,
                    favoriteConstructorId,
                )
                // Invalidates any constructor card load for a team the new snapshot no longer
                // selects.
                if (_uiState.value.favoriteConstructor?.teamId != favoriteConstructor?.teamId) {
                    favoriteConstructorCardGeneration += 1
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        seasonYear = snapshot.seasonYear,
                        drivers = snapshot.drivers,
                        constructors = snapshot.constructors,
                        errorMessage = null,
                        isRefreshing = false,
                        favoriteDriver = favoriteDriver,
                        favoriteConstructorId = favoriteConstructorId,
                        favoriteConstructor = favoriteConstructor,
                        favoriteConstructorCard = if (
                            it.favoriteConstructorCard?.constructorId == favoriteConstructor?.teamId
                        ) {
                            it.favoriteConstructorCard
                        } else {
                            null
                        },
                        isFavoriteConstructorCardLoading = if (
                            it.favoriteConstructor?.teamId == favoriteConstructor?.teamId
                        ) {
                            it.isFavoriteConstructorCardLoading
                        } else {
                            false
                        },
                    )
                }
                // Runs after the state update because both card loads read the new favorites and
                // seasonYear from state; forceRefresh is passed on so a forced refresh also
                // bypasses any card caching.
                loadFavoriteCard(forceRefresh)
                loadFavoriteConstructorCard(forceRefresh)
            }.onFailure { error ->
                if (generation != refreshGeneration) return@onFailure
                // Failure clears the loading flags and records the error, so previously shown
                // standings stay in place.
                _uiState.update {
                    // Falls back to toString when the throwable has no message, so errorMessage is
                    // never null on failure.
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: error.toString(),
                        isRefreshing = false,
                    )
                }
            }
        }
    }

    /**
     * Starts a driver card load for the current favorite, replacing any load already in flight.
     */
    private fun loadFavoriteCard(forceRefresh: Boolean) {
        // With no resolved driver, which only happens when drivers is empty, nothing is loaded and
        // the loading flag is left as it is.
        val favoriteDriver = _uiState.value.favoriteDriver ?: return
        val driverId = favoriteDriver.driverId
        val seasonYear = _uiState.value.seasonYear
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        favoriteCardGeneration += 1
        val generation = favoriteCardGeneration

        // The flag is set synchronously, before the coroutine starts, so the UI shows loading at
        // once.
        _uiState.update {
            it.copy(isFavoriteDriverCardLoading = true)
        }

        viewModelScope.launch {
            runCatching {
                repository.loadFavoriteDriverCard(
                    driverId = driverId,
                    year = seasonYear,
                    localeKey = localeKey,
                    limit = 5,
                    forceRefresh = forceRefresh,
                )
            }.onSuccess { card ->
                if (generation != favoriteCardGeneration) return@onSuccess
                // Besides the generation check, the driver must still be the favorite; a changed
                // favorite discards the card even if no newer load has started.
                val currentDriver = _uiState.value.favoriteDriver
                if (currentDriver?.driverId != driverId) return@onSuccess
                _uiState.update {
                    it.copy(
                        favoriteDriverCard = card,
                        isFavoriteDriverCardLoading = false,
                    )
                }
            }.onFailure {
                // Failure only clears the flag, leaving any card already shown for this driver.
                if (generation != favoriteCardGeneration) return@onFailure
                val currentDriver = _uiState.value.favoriteDriver
                if (currentDriver?.driverId != driverId) return@onFailure
                _uiState.update {
                    it.copy(isFavoriteDriverCardLoading = false)
                }
            }
        }
    }

    /**
     * Starts a constructor card load for the current favorite team, or clears the card when there
     * is none.
     */
    private fun loadFavoriteConstructorCard(forceRefresh: Boolean) {
        val favoriteConstructor = _uiState.value.favoriteConstructor
        if (favoriteConstructor == null) {
            // Bumping here invalidates a load still running for a team that is no longer resolved,
            // so it cannot fill the cleared card.
            favoriteConstructorCardGeneration += 1
            _uiState.update {
                it.copy(
                    favoriteConstructorCard = null,
                    isFavoriteConstructorCardLoading = false,
                )
            }
            return
        }

        val teamId = favoriteConstructor.teamId
        val seasonYear = _uiState.value.seasonYear
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        // The team id and season are captured now, so the check on completion compares against
        // what was actually requested.
        favoriteConstructorCardGeneration += 1
        val generation = favoriteConstructorCardGeneration

        _uiState.update {
            it.copy(isFavoriteConstructorCardLoading = true)
        }

        viewModelScope.launch {
            runCatching {
                repository.loadFavoriteConstructorCard(
                    constructorId = teamId,
                    year = seasonYear,
                    localeKey = localeKey,
                    limit = 5,
                    forceRefresh = forceRefresh,
                )
            }.onSuccess { card ->
                if (generation != favoriteConstructorCardGeneration) return@onSuccess
                val currentConstructor = _uiState.value.favoriteConstructor
                // The season must also match, so a card fetched for an older season is not applied
                // after a refresh changes seasonYear.
                if (currentConstructor?.teamId != teamId || _uiState.value.seasonYear != seasonYear) {
                    return@onSuccess
                }
                _uiState.update {
                    it.copy(
                        favoriteConstructorCard = card,
                        isFavoriteConstructorCardLoading = false,
                    )
                }
            }.onFailure {
                // On failure the same checks apply, so a stale failure cannot clear the flag of a
                // newer load.
                if (generation != favoriteConstructorCardGeneration) return@onFailure
                val currentConstructor = _uiState.value.favoriteConstructor
                if (currentConstructor?.teamId != teamId || _uiState.value.seasonYear != seasonYear) {
                    return@onFailure
                }
                _uiState.update {
                    it.copy(isFavoriteConstructorCardLoading = false)
                }
            }
        }
    }

    /**
     * Only switches the displayed list; no data is reloaded.
     */
    fun setMode(mode: StandingsMode) {
        _uiState.update { it.copy(selectedMode = mode) }
    }

    /**
     * Returns the standing whose id matches, or else the first entry, so a favorite exists
     * whenever the list is non-empty.
     */
    private fun resolveFavoriteDriver(
        drivers: List<DriverStanding>,
        favoriteDriverId: String?,
    ): DriverStanding? {
        // For example, id "b" in [a, b, c] gives b; id "z" or null gives a; an empty list gives
        // null.
        return drivers.firstOrNull { it.driverId == favoriteDriverId } ?: drivers.firstOrNull()
    }
}
