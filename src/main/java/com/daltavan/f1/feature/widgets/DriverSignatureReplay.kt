/*
 * Wires the tap targets on driver-signature home-screen widgets and plays a frame-by-frame
 * signature animation for a widget. bind attaches two PendingIntents to the widget's RemoteViews:
 * the root opens widget configuration, and the signature box broadcasts ACTION_REPLAY to the
 * provider class. replay works out the driver and frames, picks a layout from the provider class
 * or the widget size, then starts a coroutine that pushes one frame at a time. Running jobs are
 * kept per widget id so a newer replay or clear can cancel them. bind, replay and clear are
 * synchronized on this object.
 */
package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.daltavan.f1.R
import com.daltavan.f1.util.GridOnePreferences
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal object DriverSignatureReplay {
    const val ACTION_REPLAY = "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_REPLAY"
    private const val PREFERENCES = "driver_signature_replay"
    /**
     * One running animation job per widget id. An entry is replaced by a newer replay, removed by
     * clear, or removed by the job's own finally block.
     */
    private val replayJobs = ConcurrentHashMap<Int, Job>()

    @Synchronized
    fun bind(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        animationRes: Int?,
        providerClass: Class<out AppWidgetProvider> = FavoriteDriverAppWidgetProvider::class.java,
        rootViewId: Int = R.id.favorite_driver_signature_small_root,
        signatureViewId: Int = R.id.favorite_driver_signature_small_signature,
        signatureBoxId: Int? = null
    ) {
        val replayIntent = Intent(context, providerClass).apply {
            action = ACTION_REPLAY
            // The widget-specific data URI and the request code appWidgetId keep each widget's
            // PendingIntent separate, so FLAG_UPDATE_CURRENT only refreshes that widget's own
            // intent.
            data = Uri.parse("gridone://widget/signature/$appWidgetId")
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            replayIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(rootViewId, widgetConfigPendingIntent(context, appWidgetId))
        // With no separate box id, the signature image itself becomes the replay tap target.
        val actualBoxId = signatureBoxId ?: signatureViewId
        views.setOnClickPendingIntent(actualBoxId, pendingIntent)
        // A null animationRes passes null as the description.
        views.setContentDescription(actualBoxId, animationRes?.let { context.getString(R.string.widgets_driver_signature_replay) })
    }

    @Synchronized
    fun replay(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // A broadcast without a widget id is ignored.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Uses the intent's explicit component first, then the provider registered for the widget.
        // If neither is known, there is nothing to replay.
        val className = intent.component?.className
            ?: appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider?.className ?: return
        val store = WidgetFavoriteStore(context)
        // Only the consolidated provider has its theme checked in canReplay.
        val isConsolidatedWidget = className == FavoriteDriverAppWidgetProvider::class.java.name
        
        if (!canReplay(context, isConsolidatedWidget, store, appWidgetId)) {
            return
        }

        // Tries the driver saved for this widget, then the driver saved without a widget id.
        val driverId = store.loadDriverId(appWidgetId) ?: store.loadDriverId()
        val standing = cachedFavoriteDriverStanding(context, appWidgetId)
        // Frames come from the driver id plus the cached standing's name and code. A null or empty
        // result stops with a warning.
        val frames = DriverSignatureAnimations.resolveFrames(driverId, standing?.driverName, standing?.driverCode)

        if (frames.isNullOrEmpty()) {
            android.util.Log.w("DriverSignatureReplay", "No animation frames found for driver $driverId, widget $appWidgetId")
            return
        }

        // Pick the layout and signature view from the provider class, or from the widget size for other providers
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
        val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
        val maxHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        
        val (targetLayoutRes, targetViewRes) = when {
            className == DriverSignatureSmallWidgetProvider::class.java.name -> 
                R.layout.gridone_widget_small_driver_signature to R.id.favorite_driver_signature_small_signature
            className == DriverSignatureMediumWidgetProvider::class.java.name -> 
                R.layout.gridone_widget_medium_driver_signature to R.id.favorite_driver_signature_medium_signature
            className == DriverSignatureLargeWidgetProvider::class.java.name -> 
                R.layout.gridone_widget_large_driver_signature to R.id.favorite_driver_signature_large_signature
            // Other providers: choose by the widget's current size
            else -> {
                // For example, minWidth 250, minHeight 110 and maxHeight 150 give medium, and
                // minWidth 150 at those heights gives small. minHeight 200 gives large. Missing
                // options read as zeros and give small.
                if (minHeight < 180 && maxHeight < 200) {
                    if (minWidth >= 200) {
                        R.layout.gridone_widget_medium_driver_signature to R.id.favorite_driver_signature_medium_signature
                    } else {
                        R.layout.gridone_widget_small_driver_signature to R.id.favorite_driver_signature_small_signature
                    }
                } else {
                    R.layout.gridone_widget_large_driver_signature to R.id.favorite_driver_signature_large_signature
                }
            }
        }

        // At 40 ms per frame, 50 frames take about 2 s plus update time.
        val frameDuration = 40L // ~25 FPS
        // Cancels any earlier animation before storing the new one, so only one job writes frames
        // to a widget.
        replayJobs[appWidgetId]?.cancel()
        
        replayJobs[appWidgetId] = widgetUpdateScope.launch(Dispatchers.Main) {
            try {
                android.util.Log.d("DriverSignatureReplay", "Starting signature replay for widget $appWidgetId layout=$targetLayoutRes (${frames.size} frames)")
                for (frameRes in frames) {
                    // Checked on every frame, so losing member access or leaving the SIGNATURE
                    // theme stops the animation part-way.
                    if (!canReplay(context, isConsolidatedWidget, store, appWidgetId)) break
                    // Each frame sends a fresh RemoteViews holding only the image change.
                    // partiallyUpdateAppWidget merges it, leaving the rest of the widget as it is.
                    val views = RemoteViews(context.packageName, targetLayoutRes)
                    views.setImageViewResource(targetViewRes, frameRes)
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
                    // The delay is the suspension point where a cancel takes effect.
                    delay(frameDuration)
                }
                android.util.Log.d("DriverSignatureReplay", "Successfully replayed signature for widget $appWidgetId")
            } catch (error: CancellationException) {
                // Cancelled by a newer replay or by clear(); nothing to do
            } catch (error: Exception) {
                // Other failures are only logged; the widget keeps whichever frame was shown last.
                android.util.Log.e("DriverSignatureReplay", "Failed to replay signature for widget $appWidgetId", error)
            } finally {
                // Only drop the entry if it still belongs to this job
                replayJobs.remove(appWidgetId, coroutineContext.job)
            }
        }
    }

    private fun canReplay(
        context: Context,
        isConsolidatedWidget: Boolean,
        store: WidgetFavoriteStore,
        appWidgetId: Int
    ): Boolean {
        // Member access is required for every widget. The theme must also be SIGNATURE for the
        // consolidated provider.
        return GridOnePreferences.hasActiveMemberAccess(context) &&
            (!isConsolidatedWidget || store.loadDriverTheme(appWidgetId) == DriverWidgetTheme.SIGNATURE)
    }

    @Synchronized
    fun clear(context: Context, appWidgetId: Int) {
        // Stops any running animation, then removes this widget's enabled_ and available_ keys.
        // apply writes them asynchronously.
        replayJobs.remove(appWidgetId)?.cancel()
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove("enabled_$appWidgetId")
            .remove("available_$appWidgetId")
            .apply()
    }
}
