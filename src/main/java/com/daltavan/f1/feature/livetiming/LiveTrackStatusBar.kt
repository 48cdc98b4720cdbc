package com.daltavan.f1.feature.livetiming

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Shows the status bar again after the full-screen live track. */
internal fun showLiveTrackStatusBar(activity: Activity) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        .show(WindowInsetsCompat.Type.statusBars())
}
