/*
 * Applies the app's chosen language to contexts and configurations, and can restart the app.
 * applyLocale acts only on an explicit override and changes nothing without one.
 * applyConfiguration always resolves a language through appLanguage, falling back to the system
 * locale. Both also set the process-wide default locales.
 */
package com.daltavan.f1.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * Applies or restarts the app with a persisted locale.
 */
object LocaleHelper {

    /**
     * Returns a context built for the override locale, and also updates the given context's
     * resources in place. A missing or unrecognised override, or any Throwable, returns the given
     * context unchanged.
     */
    fun applyLocale(context: Context): Context {
        return try {
            val lang = GridOnePreferences.languageOverride(context) ?: return context
            val locale = when (lang) {
                "en" -> Locale.ENGLISH
                "zh" -> Locale.SIMPLIFIED_CHINESE
                "ja" -> Locale.JAPANESE
                else -> return context
            }
            Locale.setDefault(locale)
            LocaleList.setDefault(LocaleList(locale))
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
            context.createConfigurationContext(config)
        } catch (_: Throwable) {
            context
        }
    }

    /**
     * Mutates the passed config and the context's resources in place and returns nothing. An
     * override such as "fr", which appLanguage returns unchanged, falls to English here.
     */
    fun applyConfiguration(context: Context, config: Configuration) {
        val lang = GridOnePreferences.appLanguage(context)
        val locale = when (lang) {
            "zh" -> Locale.SIMPLIFIED_CHINESE
            "ja" -> Locale.JAPANESE
            else -> Locale.ENGLISH
        }
        Locale.setDefault(locale)
        LocaleList.setDefault(LocaleList(locale))
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Starts the launch activity in a fresh task, finishes the current activity's affinity stack
     * if one is found, then ends the process. Without a launch intent, it returns and does
     * nothing.
     */
    fun restartApp(context: Context) {
        val pm = context.packageManager
        val launch = pm.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        findActivity(context)?.finishAffinity()
        Runtime.getRuntime().exit(0)
    }

    /**
     * Unwraps ContextWrapper layers recursively; an application context or any other non-Activity
     * base gives null.
     */
    fun findActivity(context: Context): Activity? {
        if (context is Activity) return context
        if (context is ContextWrapper) return findActivity(context.baseContext)
        return null
    }
}
