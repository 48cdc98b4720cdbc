/*
 * Keeps a home-screen race schedule widget up to date. System widget callbacks and a private
 * refresh broadcast all lead into one coroutine pass, which resolves race content, builds small,
 * medium and large views for each widget's saved theme, and pushes them. The refresh alarm is
 * armed when the first widget is added and cancelled when the last one is removed or when an alarm
 * finds no widgets left. After each alarm-driven pass the alarm is re-armed, whether the pass
 * succeeded or failed. Each widget's theme is read from WidgetFavoriteStore before rendering, then
 * read again just before the update to catch changes made in between.
 */
package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.daltavan.f1.R
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RaceScheduleAppWidgetProvider : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    // Every incoming broadcast, including the standard widget ones, is handed to
    // WidgetAlarmScheduler before the action is checked.
    WidgetAlarmScheduler.handleSystemBroadcast(context, intent, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH)
    // Other actions go to AppWidgetProvider's own dispatch, which calls onUpdate, onDeleted and
    // the rest; the refresh action is handled only here.
    if (intent.action != ACTION_REFRESH) { super.onReceive(context, intent); return }
    val appContext = context.applicationContext
    val manager = AppWidgetManager.getInstance(appContext)
    val ids = manager.getAppWidgetIds(ComponentName(appContext, RaceScheduleAppWidgetProvider::class.java))
    // An alarm that fires with no widgets placed cancels itself instead of scheduling another run,
    // so refreshes stop.
    if (ids.isEmpty()) { WidgetAlarmScheduler.cancelRefresh(appContext, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE); return }
    // Passing true here makes the pass's finally block arm the next alarm.
    updateScheduleInternal(appContext, manager, ids, isAlarmRefresh = true)
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    val appContext = context.applicationContext
    updateScheduleInternal(appContext, appWidgetManager, appWidgetIds, isAlarmRefresh = false)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    val appContext = context.applicationContext
    // Only the resized widget is rebuilt, and responsiveWidgetViews reads its new options.
    updateScheduleInternal(appContext, appWidgetManager, intArrayOf(appWidgetId), isAlarmRefresh = false)
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    super.onDeleted(context, appWidgetIds)
    val store = WidgetFavoriteStore(context)
    // Drops the stored configuration of each removed widget id.
    appWidgetIds.forEach(store::clearWidgetConfig)
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    val appContext = context.applicationContext
    // onEnabled runs when the first instance is placed, which starts the periodic refresh chain.
    WidgetAlarmScheduler.scheduleRefresh(appContext, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    val appContext = context.applicationContext
    WidgetAlarmScheduler.cancelRefresh(appContext, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
  }

  /**
   * Runs on widgetUpdateScope and finishes the broadcast only when the coroutine completes, so
   * callers return at once.
   */
  private fun updateScheduleInternal(appContext: Context, manager: AppWidgetManager, ids: IntArray, isAlarmRefresh: Boolean) {
    val store = WidgetFavoriteStore(appContext)
    // goAsync keeps the broadcast alive until the coroutine ends.
    val pendingResult = goAsync()
    widgetUpdateScope.launch {
      try {
        // The lambda tells updateThemeGates whether a widget's theme needs membership, and only
        // the ids it returns are rendered below. An empty result ends the pass before any content
        // is fetched, though the finally block still runs.
        val gated = manager.updateThemeGates(appContext, ids) { widgetId ->
          store.loadScheduleTheme(widgetId).requiresMembership
        }
        if (gated.isEmpty()) return@launch
        // Fall back to the cached content when resolving fails.
        val content = runCatching { RaceWidgetContentResolver(appContext).resolve() }.getOrNull()
          ?: RaceWidgetContentCache.load(appContext)
        // The layout is lazy, so it is built at most once and only when a GRAFFITI widget is
        // present; null content gives a null layout.
        val graffitiLayout = lazy { if (content != null) RaceScheduleGraffitiRenderer.buildLayout(appContext, content) else null }
        // Graffiti bitmaps are rendered once per size and shared by all widgets of this pass.
        val graffitiBitmaps = mutableMapOf<WidgetPreviewSize, Bitmap>()
        fun renderGraffitiViews(
          appContext: Context,
          intent: PendingIntent,
          size: WidgetPreviewSize,
        ) = RemoteViews(appContext.packageName, R.layout.gridone_widget_schedule_graffiti).apply {
          // For example, three medium graffiti widgets trigger one Medium render and share that
          // bitmap.
          val bitmap = graffitiBitmaps.getOrPut(size) { RaceScheduleGraffitiRenderer.render(appContext, graffitiLayout.value, size) }
          setImageViewBitmap(R.id.widget_schedule_graffiti_image, bitmap)
          // When there is no layout, the localized "unavailable" string serves as the
          // accessibility description.
          setContentDescription(R.id.widget_schedule_graffiti_root, graffitiLayout.value?.grandPrixName ?: GridOneLocale.localizedContext(appContext).getString(R.string.widgets_schedule_graffiti_unavailable))
          setOnClickPendingIntent(R.id.widget_schedule_graffiti_root, intent)
        }
        for (id in gated) {
          val theme = store.loadScheduleTheme(id)
          val intent = widgetConfigPendingIntent(appContext, id)
          // All three sizes are built for every widget, and each theme sets its click handler on
          // its own root view id.
          val small = when (theme) {
            ScheduleWidgetTheme.CLASSIC -> GridOneWidgetRemoteViews.renderRaceTrackSmall(appContext, content = content).apply { setOnClickPendingIntent(R.id.widget_small_track_root, intent) }
            ScheduleWidgetTheme.GRADIENT -> GridOneWidgetRemoteViews.renderClassicScheduleSmall(appContext, content).apply { setOnClickPendingIntent(R.id.classic_schedule_small_root, intent) }
            ScheduleWidgetTheme.SCENERY -> GridOneWidgetRemoteViews.renderRaceScenerySmall(appContext, content).apply { setOnClickPendingIntent(R.id.widget_small_scenery_root, intent) }
            ScheduleWidgetTheme.GRAFFITI -> renderGraffitiViews(appContext, intent, WidgetPreviewSize.Small)
          }
          val medium = when (theme) {
            ScheduleWidgetTheme.CLASSIC -> GridOneWidgetRemoteViews.renderRaceTrackScheduleMedium(appContext, content).apply { setOnClickPendingIntent(R.id.widget_root, intent) }
            ScheduleWidgetTheme.GRADIENT -> GridOneWidgetRemoteViews.renderClassicScheduleMedium(appContext, content).apply { setOnClickPendingIntent(R.id.classic_schedule_medium_root, intent) }
            ScheduleWidgetTheme.SCENERY -> GridOneWidgetRemoteViews.renderRaceSceneryMedium(appContext, content).apply { setOnClickPendingIntent(R.id.widget_medium_scenery_root, intent) }
            ScheduleWidgetTheme.GRAFFITI -> renderGraffitiViews(appContext, intent, WidgetPreviewSize.Medium)
          }
          val large = when (theme) {
            ScheduleWidgetTheme.CLASSIC -> GridOneWidgetRemoteViews.renderRaceLarge(appContext, content).apply { setOnClickPendingIntent(R.id.widget_large_root, intent) }
            ScheduleWidgetTheme.GRADIENT -> GridOneWidgetRemoteViews.renderClassicScheduleLarge(appContext, content).apply { setOnClickPendingIntent(R.id.classic_schedule_large_root, intent) }
            ScheduleWidgetTheme.SCENERY -> GridOneWidgetRemoteViews.renderRaceSceneryLarge(appContext, content).apply { setOnClickPendingIntent(R.id.widget_large_scenery_root, intent) }
            ScheduleWidgetTheme.GRAFFITI -> renderGraffitiViews(appContext, intent, WidgetPreviewSize.Large)
          }
          // The current widget options pick which of the three views the host shows.
          val views = responsiveWidgetViews(manager.getAppWidgetOptions(id), small, medium, large)
          // Skip the update if the widget is gone, its theme changed meanwhile, or the theme is gated.
          withContext(Dispatchers.Main.immediate) { if (manager.getAppWidgetInfo(id) == null) return@withContext; val latestTheme = store.loadScheduleTheme(id); if (latestTheme != theme || shouldGateWidgetTheme(theme.requiresMembership, GridOnePreferences.hasActiveMemberAccess(appContext))) return@withContext; manager.safeUpdateAppWidget(id, views) }
        }
      } catch (error: CancellationException) { throw error } catch (error: Throwable) { Log.e("GridOneConsolidatedWidget", "Failed to update race schedule widgets", error) }
      finally { if (isAlarmRefresh) WidgetAlarmScheduler.scheduleRefresh(appContext, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) }
    }.invokeOnCompletion { pendingResult?.finish() }
  }

  companion object {
    const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_SCHEDULE_REFRESH"
    /**
     * Scheduling and cancelling use the same request code so they target the same alarm.
     */
    private const val REFRESH_REQUEST_CODE = 4503
    /**
     * Callers outside the provider use this to ask WidgetAlarmScheduler for a refresh with this
     * provider's action.
     */
    fun requestUpdate(context: Context) { WidgetAlarmScheduler.requestUpdate(context, RaceScheduleAppWidgetProvider::class.java, ACTION_REFRESH) }
  }
}
