/*
 * Persists one RaceWidgetContent in a private SharedPreferences file and rebuilds it later. save
 * writes each scalar field under a fixed key, each session under an indexed key, and the app
 * language at write time. load checks that language first and rejects the cache on a mismatch.
 * Nullable ints round-trip through sentinels: 0 for the flag resource and Int.MIN_VALUE for
 * weather codes, both turned back into null on read.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.util.GridOnePreferences
import java.time.Instant

object RaceWidgetContentCache {
    /**
     * Both save and load open this one file, so they must share the name and key set.
     */
    private const val PREFS_NAME = "gridone_race_widget_content"
    private const val KEY_RACE_NAME = "race_name"
    private const val KEY_COUNTRY_NAME = "country_name"
    private const val KEY_CIRCUIT_NAME = "circuit_name"
    private const val KEY_CIRCUIT_ID = "circuit_id"
    private const val KEY_DATE_TEXT = "date_text"
    private const val KEY_FLAG_RES = "flag_res"
    private const val KEY_TRACK_RES = "track_res"
    private const val KEY_HERO_TRACK_RES = "hero_track_res"
    private const val KEY_RACE_START = "race_start"
    private const val KEY_THEME_COLOR = "theme_color"
    private const val KEY_ACTIVE_SESSION_NAME = "active_session_name"
    private const val KEY_ACTIVE_SESSION_TYPE = "active_session_type"
    private const val KEY_ACTIVE_SESSION_END = "active_session_end"
    private const val KEY_NEXT_SESSION_NAME = "next_session_name"
    private const val KEY_IS_LIVE = "is_live"
    private const val KEY_SESSION_COUNT = "session_count"
    /**
     * Session keys are the prefix plus the list index, so the third session's start is stored as
     * session_start_2; load walks indices 0 until the stored session count.
     */
    private const val KEY_SESSION_ID_PREFIX = "session_id_"
    private const val KEY_SESSION_NAME_PREFIX = "session_name_"
    private const val KEY_SESSION_TYPE_PREFIX = "session_type_"
    private const val KEY_SESSION_START_PREFIX = "session_start_"
    private const val KEY_SESSION_END_PREFIX = "session_end_"
    private const val KEY_SESSION_WEATHER_PREFIX = "session_weather_"
    private const val KEY_CACHE_LOCALE = "cache_locale"

    fun save(context: Context, content: RaceWidgetContent) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The puts are chained on one editor and take effect only at apply below; putString with a
        // null value removes that key, which load then reads as absent.
        val editor = preferences.edit()
            .putString(KEY_RACE_NAME, content.raceName)
            .putString(KEY_COUNTRY_NAME, content.countryName)
            .putString(KEY_CIRCUIT_NAME, content.circuitName)
            .putString(KEY_CIRCUIT_ID, content.circuitId)
            .putString(KEY_DATE_TEXT, content.dateText)
            .putInt(KEY_FLAG_RES, content.flagImageRes ?: 0)
            .putInt(KEY_TRACK_RES, content.trackImageRes)
            .putInt(KEY_HERO_TRACK_RES, content.heroTrackImageRes)
            .putString(KEY_RACE_START, content.raceStart.toString())
            .putLong(KEY_THEME_COLOR, content.themeColor)
            .putString(KEY_ACTIVE_SESSION_NAME, content.activeSessionName)
            .putString(KEY_ACTIVE_SESSION_TYPE, content.activeSessionType?.name)
            .putString(KEY_ACTIVE_SESSION_END, content.activeSessionEnd?.toString())
            .putString(KEY_NEXT_SESSION_NAME, content.nextSessionName)
            .putBoolean(KEY_IS_LIVE, content.isLive)
            .putInt(KEY_SESSION_COUNT, content.sessions.size)
            // Snapshot the app locale at write time so a language change can reject
            // stale caches on the next read instead of serving them.
            .putString(KEY_CACHE_LOCALE, GridOnePreferences.appLanguage(context))

        // Session entries go into the same editor, so they are applied together with the scalars;
        // a null weatherCode is stored as Int.MIN_VALUE because putInt takes no null.
        content.sessions.forEachIndexed { index, session ->
            editor
                .putInt(KEY_SESSION_ID_PREFIX + index, session.id)
                .putString(KEY_SESSION_NAME_PREFIX + index, session.sessionName)
                .putString(KEY_SESSION_TYPE_PREFIX + index, session.sessionType?.name)
                .putString(KEY_SESSION_START_PREFIX + index, session.start.toString())
                .putString(KEY_SESSION_END_PREFIX + index, session.end?.toString())
                .putInt(KEY_SESSION_WEATHER_PREFIX + index, session.weatherCode ?: Int.MIN_VALUE)
        }

        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // reporting no failure to the caller.
        editor.apply()
    }

    /**
     * Returns null rather than partial content when the snapshot was written under another
     * language or lacks a required field.
     */
    fun load(context: Context): RaceWidgetContent? {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Reject a cache written in a different language so a language change never
        // renders stale translated strings.
        val cachedLocale = preferences.getString(KEY_CACHE_LOCALE, null)
        val appLanguage = GridOnePreferences.appLanguage(context)
        // A cache with no stored locale is still accepted; only a stored value that differs from
        // the current language rejects it.
        if (cachedLocale != null && cachedLocale != appLanguage) {
            return null
        }

        // Race name, circuit name, date text and a parseable race start are required; each missing
        // one ends the load with null.
        val raceName = preferences.getString(KEY_RACE_NAME, null) ?: return null
        // Country name falls back to the race name instead of failing the load.
        val countryName = preferences.getString(KEY_COUNTRY_NAME, null) ?: raceName
        val circuitName = preferences.getString(KEY_CIRCUIT_NAME, null) ?: return null
        val dateText = preferences.getString(KEY_DATE_TEXT, null) ?: return null
        val raceStart = preferences.getString(KEY_RACE_START, null)?.toInstantOrNull() ?: return null
        // Zero means no resource id, so a track of 0 rejects the cache, while a hero track of 0
        // reuses the track id.
        val trackRes = preferences.getInt(KEY_TRACK_RES, 0).takeIf { it != 0 } ?: return null
        val heroTrackRes = preferences.getInt(KEY_HERO_TRACK_RES, 0).takeIf { it != 0 } ?: trackRes
        // The 0 written for a null flagImageRes becomes null again here.
        val flagRes = preferences.getInt(KEY_FLAG_RES, 0).takeIf { it != 0 }

        val activeSessionType = preferences.getString(KEY_ACTIVE_SESSION_TYPE, null)?.parseSessionType()
        val sessionCount = preferences.getInt(KEY_SESSION_COUNT, 0)
        // Sessions whose start is missing or fails to parse are skipped, so with a count of 3 and
        // a bad start at index 1 the list has 2 entries.
        val sessions = (0 until sessionCount).mapNotNull { index ->
            val start = preferences.getString(KEY_SESSION_START_PREFIX + index, null)?.toInstantOrNull()
                ?: return@mapNotNull null
            // Other session fields tolerate absence: id defaults to 0; name, type and end default
            // to null; the Int.MIN_VALUE sentinel becomes a null weather code.
            RaceWidgetSessionContent(
                id = preferences.getInt(KEY_SESSION_ID_PREFIX + index, 0),
                sessionName = preferences.getString(KEY_SESSION_NAME_PREFIX + index, null),
                sessionType = preferences.getString(KEY_SESSION_TYPE_PREFIX + index, null)?.parseSessionType(),
                start = start,
                end = preferences.getString(KEY_SESSION_END_PREFIX + index, null)?.toInstantOrNull(),
                weatherCode = preferences.getInt(KEY_SESSION_WEATHER_PREFIX + index, Int.MIN_VALUE)
                    .takeIf { it != Int.MIN_VALUE }
            )
        }

        // Optional fields take defaults: the theme colour uses the literal below and isLive is
        // false; roundNumber keeps its constructor default.
        return RaceWidgetContent(
            raceName = raceName,
            countryName = countryName,
            circuitName = circuitName,
            dateText = dateText,
            flagImageRes = flagRes,
            trackImageRes = trackRes,
            heroTrackImageRes = heroTrackRes,
            raceStart = raceStart,
            themeColor = preferences.getLong(KEY_THEME_COLOR, 4286646808L),
            activeSessionName = preferences.getString(KEY_ACTIVE_SESSION_NAME, null),
            activeSessionType = activeSessionType,
            activeSessionEnd = preferences.getString(KEY_ACTIVE_SESSION_END, null)?.toInstantOrNull(),
            nextSessionName = preferences.getString(KEY_NEXT_SESSION_NAME, null),
            isLive = preferences.getBoolean(KEY_IS_LIVE, false),
            sessions = sessions,
            circuitId = preferences.getString(KEY_CIRCUIT_ID, null)
        )
    }

    /**
     * A stored name that matches no SessionType constant yields null instead of throwing.
     */
    private fun String.parseSessionType(): SessionType? = runCatching { SessionType.valueOf(this) }.getOrNull()

    /**
     * Parses the ISO-8601 form that Instant.toString writes in save; any other text becomes null.
     */
    private fun String.toInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()
}
