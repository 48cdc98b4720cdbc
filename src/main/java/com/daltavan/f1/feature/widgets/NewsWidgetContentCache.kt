/*
 * Stores a single news widget snapshot as JSON in private shared preferences and reads it back.
 * Each save overwrites the one entry, and load returns null when nothing is stored or decoding
 * fails.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object NewsWidgetContentCache {
    private const val PREFS_NAME = "gridone_news_widget_content"
    private const val KEY_JSON = "cached_news_json"

    /**
     * Ignoring unknown keys lets stored JSON with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun save(context: Context, content: NewsWidgetContent) {
        // Encoding or storage exceptions are swallowed, so a failed save reports nothing to the
        // caller.
        runCatching {
            val raw = json.encodeToString(content)

            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, raw)
                .apply()
        }
    }

    fun load(context: Context): NewsWidgetContent? {
        return runCatching {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null)
                ?: return null

            json.decodeFromString<NewsWidgetContent>(raw)
        }.getOrNull()
    }
}
