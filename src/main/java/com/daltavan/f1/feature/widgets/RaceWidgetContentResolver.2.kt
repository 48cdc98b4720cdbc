package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneDateFormatter
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Returns the earliest race whose end is not before now, or null if none.
 */
internal fun List<RaceSummary>.nextRaceForWidgets(now: Instant): RaceSummary? {
    return sortedBy { it.start }.firstOrNull { race ->
        val raceEnd = race.end ?: race.start.plus(3, ChronoUnit.HOURS)
        !raceEnd.isBefore(now)
    }
}

internal fun widgetRaceDateRangeText(
    race: RaceSummary,
    localeKey: String,
): String {
    // Spans two days before start through start, so a Sunday start gives Friday to Sunday.
    return GridOneDateFormatter.scheduleDateRange(
        startDate = race.start.minus(2, ChronoUnit.DAYS),
        endDate = race.start,
        localeKey = localeKey,
    )
}

internal fun resolvedCircuitWidgetThemeColor(
    circuitId: String,
    circuitName: String,
    raceName: String? = null,
    countryName: String? = null,
): Long {
    return F1EntityCatalog.circuitTheme(
        circuitId = circuitId,
        circuitName = circuitName,
        raceName = raceName,
        country = countryName,
    ).mid
}
