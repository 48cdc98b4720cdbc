/*
 * Holds fixed layout sizes for the driver and constructor standings heroes and the pure rules that
 * turn standings data into display values. These rules cover artwork offsets, a shrinking
 * watermark font, recent race labels, the chosen constructor, contribution percentages and a
 * constructor hero identity key.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.FavoriteConstructorCard
import com.daltavan.f1.data.repository.FavoriteDriverRecentRace
import java.util.Locale

internal const val STANDINGS_DRIVER_HERO_HEIGHT = 388
internal const val STANDINGS_DRIVER_ARTWORK_WIDTH = 259
internal const val STANDINGS_DRIVER_ARTWORK_HEIGHT = 388
internal const val STANDINGS_DRIVER_WATERMARK_TOP = 72
internal const val STANDINGS_DRIVER_METRICS_TOP = 192
internal const val STANDINGS_DRIVER_BOTTOM_GRADIENT_HEIGHT = 120
internal const val STANDINGS_CONSTRUCTOR_HERO_HEIGHT = 364
internal const val STANDINGS_CONSTRUCTOR_CAR_WIDTH = 227
internal const val STANDINGS_CONSTRUCTOR_CAR_HEIGHT = 133
internal const val STANDINGS_CONSTRUCTOR_CAR_TOP = 72
internal const val STANDINGS_CONSTRUCTOR_WATERMARK_TOP = 64
internal const val STANDINGS_CONSTRUCTOR_METRICS_TOP = 180
internal const val STANDINGS_DRIVER_WATERMARK_MAX_FONT_SIZE = 64f
internal const val STANDINGS_DRIVER_WATERMARK_MIN_FONT_SIZE = 32f
internal const val STANDINGS_ROW_HEIGHT = 83

/**
 * Aligns the artwork to the hero's bottom edge. With the defaults, 388 minus 388 gives a top of 0,
 * and a shorter hero gives a negative top.
 */
internal fun driverHeroArtworkTop(
    heroHeight: Float,
    artworkHeight: Float = STANDINGS_DRIVER_ARTWORK_HEIGHT.toFloat(),
): Float = heroHeight - artworkHeight

internal fun driverHeroBottomGradientTop(
    heroHeight: Float,
    gradientHeight: Float = STANDINGS_DRIVER_BOTTOM_GRADIENT_HEIGHT.toFloat(),
): Float = heroHeight - gradientHeight

internal fun fitStandingsWatermarkFontSize(
    widestLineWidthDp: Float,
    availableWidthDp: Float,
    maxFontSizeSp: Float = STANDINGS_DRIVER_WATERMARK_MAX_FONT_SIZE,
    minFontSizeSp: Float = STANDINGS_DRIVER_WATERMARK_MIN_FONT_SIZE,
): Float {
    // Bad or non-positive widths, and text that already fits, keep the maximum size, so the
    // division below never gets a zero or invalid divisor.
    if (
        widestLineWidthDp <= 0f ||
        availableWidthDp <= 0f ||
        widestLineWidthDp.isInfinite() ||
        widestLineWidthDp.isNaN() ||
        availableWidthDp.isInfinite() ||
        availableWidthDp.isNaN() ||
        widestLineWidthDp <= availableWidthDp
    ) {
        return maxFontSizeSp
    }

    // Shrinks the size in proportion to the overflow. A 200 line in 150 gives 64 × 0.75 = 48,
    // while a 500 line gives 19.2, which is raised to 32.
    return (maxFontSizeSp * availableWidthDp / widestLineWidthDp)
        .coerceIn(minFontSizeSp, maxFontSizeSp)
}

/**
 * Digit-only position text comes first, then the numeric position when the text is blank. Anything
 * else becomes a status label.
 */
internal fun recentRaceDisplay(race: FavoriteDriverRecentRace): RecentRaceDisplay {
    val positionText = race.positionText?.trim().orEmpty()
    return when {
        positionText.matches(Regex("\\d+")) -> RecentRaceDisplay(text = "#$positionText", isStatus = false)
        positionText.isBlank() && race.position != null -> RecentRaceDisplay(text = "#${race.position}", isStatus = false)
        else -> {
            // Blank text or "--" falls back to the race status. With neither present, the empty
            // string becomes "--" in recentRaceStatus.
            val detail = positionText.takeIf { it.isNotBlank() && it != "--" }
                ?: race.status
                ?: ""
            RecentRaceDisplay(text = recentRaceStatus(detail), isStatus = true)
        }
    }
}

/**
 * Exact codes are matched first, then substrings. Unknown text is returned trimmed and uppercased,
 * so "+1 Lap" becomes "+1 LAP".
 */
internal fun recentRaceStatus(raw: String): String =
    when (raw.trim().lowercase()) {
        "" -> "--"
        "r", "dnf" -> "DNF"
        "dns", "did not start", "未发车", "未起步" -> "DNS"
        "d", "dsq" -> "DSQ"
        "w", "wd", "withdraw", "退出" -> "W"
        else -> {
            val normalized = raw.trim().lowercase()
            // Branch order decides ties: text containing both "retired" and "withdraw" is labelled
            // DNF.
            when {
                "retir" in normalized || "did not finish" in normalized || "退赛" in normalized || "未完赛" in normalized -> "DNF"
                "crash" in normalized || "accident" in normalized -> "DNF"
                "did not start" in normalized || "未发车" in normalized || "未起步" in normalized -> "DNS"
                "disqual" in normalized || "取消资格" in normalized || "被取消" in normalized -> "DSQ"
                "withdraw" in normalized || "退出" in normalized -> "W"
                else -> raw.trim().uppercase()
            }
        }
    }

internal fun resolveFavoriteConstructor(
    constructors: List<ConstructorStanding>,
    favoriteConstructorId: String?,
): ConstructorStanding? {
    val normalizedFavoriteId = favoriteConstructorId?.trim().orEmpty()
    // The favorite id is trimmed but team ids are not. A null, blank or unmatched id falls back to
    // the first constructor, and an empty list gives null.
    return constructors.firstOrNull { it.teamId == normalizedFavoriteId }
        ?: constructors.firstOrNull()
}

/**
 * Non-finite values become 0, and others are clamped to 0..100, so 123.4 gives 100.
 */
internal fun constructorContributionPercent(value: Double): Float =
    if (value.isFinite()) value.coerceIn(0.0, 100.0).toFloat() else 0f

internal fun constructorContributionPercentText(value: Double): String {
    val safeValue = constructorContributionPercent(value).toDouble()
    // Whole values drop the decimal, so 50.0 gives "50%" while 37.5 gives "37.5%". Locale.US keeps
    // a dot separator.
    val text = if (safeValue == safeValue.toInt().toDouble()) {
        safeValue.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", safeValue)
    }
    return "$text%"
}

/**
 * Card values win over the standing, and defaults fill any gaps. A change in any listed field,
 * list size or the loading flag yields a different key.
 */
internal fun constructorHeroIdentityKey(
    constructor: ConstructorStanding?,
    card: FavoriteConstructorCard?,
    seasonYear: Int,
    isLoading: Boolean,
): String = listOf(
    card?.constructorId ?: constructor?.teamId ?: "none",
    seasonYear,
    card?.position ?: constructor?.position ?: 0,
    card?.points ?: constructor?.points ?: 0.0,
    card?.driversContribution?.size ?: 0,
    card?.recentRaces?.size ?: 0,
    isLoading,
).joinToString("-")
