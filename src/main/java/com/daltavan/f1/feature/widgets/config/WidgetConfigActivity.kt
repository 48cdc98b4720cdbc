/*
 * Runs the configuration step the widget host launches for a newly placed widget. It reads the
 * widget id, looks up that widget's provider class name, and shows one of two screens: the custom
 * widget picker for the small or medium custom providers, or the unified config screen for every
 * other provider. Both screens end the same way. On completion it broadcasts an update to the
 * provider and returns RESULT_OK with the widget id. On back it returns RESULT_CANCELED.
 */
package com.daltavan.f1.feature.widgets.config

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.daltavan.f1.feature.widgets.custom.CustomWidgetPickerScreen
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.ui.theme.GridOneTheme
import com.daltavan.f1.util.LocaleHelper

/**
 * Configuration entry point for a newly placed widget. Custom widgets get the custom
 * widget picker; every other widget gets the unified config screen.
 */
class WidgetConfigActivity : ComponentActivity() {

    /**
     * Passes the framework the context returned by LocaleHelper.applyLocale, so this activity
     * resolves its resources through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    /**
     * Stays INVALID until onCreate reads the launch extras, and notifyWidgetUpdate checks it
     * before broadcasting.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that finishing early, or leaving without a choice, reports a cancelled
        // configuration to the host.
        setResult(RESULT_CANCELED)
        // A null intent, no extras, or no id key all end up as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        Log.d("WidgetConfigActivity", "onCreate appWidgetId=$appWidgetId")
        // With no widget to configure, it finishes right away with the cancelled result set above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Lets the Compose content draw behind the system bars, with a transparent navigation bar
        // and no contrast scrim.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false

        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)
        // When getAppWidgetInfo yields null, the name is empty, matches neither custom suffix, and
        // so selects the unified screen.
        val providerClassName = info?.provider?.className ?: ""
        // Matches the end of the fully qualified name. For example,
        // "pkg.CustomWidgetSmallProvider" gives SMALL.
        val isCustomSmall = providerClassName.endsWith("CustomWidgetSmallProvider")
        val isCustomMedium = providerClassName.endsWith("CustomWidgetMediumProvider")
        val isTeamWidget = isTeamWidget(providerClassName)

        setContent {
            GridOneTheme {
                if (isCustomSmall || isCustomMedium) {
                    val size = if (isCustomSmall) CustomWidgetSize.SMALL
                    else CustomWidgetSize.MEDIUM
                    CustomWidgetPickerScreen(
                        widgetId = appWidgetId,
                        size = size,
                        onBack = { setResult(RESULT_CANCELED); finish() },
                        onSelected = {
                            notifyWidgetUpdate(providerClassName)
                            val i = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            setResult(RESULT_OK, i); finish()
                        }
                    )
                } else {
                    // Handles every other provider, including an empty class name.
                    UnifiedWidgetConfigScreen(
                        appWidgetId = appWidgetId,
                        providerClassName = providerClassName,
                        onBack = { setResult(RESULT_CANCELED); finish() },
                        onDone = {
                            notifyWidgetUpdate(providerClassName)
                            val i = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            setResult(RESULT_OK, i); finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * Sends an update broadcast for this widget to its provider, resolving the provider
     * class from its name. Failures are logged.
     */
    private fun notifyWidgetUpdate(providerClassName: String) {
        // Skips the broadcast when there is no provider name (no widget info) or no valid id,
        // since there is nothing to target.
        if (providerClassName.isBlank() || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        // Errors from Class.forName or sendBroadcast are only logged, so the caller still goes on
        // to return RESULT_OK.
        runCatching {
            val providerClass = Class.forName(providerClassName)
            val updateIntent = Intent(this, providerClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // An explicit ACTION_APPWIDGET_UPDATE carrying only this id, so the provider
                // refreshes just the widget that was configured.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            }
            sendBroadcast(updateIntent)
        }.onFailure { e -> Log.e("WidgetConfigActivity", "notifyWidgetUpdate failed", e) }
    }

    private fun isTeamWidget(providerClassName: String): Boolean = providerClassName.endsWith("TeamSmallWidgetProvider") ||
        providerClassName.endsWith("TeamMediumWidgetProvider") ||
        providerClassName.endsWith("TeamLargeWidgetProvider") ||
        providerClassName.endsWith("FavoriteTeamSnapshotSmallWidgetProvider") ||
        providerClassName.endsWith("FavoriteTeamSnapshotMediumWidgetProvider") ||
        providerClassName.endsWith("FavoriteTeamSnapshotLargeWidgetProvider") ||
        providerClassName.endsWith("TeamBattleMediumWidgetProvider") ||
        providerClassName.endsWith("TeamBattleLargeWidgetProvider") ||
        providerClassName.endsWith("TeamBattleAppWidgetProvider") ||
        providerClassName.endsWith("MyTeamExtraLargeWidgetProvider")
}
