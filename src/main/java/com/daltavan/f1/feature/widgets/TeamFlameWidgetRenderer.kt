/*
 * Builds the RemoteViews for a team home-screen widget: a header with two tinted flames, a car
 * image, a name watermark and, on wide headers, stat bitmaps, plus a full-card watermark and
 * standings list when the card is large. render turns the widget's option bundle into sizes and
 * renders one card per size, and renderPreview renders a single card. Each call creates one
 * TeamFlameArtwork, whose lazy bitmaps and maps are shared by every card rendered in that call, so
 * text and watermark bitmaps are drawn once rather than once per size.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import java.util.Locale
import kotlin.math.roundToInt

object TeamFlameWidgetRenderer {
    /**
     * Card dimensions in dp used when drawing watermark bitmaps; HEADER_HEIGHT is the height of
     * both header watermarks and WIDE_WIDTH is also the width of every large watermark.
     */
    private const val SMALL_WIDTH = 164f
    private const val HEADER_HEIGHT = 164f
    private const val WIDE_WIDTH = 349f

    /**
     * Scales the font size and maximum text width of the two header watermarks only; the large
     * watermark computes its own sizes.
     */
    private const val WATERMARK_SCALE = 1.15f
    /**
     * Passed as maxDensity to every large watermark render.
     */
    const val LARGE_WATERMARK_MAX_DENSITY = 1.25f
    /**
     * These minimums are always response buckets on API 31+, and renderCard compares bounds
     * against mediumMinimum and largeMinimum to choose the header and whether the card is
     * bordered.
     */
    private val smallMinimum = SizeF(110f, 110f)
    private val mediumMinimum = SizeF(240f, 110f)
    private val largeMinimum = SizeF(240f, 240f)

    val flameViewIds = listOf(R.id.team_flame_left, R.id.team_flame_right)

    /** Height/width ratio clamped to 0.4..3 and rounded to one decimal, used as a watermark cache key. */
    internal fun quantizeWatermarkAspectRatio(width: Float, height: Float): Float =
        (((height / width.coerceAtLeast(1f)).coerceIn(0.4f, 3f) * 10f).roundToInt() / 10f).coerceIn(0.4f, 3f)

    /**
     * Always includes the small, medium and large minimum sizes, followed by up to four valid reported
     * sizes, or the portrait and landscape sizes when none were reported.
     */
    internal fun buildResponsiveSizeBuckets(
        portrait: SizeF,
        landscape: SizeF,
        reportedSizes: List<SizeF>,
    ): List<SizeF> {
        // Drops non-finite or non-positive sizes and removes duplicates before take(4), so repeats
        // do not use up the four slots; when nothing valid remains, the portrait and landscape
        // sizes stand in.
        val validSizes = reportedSizes
            .filter { it.width.isFinite() && it.height.isFinite() && it.width > 0f && it.height > 0f }
            .distinct()
            .take(4)
            .ifEmpty { listOf(portrait, landscape) }
        // The final distinct drops a reported size equal to one of the minimums, so each bucket is
        // a unique map key; the result has between three and seven entries.
        return (listOf(smallMinimum, mediumMinimum, largeMinimum) + validSizes).distinct()
    }

    fun render(
        context: Context,
        appWidgetId: Int,
        team: ConstructorStanding,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
        options: Bundle,
    ): RemoteViews {
        // One artwork for all sizes, so its lazy bitmaps and caches are filled once per render
        // call.
        val artwork = TeamFlameArtwork(context, team, drivers)
        val flameResource = FlameWidgetAnimation.resource(context)
        // An empty standings list falls back to a list holding only this team.
        val displayedStandings = standings.ifEmpty { listOf(team) }
        val orientationSizes = orientationSizes(options)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system may omit this list, and orEmpty treats that as no reported sizes, which
            // makes the buckets fall back to the orientation sizes.
            val reportedSizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                .orEmpty()
            // Insertion order follows the bucket order, and each key maps to the card rendered for
            // exactly those bounds.
            val layouts = linkedMapOf<SizeF, RemoteViews>()
            buildResponsiveSizeBuckets(
                orientationSizes.first,
                orientationSizes.second,
                reportedSizes,
            ).forEach { bounds ->
                layouts[bounds] = renderLayout(
                    context,
                    appWidgetId,
                    artwork,
                    displayedStandings,
                    flameResource,
                    bounds,
                )
            }
            // The launcher picks the entry that fits the widget's current size.
            RemoteViews(layouts)
        } else if (orientationSizes.first == orientationSizes.second) {
            renderLayout(context, appWidgetId, artwork, displayedStandings, flameResource, orientationSizes.first)
        } else {
            // The two-argument constructor takes the landscape views first, so the second pair
            // element (landscape) is rendered first.
            RemoteViews(
                renderLayout(
                    context,
                    appWidgetId,
                    artwork,
                    displayedStandings,
                    flameResource,
                    orientationSizes.second,
                ),
                renderLayout(
                    context,
                    appWidgetId,
                    artwork,
                    displayedStandings,
                    flameResource,
                    orientationSizes.first,
                ),
            )
        }
    }

    /**
     * Only forwards to renderCard, with the flame resource moved to the last argument.
     */
    private fun renderLayout(
        context: Context,
        appWidgetId: Int,
        artwork: TeamFlameArtwork,
        standings: List<ConstructorStanding>,
        flameResource: Int,
        bounds: SizeF,
    ): RemoteViews = renderCard(context, appWidgetId, artwork, standings, bounds, flameResource)

    /** Returns the portrait (min width, max height) and landscape (max width, min height) sizes. */
    private fun orientationSizes(options: Bundle): Pair<SizeF, SizeF> {
        // Zero or missing values default to 110 for the minimums, and the maximums fall back to
        // the minimums; for example min 180x110 and max 320x250 give portrait 180x250 and
        // landscape 320x110.
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            .takeIf { it > 0 } ?: 110
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            .takeIf { it > 0 } ?: 110
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            .takeIf { it > 0 } ?: minWidth
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            .takeIf { it > 0 } ?: minHeight
        return SizeF(minWidth.toFloat(), maxHeight.toFloat()) to SizeF(maxWidth.toFloat(), minHeight.toFloat())
    }

    /**
     * Renders one card at the reference bounds with no click action, because the invalid widget id
     * skips setOnClickPendingIntent in renderCard.
     */
    fun renderPreview(
        context: Context,
        size: WidgetPreviewSize,
        team: ConstructorStanding,
        drivers: List<DriverStanding>,
        standings: List<ConstructorStanding>,
    ): RemoteViews {
        val artwork = TeamFlameArtwork(context, team, drivers)
        return renderCard(
            context,
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID,
            artwork,
            standings.ifEmpty { listOf(team) },
            referenceBounds(size),
            FlameWidgetAnimation.resource(context),
        )
    }

    /** Previews are rendered at twice the preview size. */
    private fun referenceBounds(size: WidgetPreviewSize): SizeF =
        SizeF(size.width.value * 2f, size.height.value * 2f)

    private fun renderCard(
        context: Context,
        appWidgetId: Int,
        artwork: TeamFlameArtwork,
        standings: List<ConstructorStanding>,
        bounds: SizeF,
        flameResource: Int,
    ): RemoteViews {
        // wide needs at least 240 width and 110 height, and bordered also needs 240 height; for
        // example 349x164 is wide but not bordered, 240x240 is bordered, and 164x300 is neither
        // because the width is under 240.
        val wide = bounds.width >= mediumMinimum.width && bounds.height >= mediumMinimum.height
        val bordered = wide && bounds.height >= largeMinimum.height
        val layout = if (wide) {
            R.layout.widget_team_flame_wide_header
        } else {
            R.layout.widget_team_flame_small_header
        }
        val header = RemoteViews(context.packageName, layout)
        artwork.bind(header, wide, bordered, flameResource)

        val remoteViews = RemoteViews(context.packageName, R.layout.gridone_widget_team_flame)
        // Clears whatever the header container holds before the header built for these bounds is
        // added.
        remoteViews.removeAllViews(R.id.team_flame_header)
        remoteViews.addView(R.id.team_flame_header, header)
        remoteViews.setViewVisibility(R.id.team_flame_full_watermark, if (bordered) View.VISIBLE else View.GONE)
        // The large watermark is only computed for bordered cards, so smaller cards never fill
        // largeWatermarks.
        if (bordered) remoteViews.setImageViewBitmap(R.id.team_flame_full_watermark, artwork.largeWatermark(bounds))
        remoteViews.setViewVisibility(R.id.favorite_team_standings, if (bordered) View.VISIBLE else View.GONE)
        if (bordered) {
            // The same cachedBitmaps map goes to every card from one artwork, so all sizes in a
            // render call share it.
            GridOneWidgetRemoteViews.bindFavoriteTeamStandings(
                context = context,
                views = remoteViews,
                standings = standings,
                cachedBitmaps = artwork.standingRowBitmaps,
            )
        }
        remoteViews.setContentDescription(R.id.favorite_team_flame_root, artwork.name)
        // Previews pass the invalid id, so only real widgets get a click that opens the config
        // intent.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            remoteViews.setOnClickPendingIntent(
                R.id.favorite_team_flame_root,
                widgetConfigPendingIntent(context, appWidgetId),
            )
        }
        return remoteViews
    }

    /**
     * Holds the team data for one render call and lazily draws and caches the bitmaps that every
     * card in that call uses.
     */
    private class TeamFlameArtwork(
        private val context: Context,
        private val team: ConstructorStanding,
        private val drivers: List<DriverStanding>,
    ) {
        val name: String = F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName)
        /**
         * The catalog color is tried first, then the team's own hex; runCatching turns a failed
         * parse of the team hex into the fixed fallback color.
         */
        private val teamColor: Int = F1EntityCatalog.teamHexFor(team.teamId, team.teamName)
            ?.let { Color.parseColor(it) }
            ?: runCatching { Color.parseColor(team.teamColorHex) }.getOrElse { 0xFFFF7700.toInt() }
        private val flames: DriverFlameColors = DriverFlameColorCatalog.resolveTeam(team.teamId, team.teamName)
        private val car: Int? = DesignAssets.teamFlameCarResourceId(context, team.teamId, team.teamName)
        /**
         * Only the first space becomes a line break, so a two-word name prints on two lines and a
         * name with no space stays on one.
         */
        private val watermarkText = name.replaceFirst(' ', '\n')
        /**
         * Drawn on first use: smallWatermark by narrow headers and wideWatermark by wide,
         * non-bordered headers.
         */
        private val smallWatermark by lazy { renderWatermark(SMALL_WIDTH, centerXDp = 82f, fontSize = 110f, maxTextWidth = 185f) }
        private val wideWatermark by lazy { renderWatermark(WIDE_WIDTH, centerXDp = 247f, fontSize = 140f, maxTextWidth = 215f) }
        /**
         * Keyed by the quantized aspect ratio times ten, so bounds with similar shapes share one
         * bitmap.
         */
        private val largeWatermarks = mutableMapOf<Int, Bitmap>()
        val standingRowBitmaps = mutableMapOf<String, GridOneWidgetRemoteViews.FavoriteTeamStandingsRowBitmaps>()

        fun largeWatermark(bounds: SizeF): Bitmap {
            val aspectRatio = quantizeWatermarkAspectRatio(bounds.width, bounds.height)
            // For example 300x450 gives a ratio of 1.5 and key 15, while 400x240 gives 0.6 and key
            // 6.
            val key = (aspectRatio * 10f).roundToInt()
            // The lock keeps concurrent callers from drawing the same key twice or changing the
            // map during getOrPut.
            return synchronized(largeWatermarks) {
                largeWatermarks.getOrPut(key) {
                    // The capture width is always WIDE_WIDTH, so only the ratio decides the
                    // bitmap's shape. At ratio 1.5 the height is 523.5, the visual height 235.575
                    // and the scale 1, giving 161sp. At ratio 0.6 the height is 209.4 and the
                    // scale about 0.575, giving about 92.5sp. At full scale the 161sp and 247.25dp
                    // match the wide header watermark's 140 and 215 times 1.15.
                    val captureHeight = WIDE_WIDTH * aspectRatio
                    val visualHeight = 0.45f * captureHeight
                    val categoryScale = minOf(1f, visualHeight / SMALL_WIDTH)
                    DriverOverviewTextRenderer.renderWatermarkBitmap(
                        context = context,
                        text = watermarkText,
                        cardWidthDp = WIDE_WIDTH,
                        cardHeightDp = captureHeight,
                        centerXDp = 247.092f,
                        centerYDp = visualHeight * 0.5f,
                        sizeSp = categoryScale * 161f,
                        maxTextWidthDp = categoryScale * 247.25f,
                        maxDensity = LARGE_WATERMARK_MAX_DENSITY,
                    )
                }
            }
        }

        /**
         * Drawn only when a wide header is first bound, so narrow-only renders never create these
         * bitmaps.
         */
        private val headerText by lazy {
            // Driver codes are trimmed, uppercased with Locale.US and deduplicated, and blank
            // codes are dropped; at most two are kept, and the catalog's TLAs are used when none
            // remain.
            val driverLabels = drivers
                .map { it.driverCode.trim().uppercase(Locale.US) }
                .filter { it.isNotBlank() }
                .distinct()
                .take(2)
                .ifEmpty { F1EntityCatalog.teamDrivers(team.teamId, team.teamName).map { it.tla } }
            // A blank code or "F1" in any case falls back to the catalog's chassis code.
            val chassisCode = team.teamCode?.trim()?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
                ?: F1EntityCatalog.teamChassisCode(team.teamId, team.teamName)
            mapOf(
                R.id.team_flame_name to DriverOverviewTextRenderer.renderStrokedSingleTextBitmap(
                    context = context,
                    text = name,
                    textSizeSp = 27f,
                    strokeWidthDp = 2.5f,
                ),
                R.id.team_flame_drivers to DriverOverviewTextRenderer.renderSingleTextBitmap(
                    context = context,
                    text = driverLabels.joinToString(" | "),
                    textSizeSp = 10f,
                ),
                R.id.team_flame_chassis to DriverOverviewTextRenderer.renderSingleTextBitmap(
                    context = context,
                    text = chassisCode,
                    textSizeSp = 10f,
                    textColor = teamColor,
                ),
                R.id.team_flame_position to metric(String.format(Locale.US, "%02d", team.position), "POS", 21f),
                R.id.team_flame_points to metric(team.points.standingsPointsText(), "PTS", 21f, teamColor),
                R.id.team_flame_wins to metric(team.wins.toString(), "WINS", 16f),
                R.id.team_flame_podiums to metric(team.podiums.toString(), "PODIUMS", 16f),
                R.id.team_flame_poles to metric(team.polePositions.toString(), "POLES", 16f),
            )
        }

        /**
         * large receives renderCard's bordered flag; bordered cards hide the header watermark
         * because the card shows the full-size one instead.
         */
        fun bind(views: RemoteViews, wide: Boolean, large: Boolean, flameResource: Int) {
            if (large) {
                views.setViewVisibility(R.id.team_flame_watermark, View.GONE)
            } else {
                views.setViewVisibility(R.id.team_flame_watermark, View.VISIBLE)
                views.setImageViewBitmap(R.id.team_flame_watermark, if (wide) wideWatermark else smallWatermark)
            }
            // Both flames use the same drawable and differ only in the color filter each gets.
            views.setImageViewResource(R.id.team_flame_left, flameResource)
            views.setImageViewResource(R.id.team_flame_right, flameResource)
            views.setInt(R.id.team_flame_left, "setColorFilter", flames.leftColor)
            views.setInt(R.id.team_flame_right, "setColorFilter", flames.rightColor)
            // 0 is passed when the catalog has no car resource for the team.
            views.setImageViewResource(R.id.team_flame_car, car ?: 0)
            // Only the wide header gets the splash tint and the text and metric bitmaps.
            if (wide) {
                views.setInt(R.id.team_flame_splash, "setColorFilter", teamColor)
                headerText.forEach { (id, bitmap) -> views.setImageViewBitmap(id, bitmap) }
            }
        }

        /**
         * Header watermarks are centered vertically at 82 in a 164-tall card; for the small header
         * 110 and 185 become 126.5sp and 212.75dp after WATERMARK_SCALE.
         */
        private fun renderWatermark(width: Float, centerXDp: Float, fontSize: Float, maxTextWidth: Float): Bitmap =
            DriverOverviewTextRenderer.renderWatermarkBitmap(
                context = context,
                text = watermarkText,
                cardWidthDp = width,
                cardHeightDp = HEADER_HEIGHT,
                centerXDp = centerXDp,
                centerYDp = 82f,
                sizeSp = fontSize * WATERMARK_SCALE,
                maxTextWidthDp = maxTextWidth * WATERMARK_SCALE,
            )

        /**
         * Position and points use value size 21 with 9sp labels, and every other size gets 8sp
         * labels.
         */
        private fun metric(value: String, label: String, valueSize: Float, color: Int = android.graphics.Color.WHITE): Bitmap =
            DriverOverviewTextRenderer.renderMetricPairBitmap(
                context = context,
                value = value,
                label = label,
                valueSizeSp = valueSize,
                labelSizeSp = if (valueSize == 21f) 9f else 8f,
                valueColor = color,
            )
    }
}
