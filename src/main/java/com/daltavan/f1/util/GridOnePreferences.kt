/*
 * Stores the app's settings in one private SharedPreferences file: detail mode, language override,
 * membership and login flags, privacy and onboarding completion, live timing viewing mode, news
 * reading rate and race-track presentation. Each getter supplies a default when its key is absent.
 * Reads and writes go through prefs, so every caller works on the same store. The language
 * override is written synchronously with commit, while the other setters queue their writes with
 * apply. The two flow methods emit the current value at once and again on each change of their
 * key, drop repeats, and unregister their listener when collection stops.
 */
package com.daltavan.f1.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object GridOnePreferences {
    private const val PREFS_NAME = "gridone_prefs"
    const val KEY_DETAIL_MODE_ENABLED = "detail_mode_enabled"
    private const val KEY_LANGUAGE_OVERRIDE = "app_language_override"
    const val KEY_LIVE_TIMING_VIEWING_MODE = "live_timing_viewing_mode"
    const val KEY_IS_MEMBER = "is_member"
    const val KEY_IS_LOGGED_IN = "is_logged_in"
    const val KEY_MEMBER_PRODUCT_ID = "member_product_id"
    const val KEY_MEMBER_IS_LIFETIME = "member_is_lifetime"
    const val KEY_MEMBER_EXPIRY = "member_expiry"
    const val KEY_PRIVACY_AGREED = "privacy_agreed"
    const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"

    /**
     * If reading applicationContext throws or yields null, the given context is used instead;
     * MODE_PRIVATE keeps the file to this app.
     */
    fun prefs(context: Context): SharedPreferences = (runCatching { context.applicationContext }.getOrNull() ?: context)
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isDetailModeEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DETAIL_MODE_ENABLED, false)

    fun setDetailModeEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DETAIL_MODE_ENABLED, enabled).apply()
    }

    fun languageOverride(context: Context): String? =
        prefs(context).getString(KEY_LANGUAGE_OVERRIDE, null)

    /**
     * A null code removes the key, so appLanguage falls back to the system locale. commit stores
     * the value before the call returns, for example ahead of restartApp ending the process.
     */
    fun setLanguageOverride(context: Context, code: String?) {
        if (code == null) {
            prefs(context).edit().remove(KEY_LANGUAGE_OVERRIDE).commit()
        } else {
            prefs(context).edit().putString(KEY_LANGUAGE_OVERRIDE, code).commit()
        }
    }

    /**
     * A non-blank override is returned exactly as stored, even a code other than zh, ja or en; an
     * empty override is ignored. Otherwise the first system locale decides by prefix: language
     * "zh" from zh-TW gives "zh", and a null locale or any other language gives "en".
     */
    fun appLanguage(context: Context): String {
        prefs(context).getString(KEY_LANGUAGE_OVERRIDE, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return when {
            context.resources.configuration.locales[0]
                ?.language
                ?.lowercase(Locale.ROOT)
                ?.startsWith("zh") == true -> "zh"

            context.resources.configuration.locales[0]
                ?.language
                ?.lowercase(Locale.ROOT)
                ?.startsWith("ja") == true -> "ja"

            else -> "en"
        }
    }

    /**
     * All four values go through one editor and one apply, so they are stored together. A null
     * productId or expiryText passed to putString removes that key, so the matching getter then
     * returns null.
     */
    fun saveMemberState(
        context: Context,
        isMember: Boolean,
        productId: String?,
        isLifetime: Boolean,
        expiryText: String?,
    ) {
        prefs(context).edit()
            .putBoolean(KEY_IS_MEMBER, isMember)
            .putString(KEY_MEMBER_PRODUCT_ID, productId)
            .putBoolean(KEY_MEMBER_IS_LIFETIME, isLifetime)
            .putString(KEY_MEMBER_EXPIRY, expiryText)
            .apply()
    }

    fun isMember(context: Context): Boolean = prefs(context).getBoolean(KEY_IS_MEMBER, false)

    fun isLoggedIn(context: Context): Boolean = prefs(context).getBoolean(KEY_IS_LOGGED_IN, false)

    fun setLoggedIn(context: Context, loggedIn: Boolean) {
        prefs(context).edit().putBoolean(KEY_IS_LOGGED_IN, loggedIn).apply()
    }

    /**
     * Both flags must be true. saveMemberState and setLoggedIn write them separately, so logging
     * out hides membership without clearing the stored product data.
     */
    fun hasActiveMemberAccess(context: Context): Boolean =
        isMember(context) && isLoggedIn(context)

    fun memberProductId(context: Context): String? =
        prefs(context).getString(KEY_MEMBER_PRODUCT_ID, null)

    fun isLifetimeMember(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MEMBER_IS_LIFETIME, false)

    fun memberExpiryText(context: Context): String? =
        prefs(context).getString(KEY_MEMBER_EXPIRY, null)

    fun isPrivacyAgreed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PRIVACY_AGREED, false)

    /**
     * This setter and setOnboardingCompleted only ever write true; nothing here clears either
     * flag.
     */
    fun setPrivacyAgreed(context: Context) {
        prefs(context)
            .edit()
            .putBoolean(KEY_PRIVACY_AGREED, true)
            .apply()
    }

    fun isOnboardingCompleted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ONBOARDING_COMPLETED, false)

    fun setOnboardingCompleted(context: Context) {
        prefs(context)
            .edit()
            .putBoolean(KEY_ONBOARDING_COMPLETED, true)
            .apply()
    }

    /**
     * Only the exact string "in_app" maps to InApp; an absent key or any other string gives
     * Overlay.
     */
    fun liveTimingViewingMode(context: Context): LiveTimingViewingMode =
        if (prefs(context).getString(KEY_LIVE_TIMING_VIEWING_MODE, null) ==
            LiveTimingViewingMode.InApp.storageValue
        ) {
            LiveTimingViewingMode.InApp
        } else {
            LiveTimingViewingMode.Overlay
        }

    fun setLiveTimingViewingMode(context: Context, mode: LiveTimingViewingMode) {
        prefs(context)
            .edit()
            .putString(KEY_LIVE_TIMING_VIEWING_MODE, mode.storageValue)
            .apply()
    }

    // News reading rate: one of 0.75 / 1.0 / 1.25 / 1.5; a missing, unreadable or unknown
    // stored value resolves to 1.0.
    const val KEY_NEWS_TTS_RATE = "news_tts_rate"
    private val NEWS_TTS_RATES = setOf(0.75f, 1.0f, 1.25f, 1.5f)

    fun newsTtsRate(context: Context): Float {
        val preferences = prefs(context)
        // getFloat throws if the key holds a non-float value. That case becomes NaN, which is
        // never in the set, so it resolves to 1.0.
        val raw = runCatching { preferences.getFloat(KEY_NEWS_TTS_RATE, 1.0f) }.getOrDefault(Float.NaN)
        // Membership is exact float equality, so a stored 1.1 resolves to 1.0.
        val resolved = if (raw in NEWS_TTS_RATES) raw else 1.0f
        // Write the resolved rate back when it is missing or had to be corrected.
        if (!preferences.contains(KEY_NEWS_TTS_RATE) || raw != resolved) {
            // NaN != 1.0 is true, so a value of the wrong type is replaced with a proper float
            // here.
            preferences.edit().putFloat(KEY_NEWS_TTS_RATE, resolved).apply()
        }
        return resolved
    }

    fun setNewsTtsRate(context: Context, value: Float) {
        // Out-of-set values such as 2.0 are stored as 1.0 rather than rejected.
        val sanitized = if (value in NEWS_TTS_RATES) value else 1.0f
        prefs(context).edit().putFloat(KEY_NEWS_TTS_RATE, sanitized).apply()
    }

    // Race-track presentation; defaults to 3D when unset or unknown.
    internal fun raceTrackPresentation(context: Context): RaceTrackPresentation =
        RaceTrackPresentation.fromStorageValue(
            prefs(context).getString(KEY_RACE_TRACK_PRESENTATION, null),
        )

    internal fun setRaceTrackPresentation(
        context: Context,
        presentation: RaceTrackPresentation,
    ) {
        prefs(context)
            .edit()
            .putString(KEY_RACE_TRACK_PRESENTATION, presentation.storageValue)
            .apply()
    }

    /**
     * Emits once when collection starts, then on each change of the key. distinctUntilChanged
     * drops repeats, for example an unknown string followed by "3d", since both map to ThreeD.
     */
    internal fun raceTrackPresentationFlow(context: Context): Flow<RaceTrackPresentation> {
        val preferences = prefs(context)
        return callbackFlow {
            trySend(currentPresentation(preferences))
            // Each collector gets its own listener. SharedPreferences holds listeners weakly, but
            // this one stays reachable because the awaitClose lambda captures it.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == KEY_RACE_TRACK_PRESENTATION) {
                    trySend(currentPresentation(preferences))
                }
            }
            preferences.registerOnSharedPreferenceChangeListener(listener)
            // awaitClose keeps the producer suspended until the collector cancels, then
            // unregisters the listener so it does not outlive the flow.
            awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
        }.distinctUntilChanged()
    }

    /**
     * Follows the same pattern as raceTrackPresentationFlow, for the privacy flag with a default
     * of false.
     */
    fun privacyAgreedFlow(context: Context): Flow<Boolean> {
        val preferences = prefs(context)
        return callbackFlow {
            trySend(preferences.getBoolean(KEY_PRIVACY_AGREED, false))
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == KEY_PRIVACY_AGREED) {
                    trySend(preferences.getBoolean(KEY_PRIVACY_AGREED, false))
                }
            }
            preferences.registerOnSharedPreferenceChangeListener(listener)
            awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
        }.distinctUntilChanged()
    }

    /**
     * Gating applies only when the first-launch agreement is supported and not yet agreed: (true,
     * false) gives true, while (false, false) and (true, true) give false.
     */
    internal fun privacyGatingActive(supportsFirstLaunchAgreement: Boolean, privacyAgreed: Boolean): Boolean =
        supportsFirstLaunchAgreement && !privacyAgreed

    private fun currentPresentation(preferences: SharedPreferences): RaceTrackPresentation =
        RaceTrackPresentation.fromStorageValue(preferences.getString(KEY_RACE_TRACK_PRESENTATION, null))

    /**
     * As a const it is inlined, so declaring it after its uses has no effect.
     */
    private const val KEY_RACE_TRACK_PRESENTATION = "race_track_presentation"
}
