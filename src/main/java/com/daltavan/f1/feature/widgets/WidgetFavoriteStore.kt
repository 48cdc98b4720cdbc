/*
 * Stores the app's favorite driver and team IDs and the per-widget driver, team and theme choices
 * in one private SharedPreferences file. Per-widget values are kept under a prefix plus the
 * appWidgetId, and each theme load and the loadDriverId and loadTeamId methods fall back to a
 * global key when the per-widget value is missing or blank. The two global favorite IDs are also
 * published as StateFlows kept in the companion object, so every instance shares them.
 * Construction seeds those flows from storage and registers a change listener that keeps them in
 * step with later writes.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WidgetFavoriteStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        "widget_favorites",
        Context.MODE_PRIVATE
    )

    /**
     * Kept as a field because SharedPreferences holds registered listeners only weakly, so a
     * lambda passed inline could be collected and stop firing. Only the two global favorite keys
     * update the flows; per-widget and theme writes fall through the when and leave them alone.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            KEY_TEAM -> _favoriteTeamId.value = preferences.getString(KEY_TEAM, null)
            KEY_DRIVER -> _favoriteDriverId.value = preferences.getString(KEY_DRIVER, null)
        }
    }

    /**
     * The flows live in the companion, so each new instance re-reads storage into the same shared
     * flows and adds its own listener.
     */
    init {
        _favoriteDriverId.value = preferences.getString(KEY_DRIVER, null)
        _favoriteTeamId.value = preferences.getString(KEY_TEAM, null)
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Resolves the per-widget value first, then the global favorite. Example: if
     * "widget_configured_driver_7" is blank or absent, loadDriverId(7) returns the value under the
     * global driver key. With no id, only the global key is read.
     */
    fun loadDriverId(appWidgetId: Int? = null): String? {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_DRIVER_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return configured
        }
        return preferences.getString(KEY_DRIVER, null)
    }

    /**
     * Unlike loadDriverId there is no global fallback, so callers can tell an unconfigured widget
     * (null) from one with its own choice.
     */
    fun loadSpecificDriverId(appWidgetId: Int): String? {
        return preferences.getString("$KEY_WIDGET_DRIVER_PREFIX$appWidgetId", null).takeUnless { it.isNullOrBlank() }
    }

    /**
     * A null or blank id removes the key rather than storing an empty string, which also keeps
     * isWidgetConfigured from counting it.
     */
    fun saveDriverId(appWidgetId: Int, driverId: String?) {
        val key = "$KEY_WIDGET_DRIVER_PREFIX$appWidgetId"
        if (driverId.isNullOrBlank()) {
            preferences.edit().remove(key).apply()
        } else {
            preferences.edit().putString(key, driverId).apply()
        }
    }

    fun loadTeamId(appWidgetId: Int? = null): String? {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_TEAM_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return configured
        }
        return preferences.getString(KEY_TEAM, null)
    }

    fun loadSpecificTeamId(appWidgetId: Int): String? {
        return preferences.getString("$KEY_WIDGET_TEAM_PREFIX$appWidgetId", null).takeUnless { it.isNullOrBlank() }
    }

    fun saveTeamId(appWidgetId: Int, teamId: String?) {
        val key = "$KEY_WIDGET_TEAM_PREFIX$appWidgetId"
        if (teamId.isNullOrBlank()) {
            preferences.edit().remove(key).apply()
        } else {
            preferences.edit().putString(key, teamId).apply()
        }
    }

    /**
     * Only the driver and team keys count; a widget with nothing but a saved theme reports false.
     */
    fun isWidgetConfigured(appWidgetId: Int): Boolean =
        preferences.contains("$KEY_WIDGET_DRIVER_PREFIX$appWidgetId") || preferences.contains("$KEY_WIDGET_TEAM_PREFIX$appWidgetId")

    /**
     * This overload writes the global favorite and sets the flow at once, so collectors see the
     * new value without waiting for the listener. When the listener later reports the same string,
     * StateFlow ignores the equal value.
     */
    fun saveDriverId(driverId: String) {
        preferences.edit().putString(KEY_DRIVER, driverId).apply()
        _favoriteDriverId.value = driverId
    }

    fun saveTeamId(teamId: String) {
        preferences.edit().putString(KEY_TEAM, teamId).apply()
        _favoriteTeamId.value = teamId
    }

    /**
     * Same lookup order as loadDriverId. When neither key is set, fromWireKey receives null and
     * decides the default theme.
     */
    fun loadDriverTheme(appWidgetId: Int? = null): DriverWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_DRIVER_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return DriverWidgetTheme.fromWireKey(configured)
        }
        return DriverWidgetTheme.fromWireKey(preferences.getString(KEY_DRIVER_THEME, null))
    }

    /**
     * Per-widget theme writes have no removal branch; only clearWidgetConfig deletes them.
     */
    fun saveDriverTheme(appWidgetId: Int, theme: DriverWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_DRIVER_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    /**
     * Changes the fallback for every widget that has no theme of its own, and leaves widgets with
     * a per-widget theme unchanged.
     */
    fun saveGlobalDriverTheme(theme: DriverWidgetTheme) {
        preferences.edit().putString(KEY_DRIVER_THEME, theme.wireKey).apply()
    }

    fun loadTeamTheme(appWidgetId: Int? = null): TeamWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_TEAM_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return TeamWidgetTheme.fromWireKey(configured)
        }
        return TeamWidgetTheme.fromWireKey(preferences.getString(KEY_TEAM_THEME, null))
    }

    fun saveTeamTheme(appWidgetId: Int, theme: TeamWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_TEAM_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    fun saveGlobalTeamTheme(theme: TeamWidgetTheme) {
        preferences.edit().putString(KEY_TEAM_THEME, theme.wireKey).apply()
    }

    fun loadScheduleTheme(appWidgetId: Int? = null): ScheduleWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_SCHEDULE_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return ScheduleWidgetTheme.fromWireKey(configured)
        }
        return ScheduleWidgetTheme.fromWireKey(preferences.getString(KEY_SCHEDULE_THEME, null))
    }

    fun saveScheduleTheme(appWidgetId: Int, theme: ScheduleWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_SCHEDULE_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    fun saveGlobalScheduleTheme(theme: ScheduleWidgetTheme) {
        preferences.edit().putString(KEY_SCHEDULE_THEME, theme.wireKey).apply()
    }

    fun loadProgressTheme(appWidgetId: Int? = null): SeasonProgressWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_PROGRESS_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return SeasonProgressWidgetTheme.fromWireKey(configured)
        }
        return SeasonProgressWidgetTheme.fromWireKey(preferences.getString(KEY_PROGRESS_THEME, null))
    }

    fun saveProgressTheme(appWidgetId: Int, theme: SeasonProgressWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_PROGRESS_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    fun saveGlobalProgressTheme(theme: SeasonProgressWidgetTheme) {
        preferences.edit().putString(KEY_PROGRESS_THEME, theme.wireKey).apply()
    }

    fun loadCountdownTheme(appWidgetId: Int? = null): RaceCountdownWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_COUNTDOWN_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return RaceCountdownWidgetTheme.fromWireKey(configured)
        }
        return RaceCountdownWidgetTheme.fromWireKey(preferences.getString(KEY_COUNTDOWN_THEME, null))
    }

    fun saveCountdownTheme(appWidgetId: Int, theme: RaceCountdownWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_COUNTDOWN_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    fun saveGlobalCountdownTheme(theme: RaceCountdownWidgetTheme) {
        preferences.edit().putString(KEY_COUNTDOWN_THEME, theme.wireKey).apply()
    }

    fun loadTeamBattleTheme(appWidgetId: Int? = null): TeamBattleWidgetTheme {
        if (appWidgetId != null) {
            val configured = preferences.getString("$KEY_WIDGET_TEAM_BATTLE_THEME_PREFIX$appWidgetId", null)
            if (!configured.isNullOrBlank()) return TeamBattleWidgetTheme.fromWireKey(configured)
        }
        return TeamBattleWidgetTheme.fromWireKey(preferences.getString(KEY_TEAM_BATTLE_THEME, null))
    }

    fun saveTeamBattleTheme(appWidgetId: Int, theme: TeamBattleWidgetTheme) {
        preferences.edit().putString("$KEY_WIDGET_TEAM_BATTLE_THEME_PREFIX$appWidgetId", theme.wireKey).apply()
    }

    fun saveGlobalTeamBattleTheme(theme: TeamBattleWidgetTheme) {
        preferences.edit().putString(KEY_TEAM_BATTLE_THEME, theme.wireKey).apply()
    }

    /**
     * Drops all eight per-widget keys in one edit, so the widget falls back to the global values
     * afterwards. The global keys are left as they are.
     */
    fun clearWidgetConfig(appWidgetId: Int) {
        preferences.edit()
            .remove("$KEY_WIDGET_DRIVER_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_TEAM_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_DRIVER_THEME_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_TEAM_THEME_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_SCHEDULE_THEME_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_PROGRESS_THEME_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_COUNTDOWN_THEME_PREFIX$appWidgetId")
            .remove("$KEY_WIDGET_TEAM_BATTLE_THEME_PREFIX$appWidgetId")
            .apply()
    }

    companion object {
        private const val KEY_DRIVER = "widget_favorite_driver_id"
        private const val KEY_TEAM = "widget_favorite_team_id"
        private const val KEY_DRIVER_THEME = "widget_favorite_driver_theme"
        private const val KEY_TEAM_THEME = "widget_favorite_team_theme"
        private const val KEY_SCHEDULE_THEME = "widget_race_schedule_theme"
        private const val KEY_PROGRESS_THEME = "widget_season_progress_theme"
        private const val KEY_COUNTDOWN_THEME = "widget_race_countdown_theme"
        private const val KEY_TEAM_BATTLE_THEME = "widget_team_battle_theme"
        /**
         * Widget ids are Ints, so a driver key such as "widget_configured_driver_7" can never
         * equal a theme key such as "widget_configured_driver_theme_7" despite the shared leading
         * text.
         */
        private const val KEY_WIDGET_DRIVER_PREFIX = "widget_configured_driver_"
        private const val KEY_WIDGET_TEAM_PREFIX = "widget_configured_team_"
        private const val KEY_WIDGET_DRIVER_THEME_PREFIX = "widget_configured_driver_theme_"
        private const val KEY_WIDGET_TEAM_THEME_PREFIX = "widget_configured_team_theme_"
        private const val KEY_WIDGET_SCHEDULE_THEME_PREFIX = "widget_configured_schedule_theme_"
        private const val KEY_WIDGET_PROGRESS_THEME_PREFIX = "widget_configured_progress_theme_"
        private const val KEY_WIDGET_COUNTDOWN_THEME_PREFIX = "widget_configured_countdown_theme_"
        private const val KEY_WIDGET_TEAM_BATTLE_THEME_PREFIX = "widget_configured_team_battle_theme_"

        /**
         * Kept in the companion so every instance and every collector share one pair of flows.
         * Each flow starts as null until an instance's init reads storage.
         */
        private val _favoriteDriverId = MutableStateFlow<String?>(null)
        val favoriteDriverId: StateFlow<String?> = _favoriteDriverId.asStateFlow()

        private val _favoriteTeamId = MutableStateFlow<String?>(null)
        val favoriteTeamId: StateFlow<String?> = _favoriteTeamId.asStateFlow()
    }
}
