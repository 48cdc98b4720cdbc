package com.daltavan.f1.feature.widgets

import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal fun sampleRaceScheduleGraffitiContent(
    now: Instant = Instant.now(),
): RaceWidgetContent {
    val zone = ZoneId.systemDefault()
    // Race day is three days after today in the device zone, whatever its weekday, so Practice1
    // falls tomorrow at 13:00.
    val friday = LocalDate.ofInstant(now, zone).plusDays(3)
    // Keep in step with the Race entry below (offset 0, hour 14).
    val raceStart = friday.atTime(14, 0).atZone(zone).toInstant()
    // Each entry: session type, days before the race day, start hour.
    val sessions = listOf(
        Triple(SessionType.Practice1, 2L, 13),
        Triple(SessionType.Practice2, 2L, 17),
        Triple(SessionType.Practice3, 1L, 12),
        Triple(SessionType.Qualifying, 1L, 16),
        Triple(SessionType.Race, 0L, 14),
    ).mapIndexed { index, (sessionType, daysBefore, hour) ->
        val start = friday.minusDays(daysBefore).atTime(hour, 0).atZone(zone).toInstant()
        // The race runs 7200 s (14:00 to 16:00); every other session runs 3600 s.
        RaceWidgetSessionContent(
            index,
            null,
            sessionType,
            start,
            if (sessionType == SessionType.Race) start.plusSeconds(7200) else start.plusSeconds(3600),
            2,
        )
    }

    return RaceWidgetContent(
        "Austrian Grand Prix",
        "Austria",
        "Red Bull Ring",
        "",
        null,
        R.drawable.widget_track_red_bull_ring,
        R.drawable.track_red_bull_ring_1x,
        raceStart,
        0xFF810A18,
        null,
        null,
        null,
        null,
        false,
        sessions,
        "red_bull_ring",
        11,
    )
}
