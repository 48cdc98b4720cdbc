/*
 * Builds data and bitmaps for the home-screen widgets. It produces driver overview layouts from a
 * DriverStanding, software-drawn backgrounds, and a per-round points bar chart. Per-round point
 * rows are loaded from StandingDetailRepository and merged across drivers for a team view. Rounds
 * flow from loadFavoriteDriverMediumRounds through toFavoriteDriverMediumRounds into
 * favoriteTeamMediumRoundSources. The bitmap functions take colors already resolved as ARGB ints,
 * such as accentColor and surfaceColor from DriverOverviewLayout. Most geometry extensions resolve
 * dp sizes from the options Bundle through optionDp, while the large driver chart picks from the
 * reported size list instead.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneLocale
import java.util.Locale
import kotlin.math.roundToInt
import android.appwidget.AppWidgetManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry
import com.daltavan.f1.data.repository.StandingDetailRepository

/**
 * Returns a copy with a completed/total summary and a locale-specific Grand Prix name. When
 * totalRounds is zero or negative the layout is returned unchanged, so the summary is never
 * formatted without a season length.
 */
private fun SeasonProgressMediumWidgetLayout.withLocalizedSummary(
    context: Context
): SeasonProgressMediumWidgetLayout {
    if (totalRounds <= 0) return this
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    // The race title is resolved with an empty circuit id and name, so the result depends only on
    // focusRaceTitle and the locale key.
    val localizedGrandPrix =
        ClassicScheduleRenderer.resolveGrandPrixName(
            raceName = focusRaceTitle,
            circuitId = "",
            circuitName = "",
            localeKey = locale
        ).let { resolved ->
            if (locale.startsWith("zh") || locale.startsWith("ja")) {
                resolved
            } else {
                resolved.replace("Grand Prix", "GP", ignoreCase = true).trim()
            }
        }
    // The localized name replaces displayGrandPrixName only when the current name is non-blank and
    // not the "--" placeholder. Otherwise the blank or placeholder value is kept.
    return copy(
        summaryText =
            context.getString(
                R.string.widgets_season_progress_summary,
                completedRounds,
                totalRounds
            ),
        displayGrandPrixName =
            displayGrandPrixName.takeIf { it.isNotBlank() && it != "--" }?.let { localizedGrandPrix }
            ?: displayGrandPrixName
    )
}

/**
 * Maps a standing into the driver overview widget model. A null standing yields a placeholder
 * layout with "--" texts, a white accent on dark gray and no drawable resources. Names are
 * resolved with English settings, and isCjk is false in both branches.
 */
internal fun driverOverviewLayout(
    context: Context,
    standing: DriverStanding?
): DriverOverviewLayout {
    if (standing == null) {
        return DriverOverviewLayout(
            driverId = "",
            driverCode = "--",
            driverName = "--",
            driverGivenName = "--",
            driverFamilyName = "",
            teamName = "--",
            accentColor = android.graphics.Color.WHITE,
            surfaceColor = android.graphics.Color.DKGRAY,
            driverNumberRes = null,
            driverImageRes = null,
            position = "--",
            points = "--",
            wins = "--",
            podiums = "--",
            poles = "--",
            isCjk = false
        )
    }
    // Given and family name parts come from the catalog with localeKey "en", falling back to the
    // raw driver name.
    val nameParts = F1EntityCatalog.driverDisplayNameParts(
        tla = standing.driverCode,
        fullName = standing.driverName,
        racingNumber = null,
        fallback = standing.driverName,
        localeKey = "en"
    )
    // Accent color priority is the standing's own non-blank hex, then the catalog's team hex, then
    // white.
    val accentHex =
        standing.teamColorHex.takeIf(String::isNotBlank)
            ?: F1EntityCatalog.teamHexFor(standing.teamId, standing.teamName)
            ?: "#FFFFFF"
    // The surface color falls back to the accent hex when the catalog has no surface color for the
    // team.
    val surfaceHex =
        F1EntityCatalog.teamSurfaceHexFor(standing.teamId, standing.teamName) ?: accentHex
    // A blank driver code becomes "?". Points print without decimals when whole (25.0 becomes
    // "25") and with one decimal in US format otherwise (12.5 stays "12.5"), so the decimal
    // separator never follows the device locale.
    return DriverOverviewLayout(
        driverId = standing.driverId,
        driverCode = standing.driverCode.ifBlank { "?" },
        driverName =
            F1EntityCatalog.driverDisplayName(
                tla = standing.driverCode,
                fullName = standing.driverName,
                racingNumber = null,
                fallback = standing.driverName,
                isChinese = false
            ),
        driverGivenName = nameParts.first,
        driverFamilyName = nameParts.second,
        teamName =
            F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName),
        accentColor = accentHex.colorHexToWidgetLong().toWidgetColorInt(),
        surfaceColor = surfaceHex.colorHexToWidgetLong().toWidgetColorInt(),
        driverNumberRes =
            DesignAssets.driverNumberResourceId(
                context = context,
                driverId = standing.driverId,
                driverName = standing.driverName,
                driverCode = standing.driverCode
            ),
        driverImageRes =
            DesignAssets.driverWidget1ResourceId(
                context = context,
                driverId = standing.driverId,
                driverName = standing.driverName
            ),
        position = standing.position.toString(),
        points = if (standing.points % 1.0 == 0.0) standing.points.toInt().toString() else String.format(Locale.US, "%.1f", standing.points),
        wins = standing.wins.toString(),
        podiums = standing.podiums.toString(),
        poles = standing.polePositions.toString(),
        isCjk = false
    )
}

/**
 * Draws a black background with a faint white grid every 19dp and an accent-colored glow in an
 * ellipse. Sizes are scaled by the screen density clamped to 1.5–3.
 */
internal fun driverPointsBackgroundBitmap(
    context: Context,
    widthDp: Float,
    heightDp: Float,
    accentColor: Int,
    gridOpacity: Double = 0.035
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3f)
    // Pixel sizes are rounded and kept at least 1, because createBitmap rejects zero sizes.
    val width = (widthDp * density).roundToInt().coerceAtLeast(1)
    val height = (heightDp * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.BLACK)

    val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Grid alpha comes from gridOpacity, clamped to 0..255; the default 0.035 gives 8.925,
        // which rounds to 9.
        color = android.graphics.Color.argb(
            (255 * gridOpacity).roundToInt().coerceIn(0, 255),
            255,
            255,
            255
        )
        strokeWidth = 1f * density
    }
    // Lines start one step in from the edge, so no line is drawn at x=0 or y=0.
    val step = 19f * density
    var x = step
    while (x < width) {
        canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
        x += step
    }
    var y = step
    while (y < height) {
        canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
        y += step
    }

    val glowRadius = 96.5f * density
    val glowBottomOffset = 81.5f * density
    val glowCenterY = 152.5f * density
    // The gradient is built as a circle with the larger of the two radii, 96.5dp, and is then
    // squashed by the matrix into an ellipse.
    val baseRadius = maxOf(glowRadius, glowBottomOffset)
    val red = android.graphics.Color.red(accentColor)
    val green = android.graphics.Color.green(accentColor)
    val blue = android.graphics.Color.blue(accentColor)
    // The glow's horizontal center uses the same offset as its vertical radius.
    val glow =
        android.graphics.RadialGradient(
            glowBottomOffset,
            glowCenterY,
            baseRadius,
            intArrayOf(
                android.graphics.Color.argb((255 * 0.55f).roundToInt(), red, green, blue),
                android.graphics.Color.argb((255 * 0.25f).roundToInt(), red, green, blue),
                android.graphics.Color.argb(0, red, green, blue)
            ),
            floatArrayOf(0f, 0.5f, 1f),
            android.graphics.Shader.TileMode.CLAMP
        )
    // Scaling about the glow center keeps that center fixed. x is scaled by 96.5/96.5=1 and y by
    // 81.5/96.5≈0.845, giving a 96.5dp by 81.5dp ellipse that matches the oval drawn below.
    val matrix =
        Matrix().apply {
            postScale(
                glowRadius / baseRadius,
                glowBottomOffset / baseRadius,
                glowBottomOffset,
                glowCenterY
            )
        }
    glow.setLocalMatrix(matrix)
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = glow
    }
    // The oval spans 96.5dp each side of x=81.5dp, so its left edge lies at -15dp, off the bitmap.
    // Vertically it spans 81.5dp each side of y=152.5dp.
    canvas.drawOval(
        glowBottomOffset - glowRadius,
        glowCenterY - glowBottomOffset,
        glowRadius + glowBottomOffset,
        glowCenterY + glowBottomOffset,
        glowPaint
    )
    return bitmap
}

/**
 * Draws one rounded 4dp bar track per round, an accent fill for scored rounds and a two-digit
 * label below each bar. With an empty list, one placeholder bar labeled "01" is drawn.
 */
internal fun driverPointsChartBitmap(
    context: Context,
    rounds: List<TeamMediumRoundWidgetLayout>,
    accentColor: Int,
    widthDp: Float = 164f,
    heightDp: Float = 92f
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
    val width = (widthDp * density).roundToInt().coerceAtLeast(1)
    val height = (heightDp * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val count = rounds.size.coerceAtLeast(1)
    // Bars have a fixed width; the remaining space is spread between them.
    val barWidth = 4f * density
    // Gaps spread the free width over count-1 spaces, so the last bar ends at the right edge. With
    // one bar the divisor is clamped to 1 to avoid dividing by zero. Example at density 2: width
    // 328px minus 10 bars of 8px leaves 248px, so each gap is about 27.6px.
    val barGap = (width - count * barWidth) / (count - 1).coerceAtLeast(1)
    // Bars use 81dp of the 92dp default height; the rest holds the labels.
    val usableHeight = 81f * density
    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(34, 34, 34)
        style = Paint.Style.FILL
    }
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        style = Paint.Style.FILL
    }
    val labelTypeface = DriverOverviewTextRenderer.getBebasNeue(context)
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        typeface = labelTypeface
        textSize = 4.5f * density
        textAlign = Paint.Align.CENTER
    }
    val rect = RectF()
    val fillRect = RectF()
    for (index in 0 until count) {
        val round = rounds.getOrNull(index)
        val left = index * (barWidth + barGap)
        val right = left + barWidth
        rect.set(left, 0f, right, usableHeight)
        canvas.drawRoundRect(rect, 2f * density, 2f * density, trackPaint)
        if (round?.status == TeamMediumRoundStatus.Scored) {
            // Fill height is fillFraction of the track, at least one bar width so a tiny score
            // still shows a rounded stub, and never taller than the track. For example, 0.5 at
            // density 2 fills 81px of 162px.
            val fillHeight = (round.fillFraction * usableHeight).coerceIn(barWidth, usableHeight)
            fillRect.set(left, usableHeight - fillHeight, right, usableHeight)
            canvas.drawRoundRect(fillRect, 2f * density, 2f * density, fillPaint)
        }
        // Labels are red for did-not-finish, dim white (alpha 77) for pending or missing rounds,
        // and white for any other status.
        labelPaint.color =
            when (round?.status) {
                TeamMediumRoundStatus.DidNotFinish -> android.graphics.Color.RED
                TeamMediumRoundStatus.Pending, null -> android.graphics.Color.argb(77, 255, 255, 255)
                else -> android.graphics.Color.WHITE
            }
        // The baseline sits 4dp plus 5.5dp below the track. A missing round falls back to its
        // 1-based index padded to two digits.
        canvas.drawText(
            round?.roundText ?: (index + 1).toString().padStart(2, '0'),
            left + barWidth / 2f,
            usableHeight + barWidth + 5.5f * density,
            labelPaint
        )
    }
    return bitmap
}

/**
 * Draws a square 164dp tile with a faint grid and a blurred accent oval centered below the bottom
 * edge, so only its upper part glows into the tile.
 */
internal fun driverOverviewSmallBackgroundBitmap(
    context: Context,
    accentColor: Int,
    gridOpacity: Double = 0.012
): Bitmap {
    // Density is only capped at 1.5, not clamped from below, which keeps the square at most 246px
    // on a side.
    val density = context.resources.displayMetrics.density.coerceAtMost(1.5f)
    val size = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.BLACK)
    val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb((255 * gridOpacity).roundToInt().coerceIn(0, 255), 255, 255, 255)
        strokeWidth = 1f * density
    }
    val step = 19f * density
    var x = step
    while (x < size) {
        canvas.drawLine(x, 0f, x, size.toFloat(), gridPaint)
        x += step
    }
    var y = step
    while (y < size) {
        canvas.drawLine(0f, y, size.toFloat(), y, gridPaint)
        y += step
    }
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        // The alpha is set after the color, so it replaces any alpha in accentColor; 0.85 × 255
        // rounds to 217.
        alpha = (255 * 0.85f).roundToInt()
        maskFilter = android.graphics.BlurMaskFilter(35f * density, android.graphics.BlurMaskFilter.Blur.NORMAL)
    }
    val rx = 96.5f * density
    val ry = 81.5f * density
    val cx = size * 0.5f - 15f * density
    // The center sits 15dp left of the middle and 10dp below the bottom. At density 1.5 that gives
    // cx=123-22.5=100.5px and cy=246+15=261px.
    val cy = size * 1f + 10f * density
    canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, glowPaint)
    return bitmap
}

/**
 * Draws only the black background and the faint grid. RGB_565 has no alpha channel, so the result
 * is opaque.
 */
internal fun driverOverviewGridBackgroundBitmap(
    context: Context,
    widthDp: Float,
    heightDp: Float,
    gridOpacity: Double = 0.012
): Bitmap {
    // With density capped at 1, a 300dp width becomes at most 300px, which keeps the bitmap small;
    // the default grid alpha is 3.
    val density = context.resources.displayMetrics.density.coerceAtMost(1f)
    val width = (widthDp * density).roundToInt().coerceAtLeast(1)
    val height = (heightDp * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.BLACK)
    val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(
            (255 * gridOpacity).roundToInt().coerceIn(0, 255),
            255,
            255,
            255
        )
        strokeWidth = 1f * density
    }
    val step = 19f * density
    var x = step
    while (x < width) {
        canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
        x += step
    }
    var y = step
    while (y < height) {
        canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
        y += step
    }
    return bitmap
}

/**
 * Draws a card clipped to a 20dp rounded rectangle and filled with a left-to-right fade from
 * transparent to 90% surfaceColor, with a faint grid on top.
 */
internal fun driverOverviewRightCardBackgroundBitmap(
    context: Context,
    surfaceColor: Int,
    widthDp: Float = 164f,
    heightDp: Float = 136f,
    gridOpacity: Double = 0.012
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceAtMost(1.5f)
    val width = (widthDp * density).roundToInt().coerceAtLeast(1)
    val height = (heightDp * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val radius = 20f * density
    val clipPath =
        Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                radius,
                radius,
                Path.Direction.CW
            )
        }
    // Saving before clipping and restoring at the end scopes the rounded clip to this drawing, so
    // both the gradient and the grid stay inside the corners.
    canvas.save()
    canvas.clipPath(clipPath)
    val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient keeps only the RGB of surfaceColor. Alpha rises from 0 at x=0 to 230 (0.90
        // × 255 rounded) at the right edge.
        shader =
            android.graphics.LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                android.graphics.Color.argb(
                    0,
                    android.graphics.Color.red(surfaceColor),
                    android.graphics.Color.green(surfaceColor),
                    android.graphics.Color.blue(surfaceColor)
                ),
                android.graphics.Color.argb(
                    (255 * 0.90f).roundToInt(),
                    android.graphics.Color.red(surfaceColor),
                    android.graphics.Color.green(surfaceColor),
                    android.graphics.Color.blue(surfaceColor)
                ),
                android.graphics.Shader.TileMode.CLAMP
            )
    }
    canvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), gradientPaint)
    val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(
            (255 * gridOpacity).roundToInt().coerceIn(0, 255),
            255,
            255,
            255
        )
        strokeWidth = 1f * density
    }
    val step = 19f * density
    var x = step
    while (x < width) {
        canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
        x += step
    }
    var y = step
    while (y < height) {
        canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
        y += step
    }
    canvas.restore()
    return bitmap
}

/**
 * Loads the driver's per-round season points from the repository and prints each round's fields to
 * standard output before converting them. The print step only reads values, because also returns
 * the list unchanged.
 */
internal suspend fun loadFavoriteDriverMediumRounds(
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
            // Null positionText and raceStatus are printed as empty strings after trimming.
            val positionText = round.positionText?.trim().orEmpty()
            val raceStatus = round.raceStatus?.trim().orEmpty()
            println(
                "[Widget SPT] driver=${driver.driverId} round=${round.round} " +
                    "totalPts=${round.totalPoints} racePts=${round.racePoints} " +
                    "pointsStatus='$pointsStatus' positionText='$positionText' raceStatus='$raceStatus'",
            )
        }
    }.toFavoriteDriverMediumRounds()
}

/**
 * Keeps meeting id, round, total points and points status as given, and derives the did-not-finish
 * flag from the position text and race status.
 */
internal fun List<DriverWeekendTimelineEntry>.toFavoriteDriverMediumRounds(): List<FavoriteDriverMediumRound> {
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
 * Merges several drivers' round lists into one entry per round number, ordered ascending through
 * the sorted map. Example: round 3 for two drivers with totals 10 and null and statuses "final"
 * and "pending" becomes total 10 with status "final" and id "favorite-team-medium-3".
 */
internal fun favoriteTeamMediumRoundSources(driverRounds: List<List<FavoriteDriverMediumRound>>): List<TeamMediumRoundSource> {
    return driverRounds.asSequence()
        .flatten()
        .groupBy(FavoriteDriverMediumRound::round)
        .toSortedMap()
        .map { (round, items) ->
            val finiteTotals = items.mapNotNull { it.totalPoints }
            // Statuses are trimmed and lowercased with Locale.US, so "Final " and "final" compare
            // equal.
            val statuses = items.map { it.pointsStatus.trim().lowercase(Locale.US) }
            val hasAnyFinalPoints = "final" in statuses
            val hasAnyPartialPoints = "partial" in statuses
            // The round is flagged as not finished only when at least two drivers are present and
            // every one did not finish, so a single-driver round never gets the flag.
            TeamMediumRoundSource(
                "favorite-team-medium-$round",
                round,
                finiteTotals.takeIf { it.isNotEmpty() }?.sum(),
                when {
                    // Any "final" outranks "partial". Failing both, the first driver's status is
                    // used, or "pending" when that status is blank.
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
    // Position codes are trimmed and uppercased with Locale.US and must match a code exactly, so
    // "dnf" matches but "DNF1" does not.
    if (positionText?.trim()?.uppercase(Locale.US).orEmpty() in setOf("D", "R", "DQ", "DNF", "DNS", "DSQ")) return true
    // English keywords are matched as substrings of the lowercased status, so "Engine failure"
    // matches "engine" and "hydraul" covers any word starting with it.
    val status = raceStatus?.trim()?.lowercase(Locale.US).orEmpty()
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
    // Chinese keywords are matched against the raw, untrimmed status, since case does not apply to
    // them. A null status becomes empty and matches nothing.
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

/**
 * Prefers the minimum reported width and height, then the maximum, then defaults. The defaults are
 * a 280dp width and a height in a 110:280 ratio, so a 350dp width with no height gives 137.5dp.
 */
internal fun Bundle?.teamMediumHeroGeometry(): TeamMediumHeroGeometry {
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

/**
 * Resolves the size exactly as teamMediumHeroGeometry does, and differs only in the geometry
 * function it hands the values to.
 */
internal fun Bundle?.teamMediumHeroMiuiGeometry(): TeamMediumHeroGeometry {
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

/**
 * Falls back to a 110dp width and a square height equal to that width.
 */
internal fun Bundle?.teamSmallHeroGeometry(): TeamMediumHeroGeometry {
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

/**
 * Width is at least 180dp and height at least 0.472 of the width, so width 250 with height 100
 * becomes 118dp. The fallback ratio 0.46991405 is below that floor, so a missing height always
 * ends as 0.472 × width.
 */
internal fun Bundle?.raceCountdownMediumGeometry(): RaceCountdownMediumGeometry {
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
internal fun Bundle?.seasonScheduleLargeGeometry(): SeasonScheduleLargeGeometry {
    // The result is never below 250dp, and with no options the height is 365dp.
    val heightDp = optionDp(
        firstKey = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        secondKey = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
        fallback = 365f,
    ).coerceAtLeast(250f)
    return seasonScheduleLargeGeometry(heightDp)
}

/**
 * Takes the size picked by driverChartLargeResolvedGeometry and rebuilds it with
 * driverLargeAdaptiveGeometry under the current font scale. The raw sizes, orientation and source
 * pass through unchanged.
 */
internal fun Bundle?.driverLargeAdaptiveResolvedGeometry(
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

internal fun Bundle?.driverChartLargeResolvedGeometry(
    context: Context,
): DriverChartLargeResolvedGeometry {
    // Orientation comes from the current configuration, and anything other than landscape counts
    // as portrait.
    val orientation = if (context.resources.configuration.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    ) {
        DriverChartLargeOrientation.Landscape
    } else {
        DriverChartLargeOrientation.Portrait
    }
    // The size list option is read only on Android S (API 31) and later. Before that, or when the
    // option is absent, the list passed on is empty.
    val rawListSizes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        this?.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
            .orEmpty()
            .map { size -> DriverChartLargeSize(size.width, size.height) }
    } else {
        emptyList()
    }
    // Min and max width and height are passed as raw values, with 0 for missing, rather than
    // through optionDp's fallback order. The chosen size and its source come back from
    // driverChartLargeSelectedSize.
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
internal fun Bundle?.optionDp(
    firstKey: String,
    secondKey: String,
    fallback: Float,
): Float {
    // Zero, negative and missing values all count as absent, as does a null Bundle, so min 0 and
    // max 320 gives 320.
    val first = this?.getInt(firstKey, 0)?.takeIf { it > 0 } ?: 0
    val second = this?.getInt(secondKey, 0)?.takeIf { it > 0 } ?: 0
    return when {
        first > 0 -> first.toFloat()
        second > 0 -> second.toFloat()
        else -> fallback
    }
}

/**
 * Maps the theme color to a fixed dark background for each exactly matched ARGB value, with one
 * default for any other value. The signal color from toWidgetColorInt fills both remaining fields.
 */
internal fun raceCountdownMediumThemeColors(themeColor: Long): RaceCountdownMediumThemeColors {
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
