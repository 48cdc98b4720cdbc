package com.daltavan.f1.feature.livetiming

/** Remaining time until the session start, expressed as hours, minutes and seconds. */
data class LiveTrack3DCountdown(val hours: Long, val minutes: Int, val seconds: Int)
