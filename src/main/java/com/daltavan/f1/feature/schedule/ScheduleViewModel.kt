/*
 * Drives the schedule screen. It loads the race schedule and finished results in parallel, merges
 * them into one ScheduleUiState flow, and loads a featured circuit's track outline on demand.
 * Every change goes through _uiState.update on a copy, and uiState exposes that flow read-only.
 * Each new refresh or outline load cancels the previous job. The outline load also checks a
 * generation counter, so a late result cannot overwrite a newer selection.
 */
package com.daltavan.f1.feature.schedule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.TrackOutlineLoadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Merges two independent results into the state and always clears isLoading and isRefreshing.
 */
fun ScheduleUiState.withRefreshResults(
    schedule: Result<List<RaceSummary>>,
    finished: Result<List<RaceSummary>>,
): ScheduleUiState {
    // A failed schedule keeps the races already shown instead of emptying the list; finishedList
    // does the same for finished races.
    val list = schedule.getOrElse { races }
    // A schedule failure takes precedence over a finished-results failure when picking the
    // message.
    val err = schedule.exceptionOrNull() ?: finished.exceptionOrNull()
    val finishedList = finished.getOrElse { finishedRaces }
    return copy(
        isLoading = false,
        races = list,
        finishedRaces = finishedList,
        errorMessage =
            if (list.isEmpty() && schedule.isFailure) {
                // Falls back from the exception message, to its class name, to a fixed text.
                err?.message ?: err?.javaClass?.simpleName ?: "Load schedule failed"
            } else {
                null
            },
        isRefreshing = false,
    )
}

/**
 * Schedule ViewModel。
 *
 * 状态源：
 *  - `displayMode`：用户切换的展示模式。
 *  - `races` / `finishedRaces`：由 repository 加载的赛历与赛果。
 *  - `refreshTick`：每 30 秒自动自增。
 *
 * init 即触发拉数据，并启动 refreshTick 循环；刷新循环与 VM 生命周期一致。
 */
class ScheduleViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ScheduleRepository(application)
    private val _uiState = MutableStateFlow(ScheduleUiState())
    /**
     * Incremented on every updateFeaturedTrackOutline call. A launched load compares its captured
     * value to this field and drops its result once a newer call has happened.
     */
    internal var featuredTrackOutlineGeneration: Long = 0L
    private var featuredTrackOutlineJob: Job? = null
    private var refreshJob: Job? = null
    val uiState: StateFlow<ScheduleUiState> = _uiState.asStateFlow()

    init {
        // The first load runs before the ticker starts; isInitialLoad lets the spinner show only
        // while no races are cached.
        refreshFromNetwork(isInitialLoad = true)
        startAutoRefresh()
    }

    /**
     * 每 30 秒自增 refreshTick。
     * 不在后台发请求，仅触发 stateFlow 的新实例派发给订阅者。
     */
    private fun startAutoRefresh() {
        viewModelScope.launch {
            while (true) {
                delay(REFRESH_INTERVAL_MS)
                _uiState.update { it.copy(refreshTick = it.refreshTick + 1L) }
            }
        }
    }

    fun forceRefresh() {
        // Shows the refreshing indicator and asks the repository to skip its cache. isInitialLoad
        // stays false, so isLoading is not raised.
        refreshFromNetwork(showRefreshing = true, forceRefresh = true)
    }

    /**
     * 拉取最新赛历与最近赛果。
     *
     * 策略：
     *  - 两条请求用 `async` 并行启动；
     *  - 各自 `runCatching` 独立捕获失败，单边失败不影响另一边；
     *  - 两边结果一并交给 `withRefreshResults` 合并进状态。
     */
    fun refreshFromNetwork(
        showRefreshing: Boolean = false,
        isInitialLoad: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        // Cancelling first stops an older refresh from writing its results after this newer one.
        refreshJob?.cancel()
        // Read once before launching, so both requests use the same locale even if it changes
        // mid-flight.
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        refreshJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = isInitialLoad && it.races.isEmpty(),
                    errorMessage = null,
                    isRefreshing = showRefreshing
                )
            }

            val loadResult = runCatching {
                coroutineScope {
                    val scheduleDeferred = async {
                        runCatching { repository.loadRaceSchedule(localeKey = localeKey, forceRefresh = forceRefresh) }
                    }
                    val finishedDeferred = async {
                        runCatching { repository.loadFinishedRaceSchedule(localeKey = localeKey, forceRefresh = forceRefresh) }
                    }
                    // Each deferred already holds a Result, so awaiting does not throw for a
                    // repository failure. One side failing still yields a pair.
                    scheduleDeferred.await() to finishedDeferred.await()
                }
            }

            // A cancelled refresh writes nothing; only the latest one updates state.
            ensureActive()
            loadResult
                .onSuccess { (scheduleResult, finishedResult) ->
                    _uiState.update { state ->
                        state.withRefreshResults(scheduleResult, finishedResult)
                    }
                }
                .onFailure { error ->
                    // runCatching{coroutineScope{...}} 仅在协程作用域本身出错时走到这；
                    // 极端情况下作为兜底。各子 deferred 自己的失败已经被上面分支消化。
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            errorMessage = if (state.races.isEmpty()) {
                                // As in withRefreshResults, the error is hidden while races are
                                // still present.
                                error.message ?: error.javaClass.simpleName
                            } else {
                                null
                            },
                            isRefreshing = false
                        )
                    }
                }
        }
    }

    fun setMode(mode: ScheduleDisplayMode) {
        _uiState.update { it.copy(displayMode = mode) }
    }

    /**
     * Selected-race 展示的 3D 轨迹是本 ViewModel 里少数的二次异步状态。
     * 因此单独维护 circuit generation guard，避免：
     * `A.loading -> 用户切到 B -> A 晚返回 -> A surface 闪现`。
     */
    fun updateFeaturedTrackOutline(circuitId: String?, shouldLoadThreeD: Boolean) {
        // A null, empty or whitespace-only id is treated as no circuit.
        val normalizedCircuitId = circuitId?.trim()?.takeIf { it.isNotEmpty() }
        // Bumped before any early return, so even a call that launches nothing invalidates an
        // outline load still in flight.
        val generation = ++featuredTrackOutlineGeneration
        featuredTrackOutlineJob?.cancel()
        featuredTrackOutlineJob = null

        // No network load here: either 3D is off, or 3D is on but there is no circuit to load.
        if (!shouldLoadThreeD || normalizedCircuitId == null) {
            _uiState.update { state ->
                if (!shouldLoadThreeD && state.featuredTrackCircuitId == normalizedCircuitId) {
                    // With 3D off and the same circuit, the state is left untouched, keeping any
                    // outline and load state already there.
                    return@update state
                }
                state.copy(
                    featuredTrackCircuitId = normalizedCircuitId,
                    featuredTrackOutline = null,
                    featuredTrackLoadState = if (shouldLoadThreeD) {
                        // Reached only when 3D is wanted but the id normalized to null.
                        TrackOutlineLoadState.Unavailable
                    } else {
                        TrackOutlineLoadState.Idle
                    }
                )
            }
            return
        }

        val currentOutline = _uiState.value.takeIf { it.featuredTrackCircuitId == normalizedCircuitId }?.featuredTrackOutline
        // An outline already held for this same circuit with renderable points is reused without a
        // network call.
        if (currentOutline != null && currentOutline.hasRenderablePoints) {
            _uiState.update { it.copy(featuredTrackLoadState = TrackOutlineLoadState.Available) }
            return
        }

        _uiState.update { state ->
            state.copy(
                featuredTrackCircuitId = normalizedCircuitId,
                featuredTrackOutline = state.featuredTrackOutline.takeIf { state.featuredTrackCircuitId == normalizedCircuitId },
                featuredTrackLoadState = TrackOutlineLoadState.Loading
            )
        }
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        featuredTrackOutlineJob =
            viewModelScope.launch {
                // A thrown error, a missing outline or one without renderable points all become
                // null here.
                val loadedOutline =
                    runCatching { repository.loadCircuitDetail(normalizedCircuitId, localeKey) }
                        .getOrNull()
                        ?.trackOutline
                        ?.takeIf { it.hasRenderablePoints }
                // A newer call has taken over since this load began, so its result is dropped.
                if (generation != featuredTrackOutlineGeneration) {
                    return@launch
                }
                _uiState.update { state ->
                    if (state.featuredTrackCircuitId != normalizedCircuitId) {
                        return@update state
                    }
                    val resolvedOutline =
                        loadedOutline
                            ?: state.featuredTrackOutline?.takeIf { it.hasRenderablePoints }
                    state.copy(
                        featuredTrackOutline = resolvedOutline,
                        featuredTrackLoadState =
                            if (resolvedOutline != null) {
                                TrackOutlineLoadState.Available
                            } else {
                                TrackOutlineLoadState.Unavailable
                            }
                    )
                }
            }
    }

    companion object {
        // refreshTick 的自增间隔。
        private const val REFRESH_INTERVAL_MS = 30_000L
    }
}
