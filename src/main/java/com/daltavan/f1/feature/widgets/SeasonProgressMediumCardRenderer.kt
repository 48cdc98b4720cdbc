/*
 * Builds the RemoteViews for the medium season-progress widget card. responsiveViews reads the
 * host's size options and picks one of two paths. On API 31+ it builds a size-keyed map of card
 * layouts, plus the caller's small layout. Older releases get a landscape/portrait pair. Each card
 * places pre-rendered text bitmaps and up to seven round flags, scaled against a 349x164 dp
 * reference. The bitmaps are created lazily once per renderer and reused by every size variant.
 */
package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.daltavan.f1.R
import kotlin.math.roundToInt

internal class SeasonProgressMediumCardRenderer(
    private val context: Context,
    private val layout: SeasonProgressMediumWidgetLayout,
) {
    private val density = context.resources.displayMetrics.density
    /**
     * Text bitmaps are sized as if they hold this many pixels per dp, clamped to 2–3.5; a density
     * of 1.5 is treated as 2.
     */
    private val textDensity = density.coerceIn(2f, 3.5f)

    /**
     * When small is non-null, any size too small for the medium card falls back to it.
     */
    fun responsiveViews(
        options: Bundle,
        small: RemoteViews?,
        click: PendingIntent,
    ): RemoteViews {
        // Used on API 31+ only when the host reports no usable sizes; otherwise used for the
        // pre-31 orientation pair.
        val (portrait, landscape) = orientationBounds(options)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val usableReportedSizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                .orEmpty()
                .filter { size ->
                    size.width.isFinite() && size.height.isFinite() &&
                        size.width > 0f && size.height > 0f
                }
            val candidateSizes = usableReportedSizes.ifEmpty { listOfNotNull(portrait, landscape) }
            // With small layouts present, only sizes of at least 240x110 dp are kept, and at most
            // four distinct ones.
            val sizes = candidateSizes
                .filter { size -> small == null || size.fitsMedium() }
                .distinct()
                .take(MAX_REPORTED_SIZES)
            // Without an exact medium size, the medium entry is drawn at the smallest reported size.
            val mediumFallbackSize = when {
                // Example: with reported sizes 300x150 and 260x120, the 240x110 entry is drawn at
                // 260x120, the smaller area (31200 vs 45000).
                MEDIUM_MINIMUM in sizes -> MEDIUM_MINIMUM
                else -> sizes.minByOrNull { it.width * it.height } ?: MEDIUM_MINIMUM
            }
            // Keys are the minimum sizes at which the host may choose each layout; the insertion
            // order puts small first.
            val viewsBySize = buildMap {
                small?.let { put(SMALL_MINIMUM, it) }
                put(MEDIUM_MINIMUM, cardViews(mediumFallbackSize, click))
                sizes.filterNot { it == MEDIUM_MINIMUM }.forEach { size ->
                    put(size, cardViews(size, click))
                }
            }
            // A lone entry is returned directly instead of wrapping it in a one-entry size map.
            if (viewsBySize.size == 1) return viewsBySize.values.single()
            return RemoteViews(viewsBySize)
        }

        val portraitViews = viewsFor(small, click, portrait)
        if (portrait != landscape) {
            val landscapeViews = viewsFor(small, click, landscape)
            // If both orientations resolved to the same small instance, the orientation-pair
            // constructor is skipped.
            if (landscapeViews !== portraitViews) return RemoteViews(landscapeViews, portraitViews)
        }
        return portraitViews
    }

    private fun viewsFor(
        smallViews: RemoteViews?,
        clickIntent: PendingIntent,
        size: SizeF?,
    ): RemoteViews {
        // An unknown size or one below 240x110 dp uses the small layout when one was given.
        if (smallViews != null && size?.fitsMedium() != true) return smallViews
        return cardViews(size ?: MEDIUM_MINIMUM, clickIntent)
    }

    private fun cardViews(bounds: SizeF, clickIntent: PendingIntent): RemoteViews {
        // Below API 31, layout sizes cannot be changed at runtime, so scale is always taken from
        // 240x110.
        val renderedBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bounds else MEDIUM_MINIMUM
        // The tighter axis wins, so the card keeps its proportions. At 240x110: min(0.688, 0.671)
        // = 0.671.
        val scale = minOf(
            renderedBounds.width / REFERENCE_BOUNDS.width,
            renderedBounds.height / REFERENCE_BOUNDS.height,
        )
        // Example: 16 × 0.671 = 10.7 dp, which at density 2.75 rounds to 30 px.
        val horizontalPadding = dpToPx(16f * scale)
        return RemoteViews(context.packageName, R.layout.gridone_widget_medium_season_progress).apply {
            setImageViewBitmap(R.id.season_progress_background, background)
            // RemoteViews receives integer Android pixels, so round to the nearest boundary.
            setViewPadding(R.id.season_progress_header, horizontalPadding, 0, horizontalPadding, 0)
            // Runtime layout margins need API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setViewLayoutMargin(
                    R.id.season_progress_title,
                    RemoteViews.MARGIN_END,
                    12f * scale,
                    TypedValue.COMPLEX_UNIT_DIP,
                )
            }
            setTextImage(R.id.season_progress_title, title, scale)
            setTextImage(R.id.season_progress_counts, counts, scale, keepBitmapWidth = true)
            setTextImage(R.id.season_progress_completed, completedLabel, scale, keepBitmapWidth = true)
            setTextImage(R.id.season_progress_percent, percent, scale)
            bindRoundFlags(scale)
            setContentDescription(
                R.id.season_progress_root,
                listOf(layout.displayGrandPrixName, layout.percentText, layout.summaryText)
                    .joinToString(separator = ", "),
            )
            setOnClickPendingIntent(R.id.season_progress_root, clickIntent)
        }
    }

    private fun RemoteViews.setTextImage(
        viewId: Int,
        bitmap: Bitmap,
        scale: Float,
        keepBitmapWidth: Boolean = false,
    ) {
        setImageViewBitmap(viewId, bitmap)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Bitmap pixels divided by textDensity give dp, which are then scaled. A 60 px bitmap
            // at textDensity 2.75 and scale 0.671 becomes 14.6 dp tall.
            val bitmapScale = scale / textDensity
            setViewLayoutHeight(viewId, bitmap.height * bitmapScale, TypedValue.COMPLEX_UNIT_DIP)
            if (keepBitmapWidth) {
                setViewLayoutWidth(viewId, bitmap.width * bitmapScale, TypedValue.COMPLEX_UNIT_DIP)
            }
        }
    }

    private fun RemoteViews.bindRoundFlags(scale: Float) {
        // Clearing first stops flags from piling up when the same RemoteViews is bound again.
        removeAllViews(R.id.season_progress_flags)
        val rounds = layout.rounds.take(MAX_ROUND_FLAGS)
        if (rounds.isEmpty()) return

        // Is -1 when no round is highlighted, so both edges then use the small gap.
        val highlightedIndex = rounds.indexOfFirst { it.status == SeasonProgressRoundStatus.Highlighted }
        val flagSize = 48f * scale
        val haloSize = 88f * scale
        // Half the halo plus 2 dp, so a halo on an edge flag is not clipped: 46 × scale, against
        // 12 × scale for the small gap.
        val outerGap = haloSize / 2f + 2f * scale
        val edgeSmallGap = flagSize / 4f
        val startGap = if (highlightedIndex == 0) outerGap else edgeSmallGap
        val endGap = if (highlightedIndex == rounds.lastIndex) outerGap else edgeSmallGap
        // Each edge padding is 0.5 dp less than the computed gap, never negative, converted to
        // whole pixels.
        setViewPadding(
            R.id.season_progress_flags,
            dpToPx((startGap - 0.5f).coerceAtLeast(0f)),
            0,
            dpToPx((endGap - 0.5f).coerceAtLeast(0f)),
            0,
        )

        // Missing rounds become gaps, split evenly before and after the flags.
        val missingRounds = MAX_ROUND_FLAGS - rounds.size
        // Gap slots always total six or twelve. Five rounds (two missing) use one gap per slot: 1
        // leading, 4 between, 1 trailing. Four rounds (three missing) use two per slot: 3 leading,
        // 6 between, 3 trailing.
        val missingGapsAfterSpace = if (missingRounds % 2 == 0) 1 else 2
        val missingGapBudget = missingRounds * missingGapsAfterSpace
        val leadingGapCount = missingGapBudget / 2
        val trailingGapCount = missingGapBudget - leadingGapCount
        // One gap view instance is added as every gap child.
        val gap = RemoteViews(context.packageName, R.layout.gridone_widget_season_progress_flag_gap)
        fun addGap() = addView(R.id.season_progress_flags, gap)
        repeat(leadingGapCount) { addGap() }
        rounds.forEachIndexed { index, round ->
            if (index > 0) repeat(missingGapsAfterSpace) { addGap() }
            addView(
                R.id.season_progress_flags,
                roundFlagViews(round, index == highlightedIndex, flagSize, haloSize),
            )
        }
        repeat(trailingGapCount) { addGap() }
    }

    private fun roundFlagViews(
        round: SeasonProgressRoundWidgetLayout,
        highlighted: Boolean,
        flagSize: Float,
        haloSize: Float,
    ): RemoteViews {
        val layoutId = if (highlighted) R.layout.gridone_widget_season_progress_flag_highlighted
        else R.layout.gridone_widget_season_progress_flag
        val view = RemoteViews(context.packageName, layoutId)
        // A round without a flag resource keeps the bare layout, with no alpha, halo or width
        // applied.
        val flag = round.flagImageRes ?: return view
        view.setImageViewResource(R.id.season_progress_flag, flag)
        // Non-highlighted flags are drawn at alpha 51, which is 20% of 255.
        view.setInt(R.id.season_progress_flag, "setImageAlpha", if (highlighted) 255 else (255 * 0.2f).roundToInt())
        if (highlighted) view.setViewVisibility(R.id.season_progress_halo, View.VISIBLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setViewLayoutWidth(R.id.season_progress_flag, flagSize, TypedValue.COMPLEX_UNIT_DIP)
            view.setViewLayoutWidth(R.id.season_progress_halo, haloSize, TypedValue.COMPLEX_UNIT_DIP)
        }
        return view
    }

    private fun dpToPx(value: Float): Int = (value * density).roundToInt()

    /**
     * Portrait pairs the narrowest width with the tallest height; landscape pairs the widest width
     * with the shortest height. Example: min 250x110 and max 320x180 give 250x180 and 320x110. A
     * zero or absent value takes its counterpart, and the result is null when neither exists.
     */
    private fun orientationBounds(options: Bundle): Pair<SizeF?, SizeF?> {
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 }
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).takeIf { it > 0 }
            ?: minWidth
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 }
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 }
            ?: minHeight
        return boundsOf(minWidth ?: maxWidth, maxHeight) to boundsOf(maxWidth, minHeight ?: maxHeight)
    }

    private fun boundsOf(width: Int?, height: Int?): SizeF? =
        if (width != null && height != null) SizeF(width.toFloat(), height.toFloat()) else null

    private fun SizeF.fitsMedium(): Boolean =
        width >= MEDIUM_MINIMUM.width && height >= MEDIUM_MINIMUM.height

    /**
     * Bitmaps are rendered on first use and shared by all size variants built by this renderer.
     */
    private val background by lazy {
        DriverOverviewTextRenderer.renderSeasonProgressMediumBackground(context, layout.glowColor)
    }

    private val title by lazy {
        DriverOverviewTextRenderer.renderSeasonProgressMediumGpTitleBitmap(
            context = context,
            gpName = layout.displayGrandPrixName,
        )
    }

    private val counts by lazy {
        DriverOverviewTextRenderer.renderSeasonProgressMediumCountsBitmap(
            context = context,
            completedRounds = layout.completedRounds,
            totalRounds = layout.totalRounds,
        )
    }

    private val completedLabel by lazy {
        DriverOverviewTextRenderer.renderSeasonProgressMediumLabelBitmap(context, "COMPLETED")
    }

    private val percent by lazy {
        DriverOverviewTextRenderer.renderSeasonProgressMediumPercentBitmap(context, layout.percentText)
    }

    private companion object {
        const val MAX_REPORTED_SIZES = 4
        const val MAX_ROUND_FLAGS = 7
        /**
         * Sizes are in dp, matching the widget size options they are compared with.
         */
        val SMALL_MINIMUM = SizeF(110f, 110f)
        val MEDIUM_MINIMUM = SizeF(240f, 110f)
        val REFERENCE_BOUNDS = SizeF(349f, 164f)
    }
}
