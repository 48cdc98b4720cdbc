/*
 * Caches one SeasonProgressBarPresentation as JSON in private shared preferences, tagged with the
 * app language at save time. save writes both values in one edit; load returns the cached value
 * only when no language was stored or it matches the current one.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SeasonProgressBarCache {
    private const val PREFS_NAME = "gridone_season_progress_bar_layout"
    private const val KEY_LAYOUT = "cached_presentation"
    private const val KEY_CACHE_LOCALE = "cache_locale"

    /**
     * With ignoreUnknownKeys, stored JSON that has fields the class no longer declares still
     * decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun save(
        context: Context,
        presentation: SeasonProgressBarPresentation,
    ) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAYOUT, json.encodeToString(presentation))
            .putString(KEY_CACHE_LOCALE, GridOnePreferences.appLanguage(context))
            .apply()
    }

    fun load(context: Context): SeasonProgressBarPresentation? {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedLocale = prefs.getString(KEY_CACHE_LOCALE, null)
        val currentLocale = GridOnePreferences.appLanguage(context)
        // A cache saved under a different language gives null instead of being used.
        if (cachedLocale != null && cachedLocale != currentLocale) {
            return null
        }
        val payload = prefs.getString(KEY_LAYOUT, null) ?: return null
        // Corrupt or incompatible JSON gives null instead of throwing.
        return runCatching {
            json.decodeFromString<SeasonProgressBarPresentation>(payload)
        }.getOrNull()
    }
}
