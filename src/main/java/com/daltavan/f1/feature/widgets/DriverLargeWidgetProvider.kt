/*
 * Shows a favourite driver's standing next to the other drivers' standings in a home-screen
 * widget, and keeps it current. onUpdate first draws every widget from WidgetStandingsCache right
 * away. It then uses goAsync to keep the broadcast alive while a coroutine on widgetUpdateScope
 * loads fresh stats, writes them back to the cache and redraws through
 * updateWidgetRespectingMembership. A private refresh action, fired by an alarm that
 * WidgetAlarmScheduler manages, runs the same load without the cache-only draw and then arms the
 * next alarm. That alarm is set when the first instance is enabled and cancelled when the last is
 * disabled or a refresh finds no instances.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.launch

class DriverLargeWidgetProvider : AppWidgetProvider() {

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    // Resizing changes the options bundle that renderDriverLarge reads, so this one widget goes
    // through the full update path again, including a fresh load.
    onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
  }

  override fun onReceive(context: Context, intent: Intent) {
    // Every broadcast passes through the scheduler before the action check, whether or not it is a
    // refresh tick.
    WidgetAlarmScheduler.handleSystemBroadcast(
      context = context,
      intent = intent,
      providerClass = DriverLargeWidgetProvider::class.java,
      refreshAction = ACTION_REFRESH,
    )

    // Any other action goes to AppWidgetProvider's own dispatch, which calls onUpdate, onDeleted,
    // onEnabled or onDisabled.
    if (intent.action != ACTION_REFRESH) {
      super.onReceive(context, intent)
      return
    }

    val appContext = context.applicationContext
    val manager = AppWidgetManager.getInstance(appContext)
    // The ids come from the manager for this provider, not from the intent.
    val ids = manager.getAppWidgetIds(ComponentName(appContext, DriverLargeWidgetProvider::class.java))
    Log.d("GridOneWidget", "DriverLarge refresh action ids=${ids.joinToString()}")
    // With no instances left, the alarm is cancelled and no new one is armed, so the ticks stop.
    if (ids.isEmpty()) {
      WidgetAlarmScheduler.cancelRefresh(
        context = appContext,
        providerClass = DriverLargeWidgetProvider::class.java,
        refreshAction = ACTION_REFRESH,
        requestCode = REFRESH_REQUEST_CODE,
      )
      return
    }

    val updateTime = driverLargeWidgetItem()
    // When this returns true, the widgets count as handled and no load starts.
    if (updateLockedWidgetsIfNeeded(manager, appContext, ids, updateTime)) {
      return
    }

    // goAsync keeps the receiver alive after onReceive returns; refreshDriverLargeWidgets must
    // call finish on it.
    val pending = goAsync()
    widgetUpdateScope.launch {
      refreshDriverLargeWidgets(appContext, ids, pending, manager, updateTime)
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    Log.d("GridOneWidget", "DriverLarge onUpdate ids=${appWidgetIds.joinToString()}")
    val updateTime = driverLargeWidgetItem()
    if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, updateTime)) {
      return
    }

    val selection = WidgetFavoriteStore(context)
    // The cached list is read once, before both loops, and serves for the immediate draw and as
    // the fallback when a load fails.
    val fallbackDrivers = WidgetStandingsCache.loadDriversList(context)
    // A cache-only first draw, so each widget shows content before the slower load below finishes.
    appWidgetIds.forEach { appWidgetId ->
      val fallbackDriver = cachedFavoriteDriverStanding(context, appWidgetId)
      appWidgetManager.updateAppWidget(
        appWidgetId,
        GridOneWidgetRemoteViews.renderDriverLarge(
          context,
          fallbackDriver,
          fallbackDrivers,
          appWidgetManager.getAppWidgetOptions(appWidgetId),
        ),
      )
    }

    val pending = goAsync()
    widgetUpdateScope.launch {
      // Widgets showing the same driver share a single load.
      val statsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
      try {
        appWidgetIds.forEach { appWidgetId ->
          val driverId = selection.loadDriverId(appWidgetId)
          // getOrPut treats a stored null as absent, so after a failed load the next widget with
          // the same driver id tries again; a null driver id is a shared key like any other.
          val stats = statsByDriverId.getOrPut(driverId) {
            runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
              .onFailure { Log.e("GridOneWidget", "DriverLarge load failed id=$appWidgetId", it) }
              .getOrNull()
          }
          stats?.driver?.let { driver ->
            if (!selection.isWidgetConfigured(appWidgetId)) {
              WidgetStandingsCache.saveDriverStanding(context, driver)
            }
          }
          stats?.standings?.let { drivers ->
            WidgetStandingsCache.saveDriversList(context, drivers)
          }
          val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
          // A render failure is caught and logged per widget, so one failing widget does not stop
          // the others in the loop.
          runCatching {
            updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, updateTime) {
              // Each field falls back on its own: a null stats uses the cached driver and the list
              // read before the loop.
              val fullDriver = stats?.driver ?: cachedDriver
              val fullDrivers = stats?.standings ?: fallbackDrivers
              GridOneWidgetRemoteViews.renderDriverLarge(
                context = context,
                driver = fullDriver,
                otherDrivers = fullDrivers,
                options = appWidgetManager.getAppWidgetOptions(appWidgetId),
              )
            }
          }.onFailure {
            Log.e("GridOneWidget", "DriverLarge update failed id=$appWidgetId", it)
          }
        }
      } finally {
        // Called in finally, so the broadcast is released even if the loop throws.
        pending.finish()
      }
    }
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    super.onDeleted(context, appWidgetIds)
    val selection = WidgetFavoriteStore(context)
    // Clearing per-widget configuration keeps no selection stored for a removed widget.
    appWidgetIds.forEach { appWidgetId ->
      selection.clearWidgetConfig(appWidgetId)
    }
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // onEnabled runs when the first instance of this provider is added, so one alarm serves every
    // instance.
    WidgetAlarmScheduler.scheduleRefresh(
      context = context.applicationContext,
      providerClass = DriverLargeWidgetProvider::class.java,
      refreshAction = ACTION_REFRESH,
      requestCode = REFRESH_REQUEST_CODE,
    )
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    // onDisabled runs after the last instance is removed.
    WidgetAlarmScheduler.cancelRefresh(
      context = context.applicationContext,
      providerClass = DriverLargeWidgetProvider::class.java,
      refreshAction = ACTION_REFRESH,
      requestCode = REFRESH_REQUEST_CODE,
    )
  }

  /** The refresh action's pass: the same load and render as onUpdate, then the next alarm. */
  private suspend fun refreshDriverLargeWidgets(
    context: Context,
    appWidgetIds: IntArray,
    pending: PendingResult,
    appWidgetManager: AppWidgetManager,
    item: WidgetPreviewItem,
  ) {
    val selection = WidgetFavoriteStore(context)
    val fallbackDrivers = WidgetStandingsCache.loadDriversList(context)
    val statsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
    try {
      // Unlike onUpdate, there is no cache-only draw first; widgets keep their current views until
      // this render.
      appWidgetIds.forEach { appWidgetId ->
        val stats = statsByDriverId.getOrPut(selection.loadDriverId(appWidgetId)) {
          runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
            .onFailure { Log.e("GridOneWidget", "DriverLarge load failed id=$appWidgetId", it) }
            .getOrNull()
        }
        stats?.driver?.let { driver ->
          if (!selection.isWidgetConfigured(appWidgetId)) {
            WidgetStandingsCache.saveDriverStanding(context, driver)
          }
        }
        stats?.standings?.let { drivers -> WidgetStandingsCache.saveDriversList(context, drivers) }
        val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
        runCatching {
          updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
            GridOneWidgetRemoteViews.renderDriverLarge(
              context = context,
              driver = stats?.driver ?: cachedDriver,
              otherDrivers = stats?.standings ?: fallbackDrivers,
              options = appWidgetManager.getAppWidgetOptions(appWidgetId),
            )
          }
        }.onFailure {
          Log.e("GridOneWidget", "DriverLarge refresh failed id=$appWidgetId", it)
        }
      }
    } finally {
      // An exact alarm fires once, so each refresh arms the next one.
      WidgetAlarmScheduler.scheduleRefresh(context, DriverLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
      // Scheduling comes before finish inside finally, so the next alarm is armed even when a load
      // or render fails.
      pending.finish()
    }
  }

  companion object {
    /**
     * This string marks this provider's refresh broadcasts, both when scheduling and when matching
     * in onReceive.
     */
    private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_LARGE_REFRESH"
    /**
     * Every schedule and cancel call here passes this same code, so they all address one alarm.
     */
    private const val REFRESH_REQUEST_CODE = 4215

    /**
     * Lets other code ask for a refresh of this provider without knowing its private action.
     */
    fun requestUpdate(context: Context) {
      WidgetAlarmScheduler.requestUpdate(
        context = context,
        providerClass = DriverLargeWidgetProvider::class.java,
        refreshAction = ACTION_REFRESH,
      )
    }

    fun hasInstalledWidgets(context: Context): Boolean {
      return WidgetAlarmScheduler.hasInstalledWidgets(
        context = context,
        providerClass = DriverLargeWidgetProvider::class.java,
      )
    }
  }
}
