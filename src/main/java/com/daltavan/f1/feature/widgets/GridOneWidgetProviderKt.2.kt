package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry
import com.daltavan.f1.data.repository.StandingDetailRepository
import java.util.Locale

private suspend fun loadFavoriteDriverMediumRounds(
    driver: DriverStanding,
    seasonYear: Int,
    localeKey: String,
    detailRepository: StandingDetailRepository,
): List<FavoriteDriverMediumRound> {
    return detailRepository.loadDriverSeasonPoints(
        driver.driverId,
        seasonYear,
        localeKey,
    ).also { rounds ->
        rounds.forEach { round ->
            val pointsStatus = round.pointsStatus.trim()
            val positionText = round.positionText?.trim().orEmpty()
            val raceStatus = round.raceStatus?.trim().orEmpty()
            // This logs every round to stdout. The also block returns the list unchanged.
            println(
                "[Widget SPT] driver=${driver.driverId} round=${round.round} " +
                    "totalPts=${round.totalPoints} racePts=${round.racePoints} " +
                    "pointsStatus='$pointsStatus' positionText='$positionText' raceStatus='$raceStatus'",
            )
        }
    }.toFavoriteDriverMediumRounds()
}

private fun List<DriverWeekendTimelineEntry>.toFavoriteDriverMediumRounds(): List<FavoriteDriverMediumRound> {
    return map { round ->
        FavoriteDriverMediumRound(
            round.meetingId,
            round.round,
            round.totalPoints,
            round.pointsStatus,
            isWidgetDidNotFinishStatus(round.positionText, round.raceStatus),
        )
    }
}

/**
 * Rounds from all drivers are merged by round number and sorted ascending. Totals add up only the
 * non-null values, e.g. 10 and null give 10, and they stay null when no driver has a total.
 */
private fun favoriteTeamMediumRoundSources(driverRounds: List<List<FavoriteDriverMediumRound>>): List<TeamMediumRoundSource> {
    return driverRounds.asSequence()
        .flatten()
        .groupBy(FavoriteDriverMediumRound::round)
        .toSortedMap()
        .map { (round, items) ->
            val finiteTotals = items.mapNotNull { it.totalPoints }
            val statuses = items.map { it.pointsStatus.trim().lowercase(Locale.US) }
            val hasAnyFinalPoints = "final" in statuses
            val hasAnyPartialPoints = "partial" in statuses
            TeamMediumRoundSource(
                "favorite-team-medium-$round",
                round,
                finiteTotals.takeIf { it.isNotEmpty() }?.sum(),
                when {
                    hasAnyFinalPoints -> "final"
                    hasAnyPartialPoints -> "partial"
                    else -> statuses.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "pending"
                },
                items.size >= 2 && items.all { it.didNotFinish },
            )
        }
        .toList()
}

// A result counts as not finished when the position code or the race status (English or Chinese) says so.
private fun isWidgetDidNotFinishStatus(positionText: String?, raceStatus: String?): Boolean {
    if (positionText?.trim()?.uppercase(Locale.US).orEmpty() in setOf("D", "R", "DQ", "DNF", "DNS", "DSQ")) return true
    val status = raceStatus?.trim()?.lowercase(Locale.US).orEmpty()
    // This is substring matching, so "hydraul" covers both "hydraulic" and "hydraulics".
    val hasEnglishStatus = listOf(
        "did not start",
        "disqualified",
        "retired",
        "did not finish",
        "accident",
        "collision",
        "mechanical",
        "engine",
        "gearbox",
        "brake",
        "hydraul",
        "suspension",
        "electrical",
        "water leak",
        "oil leak",
    ).any { keyword -> status.contains(keyword) }
    // The Chinese keywords are matched against the untrimmed original text, since case folding
    // does not apply to them.
    val rawStatus = raceStatus.orEmpty()
    val hasChineseStatus = listOf(
        "未发车",
        "未起跑",
        "取消资格",
        "退赛",
        "未完赛",
        "事故",
        "碰撞",
        "机械故障",
        "引擎",
        "变速箱",
        "刹车",
        "液压",
        "悬挂",
        "电气",
    ).any { keyword -> rawStatus.contains(keyword) }
    return hasEnglishStatus || hasChineseStatus
}

private fun Bundle?.teamMediumHeroGeometry(): TeamMediumHeroGeometry {
    val widthDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
        fallback = 280f,
    )
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        fallback = widthDp * (110f / 280f),
    )
    return teamMediumHeroGeometry(widthDp, heightDp)
}

private fun Bundle?.teamMediumHeroMiuiGeometry(): TeamMediumHeroGeometry {
    val widthDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
        fallback = 280f,
    )
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        fallback = widthDp * (110f / 280f),
    )
    return teamMediumHeroMiuiGeometry(widthDp, heightDp)
}

private fun Bundle?.teamSmallHeroGeometry(): TeamMediumHeroGeometry {
    val widthDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
        fallback = 110f,
    )
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        fallback = widthDp,
    )
    return teamSmallHeroGeometry(widthDp, heightDp)
}

private fun Bundle?.raceCountdownMediumGeometry(): RaceCountdownMediumGeometry {
    val widthDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
        fallback = 250f,
    ).coerceAtLeast(180f)
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        fallback = widthDp * 0.46991405f,
    ).coerceAtLeast(widthDp * 0.472f)
    return raceCountdownMediumGeometry(widthDp, heightDp)
}

// The season schedule is sized by height, preferring the maximum reported height.
private fun Bundle?.seasonScheduleLargeGeometry(): SeasonScheduleLargeGeometry {
    // The maximum height is tried before the minimum, and the result is floored at 250.
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        fallback = 365f,
    ).coerceAtLeast(250f)
    return seasonScheduleLargeGeometry(heightDp)
}

private fun Bundle?.driverLargeAdaptiveResolvedGeometry(
    context: Context,
): DriverLargeAdaptiveResolvedGeometry {
    val measured = driverChartLargeResolvedGeometry(context)
    return DriverLargeAdaptiveResolvedGeometry(
        driverLargeAdaptiveGeometry(
            measured.geometry.widthDp,
            measured.geometry.heightDp,
            context.resources.configuration.fontScale,
        ),
        measured.rawSizes,
        measured.orientation,
        measured.source,
    )
}

private fun Bundle?.driverChartLargeResolvedGeometry(
    context: Context,
): DriverChartLargeResolvedGeometry {
    // Any orientation other than landscape, including undefined, is treated as portrait.
    val orientation = if (context.resources.configuration.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    ) {
        DriverChartLargeOrientation.Landscape
    } else {
        DriverChartLargeOrientation.Portrait
    }
    // The size list is read only on API 31 (S) and later. Before that it is empty, and the
    // selection relies on the min/max options alone.
    val rawListSizes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        this?.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
            .orEmpty()
            .map { size -> DriverChartLargeSize(size.width, size.height) }
    } else {
        emptyList()
    }
    val selection = driverChartLargeSelectedSize(
        rawListSizes,
        orientation,
        this?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)?.toFloat() ?: 0f,
        this?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)?.toFloat() ?: 0f,
        this?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)?.toFloat() ?: 0f,
        this?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)?.toFloat() ?: 0f,
    )
    return DriverChartLargeResolvedGeometry(
        driverChartLargeGeometry(
            selection.size.widthDp,
            selection.size.heightDp,
            context.resources.configuration.fontScale,
        ),
        rawListSizes,
        orientation,
        selection.source,
    )
}

// Returns the first positive size option in dp, then the second, then the fallback.
private fun Bundle?.optionDp(
    firstKey: String,
    secondKey: String,
    fallback: Float,
): Float {
    // Getting an absent key returns 0, and negative values are also treated as absent.
    val first = this?.getInt(firstKey, 0)?.takeIf { it > 0 } ?: 0
    val second = this?.getInt(secondKey, 0)?.takeIf { it > 0 } ?: 0
    return when {
        first > 0 -> first.toFloat()
        second > 0 -> second.toFloat()
        else -> fallback
    }
}

private fun raceCountdownMediumThemeColors(themeColor: Long): RaceCountdownMediumThemeColors {
    val signal = themeColor.toWidgetColorInt()
    return RaceCountdownMediumThemeColors(
        when (themeColor) {
            0xFF00683E -> Color.parseColor("#032818")
            0xFFD58F00 -> Color.parseColor("#3A2300")
            0xFF042850 -> Color.parseColor("#05101D")
            0xFFC6B534 -> Color.parseColor("#3A3410")
            0xFFAA5200 -> Color.parseColor("#351900")
            0xFF600E28 -> Color.parseColor("#210611")
            else -> Color.parseColor("#2A0308")
        },
        signal,
        signal,
    )
}
