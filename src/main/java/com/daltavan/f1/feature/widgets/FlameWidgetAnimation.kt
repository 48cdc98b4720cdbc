package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.drawable.AnimatedImageDrawable
import android.util.Log
import com.daltavan.f1.R

/**
 * Resolves the widget flame drawable once and caches the result.
 */
object FlameWidgetAnimation {
    private const val TAG = "FlameWidgetAnimation"

    private var resolvedFlameResource: Int? = null

    /**
     * Returns the cached flame resource, falling back to the still frame when the animation cannot be decoded.
     */
    @Synchronized
    fun resource(context: Context): Int {
        // Synchronized and cached, so the decode check runs once per process; the fallback is
        // cached too and never retried.
        resolvedFlameResource?.let { return it }

        val resource = try {
            (context.getDrawable(R.drawable.widget_driver_flame_loop) as AnimatedImageDrawable).stop()
            R.drawable.widget_driver_flame_loop
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Unable to decode the flame animation; using the still frame", exception)
            R.drawable.widget_driver_flame_0
        }

        resolvedFlameResource = resource
        return resource
    }
}
