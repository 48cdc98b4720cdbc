/*
 * Caches the medium widget layout as JSON in private shared preferences, tagged with the app
 * language current when it was saved. load returns the layout only when the stored language
 * matches the current one, or when no language was stored. A missing entry or undecodable JSON
 * also yields null.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object SeasonProgressMediumLayoutCache {
    private const val PREFS_NAME = "gridone_season_progress_medium_layout"
    private const val KEY_LAYOUT = "cached_layout"
    private const val KEY_CACHE_LOCALE = "cache_locale"
    /**
     * Fields absent from the layout class are ignored when decoding, instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun save(context: Context, layout: SeasonProgressMediumWidgetLayout) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAYOUT, json.encodeToString(layout))
            .putString(KEY_CACHE_LOCALE, GridOnePreferences.appLanguage(context))
            .apply()
    }

    fun load(context: Context): SeasonProgressMediumWidgetLayout? {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedLocale = preferences.getString(KEY_CACHE_LOCALE, null)
        val appLanguage = GridOnePreferences.appLanguage(context)
        // A change of app language discards the cache, since the saved layout holds text in the
        // old language.
        if (cachedLocale != null &&
            cachedLocale != appLanguage
        ) return null
        val encoded = preferences.getString(KEY_LAYOUT, null) ?: return null
        // Any decoding exception is swallowed, so callers simply see no cached layout.
        return runCatching { json.decodeFromString<SeasonProgressMediumWidgetLayout>(encoded) }.getOrNull()
    }
}
