/*
 * Builds a Context whose resources use the language saved in GridOnePreferences, and supplies the
 * locale key for backend requests. The no-argument key lookup reads preferences only after
 * initialize has stored an application context. Before that, it falls back to the system's first
 * locale, reduced to "zh", "ja" or "en". appContext is volatile, so a value set on one thread is
 * visible on others.
 */
package com.daltavan.f1.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object GridOneLocale {
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns the context unchanged and applies no language.
     */
    fun wrap(context: Context): Context = context

    fun localizedContext(context: Context): Context {
        return runCatching {
            // Any stored value other than "zh" or "ja" ends up as English.
            val locale = when (GridOnePreferences.appLanguage(context)) {
                "zh" -> Locale.SIMPLIFIED_CHINESE
                "ja" -> Locale.JAPANESE
                "en" -> Locale.ENGLISH
                else -> Locale.ENGLISH
            }
            // Copying the configuration leaves the original context's resources unmodified.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            context.createConfigurationContext(configuration)
        }.getOrDefault(context)
    }

    fun currentBackendLocaleKey(): String {
        val context = appContext
        if (context != null) return currentBackendLocaleKey(context)
        // If the LocaleList lookup throws or gives null, the JVM default locale's language is used
        // instead.
        val language = runCatching { LocaleList.getDefault().get(0)?.language?.lowercase() }.getOrNull()
            ?: Locale.getDefault().language.lowercase()
        return backendLocaleKey(language)
    }

    /**
     * Returns the stored preference as is, without the reduction that backendLocaleKey applies.
     */
    fun currentBackendLocaleKey(context: Context): String =
        GridOnePreferences.appLanguage(context)

    private fun backendLocaleKey(language: String?): String {
        val value = language.orEmpty().lowercase()
        return when {
            value.startsWith("zh") -> "zh"
            value.startsWith("ja") -> "ja"
            else -> "en"
        }
    }
}
