/*
 * Builds the bitmaps that team home-screen widgets show, one bitmap per layer or text block, in
 * the classic, snapshot and graffiti styles at small, medium and large sizes. Each render function
 * reads the display density, clamps it to 2 to 3.5, converts its dp sizes to pixels, paints onto a
 * fresh ARGB_8888 canvas and returns the bitmap; nothing is cached or shared between calls. Team
 * data flows in as a team id and name, which F1EntityCatalog turns into a chassis code or display
 * name and DesignAssets turns into drawable ids for car, hero and logo images. Fonts come from
 * DriverOverviewTextRenderer. Decoded images that are null are skipped, so a missing drawable
 * leaves that layer out instead of failing the render.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Stateless renderer: every public function builds and returns its own bitmap, so callers may run
 * them in any order. Each call decodes its own resources again.
 */
internal object TeamWidgetRenderer {
    fun getBebasNeue(context: Context): Typeface = DriverOverviewTextRenderer.getBebasNeue(context)

    fun getEdoSz(context: Context): Typeface = DriverOverviewTextRenderer.getEdoSz(context)

    fun teamChassisCode(teamId: String?, teamName: String? = null): String =
        F1EntityCatalog.teamChassisCode(teamId, teamName)

    fun getMontserratBold(context: Context): Typeface = DriverOverviewTextRenderer.getMontserratBold(context)

    /**
     * Draws a faint white square grid over an area already filled with the background. The first
     * line of each direction sits one spacing in from the edge, so no line lies on the left or top
     * border. With a 164dp square this gives lines at 19, 38 and so on up to 152dp: eight vertical
     * and eight horizontal lines.
     */
    fun drawGridPattern(canvas: Canvas, widthPx: Float, heightPx: Float, density: Float) {
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // An alpha of 5 out of 255 keeps the grid barely visible over the dark fill.
            alpha = 5
            strokeWidth = 1f * density
            style = Paint.Style.STROKE
        }
        // The spacing scales with density, so the grid keeps the same dp pitch on every screen the
        // clamp allows.
        val spacingPx = 19f * density
        var x = spacingPx
        while (x < widthPx) {
            canvas.drawLine(x, 0f, x, heightPx, gridPaint)
            x += spacingPx
        }
        var y = spacingPx
        while (y < heightPx) {
            canvas.drawLine(0f, y, widthPx, y, gridPaint)
            y += spacingPx
        }
    }

    /**
     * Classic small background: a dark fill, the grid, and an accent glow centred on the bottom
     * edge, so only the upper half of the glow circle shows.
     */
    fun renderClassicSmallBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 164f,
        heightDp: Float = 164f,
    ): Bitmap {
        // The density is clamped to 2..3.5, so a 1.5x screen still gets a 2x bitmap and a 4x
        // screen gets a 3.5x one. With density 2.75, 164dp becomes 451px.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        // The floor of 1 keeps Bitmap.createBitmap from receiving a zero or negative size when a
        // caller passes a tiny or zero dp value.
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The opaque fill is needed before the grid and glow, because they draw with partial alpha
        // and would otherwise blend with transparent pixels.
        canvas.drawColor(Color.rgb(18, 18, 18))
        drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), density)

        val glowCenterX = widthPx * 0.5f
        // A centre at the full height puts the glow on the bottom edge; the circle's lower half
        // falls outside the bitmap.
        val glowCenterY = heightPx * 1f
        val glowRadiusPx = 120f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient fades from 217 alpha (0.85 × 255 rounded) at the centre to 89 alpha at
            // half the radius, then to fully transparent at the edge. CLAMP keeps pixels past the
            // radius transparent.
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.85f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.35f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.50f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)

        return bitmap
    }

    /** Small classic: bold chassis row above a condensed Bebas team name that shrinks to fit. */
    fun renderClassicSmallHeaderBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        maxWidthDp: Float = 100f,
    ): Bitmap {
        // Measures the two text rows first and then sizes the bitmap to fit them, so the returned
        // bitmap is only as large as its text plus a small padding.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val montserrat = getMontserratBold(context)
        val bebasNeue = getBebasNeue(context)
        val chassisText = teamChassisCode(teamId, teamName).uppercase(Locale.US)
        val teamText = F1EntityCatalog.teamWidgetDisplayName(teamId, teamName).uppercase(Locale.US)

        val chassisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = montserrat
            textSize = 11f * density
            color = accentColor
            textAlign = Paint.Align.LEFT
            isDither = true
        }

        val teamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 26f * density
            color = Color.WHITE
            textAlign = Paint.Align.LEFT
            isDither = true
        }

        // The width cap is in dp and converted here. Only the team row is shrunk; the chassis row
        // keeps its 11sp size whatever its width.
        val maxWidthPx = maxWidthDp * density
        var teamWidth = teamPaint.measureText(teamText)
        if (teamWidth > maxWidthPx) {
            // The scale factor has a floor of 0.60, so a very long name stops shrinking and can
            // stay wider than the cap. For example, a name measuring twice the cap gives a ratio
            // of 0.5, which is raised to 0.6, so the text ends up 1.2 times the cap wide. The
            // bitmap width below follows the measured text, not the cap.
            teamPaint.textSize *= (maxWidthPx / teamWidth).coerceAtLeast(0.60f)
            teamWidth = teamPaint.measureText(teamText)
        }

        val chassisWidth = chassisPaint.measureText(chassisText)
        val padding = 2f * density
        // The bitmap is as wide as the wider row plus 2dp padding; both rows are left-aligned at x
        // = 0.
        val widthPx = (max(teamWidth, chassisWidth) + padding).roundToInt().coerceAtLeast(1)

        val chassisMetrics = chassisPaint.fontMetrics
        val chassisHeight = chassisMetrics.descent - chassisMetrics.ascent
        val teamMetrics = teamPaint.fontMetrics
        val teamHeight = teamMetrics.descent - teamMetrics.ascent
        val lineGap = 1f * density
        // The height is each row's ascent-to-descent height plus a 1dp gap, so the rows stack with
        // no clipping of ascenders or descenders.
        val heightPx = (chassisHeight + lineGap + teamHeight).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Font ascent is negative, so a baseline of -ascent puts the top of the chassis row at y =
        // 0.
        canvas.drawText(chassisText, 0f, -chassisMetrics.ascent, chassisPaint)
        // The team row's top edge sits just below the chassis row plus the gap; subtracting its
        // own ascent turns that top edge into a baseline.
        canvas.drawText(teamText, 0f, chassisHeight + lineGap - teamMetrics.ascent, teamPaint)

        return bitmap
    }

    /**
     * Classic medium background: the same dark fill and grid as the small one, without a glow
     * layer.
     */
    fun renderClassicMediumBackgroundBitmap(
        context: Context,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))
        drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), density)

        return bitmap
    }

    /**
     * Classic large background: dark fill plus grid only, at the taller default height.
     */
    fun renderClassicLargeBackgroundBitmap(
        context: Context,
        widthDp: Float = 349f,
        heightDp: Float = 365f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))
        drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), density)

        return bitmap
    }

    /** Classic car card: rounded dark card with accent glow, faint chassis watermark and the hero car turned on its side. */
    fun renderClassicRightCarCardBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        widthDp: Float = 164f,
        heightDp: Float = 134f,
        chassisOverride: String? = null,
    ): Bitmap {
        // Layers, in draw order: a rounded clip, a dark fill, an accent glow, a faint chassis-code
        // watermark and the car image turned on its side. Each later layer paints over the earlier
        // ones.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The 20dp radius defines the card's rounded corners. Everything drawn after the clip,
        // including the car that runs past the right edge, is cut to this shape.
        val cornerRadius = 20f * density
        val clipPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW,
            )
        }
        // The clip is set before any drawing, so the corners outside the rounded rectangle stay
        // transparent in the returned bitmap.
        canvas.clipPath(clipPath)
        canvas.drawColor(Color.rgb(26, 26, 26))

        // The glow centre is derived from the dp size. With the default 164 × 134dp card it sits
        // at (88.5, 142)dp, below the 134dp bottom edge, so only the upper part of the glow shows.
        val glowCenterX = (widthDp * 0.5f + 6.5f) * density
        val glowCenterY = (heightDp * 0.5f + 75f) * density
        val glowRadiusPx = 90f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.85f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.35f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.50f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)

        val montserrat = getMontserratBold(context)
        // An override is used only if it is non-empty after trimming and is not "F1" in any letter
        // case; otherwise the catalog supplies the chassis code from the team id and name.
        val chassisText = chassisOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
            ?: teamChassisCode(teamId, teamName)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = montserrat
            textSize = 46f * density
            // The watermark is white at 26 alpha (0.10 × 255 = 25.5, rounded up by roundToInt), so
            // it reads as a faint background mark.
            color = Color.argb((0.10f * 255f).roundToInt(), 255, 255, 255)
            textAlign = Paint.Align.RIGHT
            isDither = true
        }
        // Right-aligned text is allowed up to the card width minus 14dp; at the default 164dp
        // width that is 150dp.
        val maxTextWidthPx = (widthDp - 14f) * density
        val measuredTextWidth = textPaint.measureText(chassisText)
        if (measuredTextWidth > maxTextWidthPx) {
            // The shrink floor is 0.45, so overlong codes stop shrinking at 45% of 46sp and can
            // still run past the left side, where the clip cuts them.
            textPaint.textSize *= (maxTextWidthPx / measuredTextWidth).coerceAtLeast(0.45f)
        }
        // The top of the text lands 4dp below the card's top edge, because ascent is negative.
        val textBaseline = (4f * density) - textPaint.fontMetrics.ascent
        canvas.drawText(chassisText, widthPx - (10f * density), textBaseline, textPaint)

        // Prefers the team's hero image and uses the live-car image id only when the hero lookup
        // returns null.
        val carResId = DesignAssets.teamHeroResourceId(context, teamId, teamName)
            ?: DesignAssets.teamHeroLiveCarResourceId(context, teamId, teamName)
        val options = BitmapFactory.Options().apply {
            // inScaled = false decodes the drawable at its stored pixel size instead of scaling it
            // for screen density; the matrix below does all the sizing.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            // The target box is portrait, 130dp wide and 265dp tall, before the rotation. After
            // the -90° turn the car spans 265dp across and 130dp down.
            val targetWidthPx = 130f * density
            val targetHeightPx = 265f * density
            // Post-operations run in order. Moving the image centre to the origin first lets the
            // scale and the rotation act about that centre; the last translate then places the
            // turned car's centre at 8dp + 132.5dp from the left and at half the card height. The
            // left end of the car therefore starts 8dp in, and with the default 164dp width it
            // runs past the right edge, where the clip cuts it off.
            val transform = Matrix().apply {
                postTranslate(-carBitmap.width / 2f, -carBitmap.height / 2f)
                postScale(targetWidthPx / carBitmap.width, targetHeightPx / carBitmap.height)
                postRotate(-90f)
                postTranslate(
                    (8f * density) + (targetHeightPx / 2f),
                    heightPx / 2f,
                )
            }
            canvas.drawBitmap(carBitmap, transform, carPaint)
        }

        return bitmap
    }

    /** Snapshot glow layer: dark fill with an accent radial glow. */
    fun renderSnapshotGlowBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float,
        heightDp: Float,
        cyFraction: Float = 0.75f,
        radiusDp: Float = 160f,
        isSmall: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // The small variant uses the same dark grey as the other small backgrounds; the larger
        // variants use pure black.
        if (isSmall) {
            canvas.drawColor(Color.rgb(18, 18, 18))
        } else {
            canvas.drawColor(Color.BLACK)
        }
        
        val glowCenterX = widthPx * 0.5f
        // cyFraction places the glow centre as a fraction of the height; the default 0.75 puts it
        // three quarters of the way down.
        val glowCenterY = heightPx * cyFraction
        val glowRadiusPx = radiusDp * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.65f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.22f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)
        return bitmap
    }

    /**
     * Renders just the chassis code as a tightly sized bitmap with a white-to-faint vertical fade,
     * for placement by the widget layout.
     */
    fun renderChassisCodeBitmap(
        context: Context,
        teamId: String?,
        textSizeSp: Float = 38f,
        chassisOverride: String? = null,
        teamName: String? = null,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val bebasNeue = getBebasNeue(context)
        // The same override rule as the other renderers: a blank or "F1" override falls back to
        // the catalog code.
        val chassisText = chassisOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
            ?: teamChassisCode(teamId, teamName)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = textSizeSp * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val textWidth = textPaint.measureText(chassisText)
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        // The bitmap gets 4dp of extra width and 2dp of extra height around the measured text, so
        // anti-aliased edges are not cut off.
        val widthPx = (textWidth + 4f * density).roundToInt().coerceAtLeast(1)
        val heightPx = (textHeight + 2f * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The shader is set after measuring; a shader does not change text metrics, so the
        // measured size still holds. The gradient runs from y = 0 to the text height in canvas
        // space, matching the text box drawn below, so the top of the glyphs is opaque white and
        // the bottom fades to 51 alpha.
        textPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            textHeight,
            intArrayOf(
                Color.WHITE,
                Color.argb((255f * 0.20f).roundToInt(), 255, 255, 255),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        // With centre alignment, the x position is the middle of the bitmap, and a baseline of
        // -ascent puts the text top at y = 0.
        canvas.drawText(chassisText, widthPx / 2f, -metrics.ascent, textPaint)
        return bitmap
    }

    /**
     * Stretches the team's car image to fill the given box and then turns it about the box centre.
     * The image is not kept at its aspect ratio, and corners turned outside the box are lost.
     */
    fun renderRotatedCarBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        widthDp: Float,
        heightDp: Float,
        rotationDegrees: Float = -7f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A null id from the lookup falls back to one fixed car drawable, so the bitmap always has
        // a car unless decoding fails.
        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName)
            ?: R.drawable.team_widget_red_bull
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            // Scaling first fills the whole box. Rotating afterwards about the box centre (default
            // -7°, counter-clockwise on screen) keeps the car centred.
            val matrix = Matrix().apply {
                postScale(
                    widthPx / carBitmap.width.toFloat(),
                    heightPx / carBitmap.height.toFloat(),
                )
                // A negative angle turns counter-clockwise on the Android canvas, because its y
                // axis points down.
                postRotate(rotationDegrees, widthPx / 2f, heightPx / 2f)
            }
            canvas.drawBitmap(carBitmap, matrix, paint)
        }
        return bitmap
    }

    /**
     * Picks the team's two leading drivers and renders their codes as "AAA | BBB" in a tight,
     * centred text bitmap.
     */
    fun renderDriverCodesBitmap(
        context: Context,
        drivers: List<DriverStanding>,
        textSizeSp: Float = 14f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val bebasNeue = getBebasNeue(context)
        // The drivers are ordered by points descending, then wins descending, then position
        // ascending. For example, two drivers on 100 points each are ranked by wins, and if wins
        // also tie, the lower position number comes first.
        val ordered = drivers.sortedWith(
            compareByDescending<DriverStanding> { it.points }
                .thenByDescending { it.wins }
                .thenBy { it.position },
        )
        // Prefer the driver code; otherwise use the first three letters of the surname.
        val firstCode = ordered.getOrNull(0)?.driverCode?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            ?: ordered.getOrNull(0)?.driverName
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.lastOrNull()
                ?.take(3)
                ?.uppercase(Locale.US)
            ?: "VER"
        // The same rule applies to the second-ranked driver. With fewer than two drivers,
        // getOrNull returns null and the fixed fallback code is used. A name such as "A Bcdefg"
        // gives "BCD".
        val secondCode = ordered.getOrNull(1)?.driverCode?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            ?: ordered.getOrNull(1)?.driverName
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.lastOrNull()
                ?.take(3)
                ?.uppercase(Locale.US)
            ?: "HAD"
        // The result always has two codes, joined with a spaced vertical bar.
        val driverCodes = listOf(firstCode, secondCode).joinToString(" | ")
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = textSizeSp * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val textWidth = textPaint.measureText(driverCodes)
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        val widthPx = (textWidth + 4f * density).roundToInt().coerceAtLeast(1)
        val heightPx = (textHeight + 2f * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawText(driverCodes, widthPx / 2f, -metrics.ascent, textPaint)
        return bitmap
    }

    /**
     * Composes a whole small snapshot widget in one bitmap. The layers, in order, are: dark fill,
     * accent glow, gradient chassis code, striped pattern, tilted car, and the driver-code row on
     * top.
     */
    fun renderSnapshotSmallBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        drivers: List<DriverStanding>,
        widthDp: Float = 164f,
        heightDp: Float = 164f,
        chassisOverride: String? = null,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))
        
        val glowCenterX = widthPx * 0.5f
        // The glow sits at 76% of the height with a 95dp radius, under the car region.
        val glowCenterY = heightPx * 0.76f
        val glowRadiusPx = 95f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.65f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.22f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)
        
        val bebasNeue = getBebasNeue(context)
        val chassisText = chassisOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
            ?: teamChassisCode(teamId, teamName)
        val chassisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 38f * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val chassisMetrics = chassisPaint.fontMetrics
        val chassisHeight = chassisMetrics.descent - chassisMetrics.ascent
        val chassisTopY = 37f * density
        // The chassis text top is fixed at 37dp from the top; subtracting the ascent turns that
        // top edge into the baseline.
        val chassisBaseline = chassisTopY - chassisMetrics.ascent
        // The gradient's y range matches the text's own box, from chassisTopY down by the text
        // height. Without that offset, the fade would be computed from the bitmap top and the text
        // would appear almost uniformly faint.
        chassisPaint.shader = LinearGradient(
            0f,
            chassisTopY,
            0f,
            chassisTopY + chassisHeight,
            intArrayOf(
                Color.WHITE,
                Color.argb((255f * 0.20f).roundToInt(), 255, 255, 255),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawText(chassisText, glowCenterX, chassisBaseline, chassisPaint)

        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // The 241dp pattern is wider than the default 164dp bitmap, so stripedLeft is negative and
        // the pattern overflows both sides equally, staying centred.
        val stripedWidth = 241f * density
        val stripedHeight = 106f * density
        val stripedLeft = (widthPx - stripedWidth) / 2f
        val stripedTop = 56f * density
        // Decoding the same pattern drawable with the shared options. A null result skips only
        // this layer.
        val stripedBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.team_snapshot_pattern, options)
        if (stripedBitmap != null) {
            val stripedPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // The pattern is drawn at 102 alpha (0.40 × 255), so it stays behind the car
                // without hiding the glow.
                alpha = (255f * 0.40f).roundToInt()
                isDither = true
            }
            val targetRect = RectF(stripedLeft, stripedTop, stripedLeft + stripedWidth, stripedTop + stripedHeight)
            canvas.drawBitmap(stripedBitmap, null, targetRect, stripedPaint)
        }

        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName)
            ?: R.drawable.team_widget_red_bull
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val carWidth = 120f * density
            val carHeight = 85f * density
            val carLeft = (widthPx - carWidth) / 2f
            val carTop = 50f * density
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            // The order is scale to 120 × 85dp, move to the centred slot, then rotate -5° about
            // the slot's centre. Because the rotation pivot is the car's placed centre, the tilt
            // does not shift it off centre.
            val matrix = Matrix().apply {
                postScale(
                    carWidth / carBitmap.width.toFloat(),
                    carHeight / carBitmap.height.toFloat(),
                )
                postTranslate(carLeft, carTop)
                // Rotating about the car's own centre after translating keeps its position;
                // rotating about the origin instead would swing it across the bitmap.
                postRotate(-5f, carLeft + (carWidth / 2f), carTop + (carHeight / 2f))
            }
            canvas.drawBitmap(carBitmap, matrix, carPaint)
        }

        // The same ranking and code fallback as renderDriverCodesBitmap, repeated here so this
        // bitmap carries its own code row.
        val orderedDrivers = drivers.sortedWith(
            compareByDescending<DriverStanding> { it.points }
                .thenByDescending { it.wins }
                .thenBy { it.position },
        )
        // Prefer the driver code; otherwise use the first three letters of the surname.
        val firstCode = orderedDrivers.getOrNull(0)?.driverCode?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            ?: orderedDrivers.getOrNull(0)?.driverName
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.lastOrNull()
                ?.take(3)
                ?.uppercase(Locale.US)
            ?: "VER"
        val secondCode = orderedDrivers.getOrNull(1)?.driverCode?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            ?: orderedDrivers.getOrNull(1)?.driverName
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.lastOrNull()
                ?.take(3)
                ?.uppercase(Locale.US)
            ?: "HAD"
        val codeText = listOf(firstCode, secondCode).joinToString(" | ")
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 14f * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val codeMetrics = codePaint.fontMetrics
        // The code row's top is fixed 21dp from the bitmap top, above the chassis code that starts
        // at 37dp.
        val codeTopY = 21f * density
        val codeBaseline = codeTopY - codeMetrics.ascent
        canvas.drawText(codeText, glowCenterX, codeBaseline, codePaint)

        return bitmap
    }

    /**
     * Medium snapshot background: the same layer stack as the small snapshot without the
     * driver-code row, on a black fill with a wider glow, pattern and car.
     */
    fun renderSnapshotMediumBackgroundBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        widthDp: Float = 338f,
        heightDp: Float = 164f,
        chassisOverride: String? = null,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Pure black here, in contrast to the dark grey used by the small snapshot.
        canvas.drawColor(Color.BLACK)

        val glowCenterX = widthPx * 0.5f
        // The glow centre is 75% of the height, with a 160dp radius that covers most of the
        // default 338 × 164dp area.
        val glowCenterY = heightPx * 0.75f
        val glowRadiusPx = 160f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.65f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.22f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)

        val bebasNeue = getBebasNeue(context)
        val chassisText = chassisOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
            ?: teamChassisCode(teamId, teamName)
        val chassisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 38f * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val chassisMetrics = chassisPaint.fontMetrics
        val chassisHeight = chassisMetrics.descent - chassisMetrics.ascent
        val chassisTopY = 37f * density
        val chassisBaseline = chassisTopY - chassisMetrics.ascent
        chassisPaint.shader = LinearGradient(
            0f,
            chassisTopY,
            0f,
            chassisTopY + chassisHeight,
            intArrayOf(
                Color.WHITE,
                Color.argb((255f * 0.20f).roundToInt(), 255, 255, 255),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawText(chassisText, widthPx / 2f, chassisBaseline, chassisPaint)

        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // The pattern is 266 × 117dp, placed 47dp from the top, so its bottom lands at 164dp,
        // level with the default bitmap bottom.
        val stripedWidth = 266f * density
        val stripedHeight = 117f * density
        val stripedLeft = (widthPx - stripedWidth) / 2f
        val stripedTop = 47f * density
        val stripedBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.team_snapshot_pattern, options)
        if (stripedBitmap != null) {
            val stripedPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                alpha = (255f * 0.40f).roundToInt()
                isDither = true
            }
            val targetRect = RectF(stripedLeft, stripedTop, stripedLeft + stripedWidth, stripedTop + stripedHeight)
            canvas.drawBitmap(stripedBitmap, null, targetRect, stripedPaint)
        }

        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName)
            ?: R.drawable.team_widget_red_bull
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val carWidth = 134f * density
            val carHeight = 94f * density
            val carLeft = (widthPx - carWidth) / 2f
            val carTop = 42f * density
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            val matrix = Matrix().apply {
                postScale(
                    carWidth / carBitmap.width.toFloat(),
                    carHeight / carBitmap.height.toFloat(),
                )
                postTranslate(carLeft, carTop)
                postRotate(-5f, carLeft + (carWidth / 2f), carTop + (carHeight / 2f))
            }
            canvas.drawBitmap(carBitmap, matrix, carPaint)
        }

        return bitmap
    }

    /**
     * Large snapshot background: it draws the same layers at the same fixed dp offsets as the
     * medium one, so the content occupies the top band of the taller bitmap.
     */
    fun renderSnapshotLargeBackgroundBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        widthDp: Float = 338f,
        heightDp: Float = 338f,
        chassisOverride: String? = null,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.BLACK)

        val glowCenterX = widthPx * 0.5f
        // A fixed 148dp centre, rather than a height fraction, keeps the glow under the top band
        // where the chassis code, pattern and car are drawn. On the medium size, 0.75 × 164 gives
        // 123dp.
        val glowCenterY = 148f * density
        val glowRadiusPx = 160f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.65f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.22f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadiusPx, glowPaint)

        val bebasNeue = getBebasNeue(context)
        val chassisText = chassisOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("F1", ignoreCase = true) }
            ?: teamChassisCode(teamId, teamName)
        val chassisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 38f * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val chassisMetrics = chassisPaint.fontMetrics
        val chassisHeight = chassisMetrics.descent - chassisMetrics.ascent
        val chassisTopY = 37f * density
        val chassisBaseline = chassisTopY - chassisMetrics.ascent
        chassisPaint.shader = LinearGradient(
            0f,
            chassisTopY,
            0f,
            chassisTopY + chassisHeight,
            intArrayOf(
                Color.WHITE,
                Color.argb((255f * 0.20f).roundToInt(), 255, 255, 255),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawText(chassisText, widthPx / 2f, chassisBaseline, chassisPaint)

        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val stripedWidth = 266f * density
        val stripedHeight = 117f * density
        val stripedLeft = (widthPx - stripedWidth) / 2f
        val stripedTop = 47f * density
        val stripedBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.team_snapshot_pattern, options)
        if (stripedBitmap != null) {
            val stripedPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                alpha = (255f * 0.40f).roundToInt()
                isDither = true
            }
            val targetRect = RectF(stripedLeft, stripedTop, stripedLeft + stripedWidth, stripedTop + stripedHeight)
            canvas.drawBitmap(stripedBitmap, null, targetRect, stripedPaint)
        }

        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName)
            ?: R.drawable.team_widget_red_bull
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val carWidth = 134f * density
            val carHeight = 94f * density
            val carLeft = (widthPx - carWidth) / 2f
            val carTop = 42f * density
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            val matrix = Matrix().apply {
                postScale(
                    carWidth / carBitmap.width.toFloat(),
                    carHeight / carBitmap.height.toFloat(),
                )
                postTranslate(carLeft, carTop)
                postRotate(-5f, carLeft + (carWidth / 2f), carTop + (carHeight / 2f))
            }
            canvas.drawBitmap(carBitmap, matrix, carPaint)
        }

        return bitmap
    }

    /**
     * Graffiti small background, drawn in order: dark fill, soft accent glow, left splash, car,
     * right splash, then the team name near the top. Because the right splash comes after the car,
     * it overlaps it.
     */
    fun renderSmallBackgroundBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        widthDp: Float = 164f,
        heightDp: Float = 164f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))

        val centerX = widthPx * 0.5f
        // The glow sits just above the splash and car centre (55% versus 56% of the height), at
        // 115 peak alpha.
        val glowCenterY = heightPx * 0.55f
        val glowRadiusPx = 110f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                centerX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.45f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.16f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(centerX, glowCenterY, glowRadiusPx, glowPaint)

        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val splashCenterY = heightPx * 0.56f
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // SRC_IN keeps each splash pixel's alpha but replaces its colour with the accent, so
            // one neutral splash image serves every team colour.
            colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
            isDither = true
        }

        // Left graffiti splash (reduced for small)
        val leftSplashBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.team_graffiti_splash_left, options)
        if (leftSplashBitmap != null) {
            val splashSize = 125f * density
            // The left splash centre is 47.5dp left of and 17.5dp below the car centre, and its
            // box is 125dp square.
            val leftCenterX = centerX - 47.5f * density
            val leftCenterY = splashCenterY + 17.5f * density
            canvas.drawBitmap(
                leftSplashBitmap,
                null,
                RectF(leftCenterX - splashSize / 2f, leftCenterY - splashSize / 2f, leftCenterX + splashSize / 2f, leftCenterY + splashSize / 2f),
                splashPaint,
            )
        }

        // Car bitmap (reduced)
        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName)
            ?: R.drawable.team_widget_red_bull
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, options)
        if (carBitmap != null) {
            val carWidth = 134f * density
            val carHeight = 101f * density
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                isDither = true
            }
            // The car is stretched into a 134 × 101dp box centred on the splash centre, with no
            // rotation.
            val carDst = RectF(
                centerX - carWidth / 2f,
                splashCenterY - carHeight / 2f,
                centerX + carWidth / 2f,
                splashCenterY + carHeight / 2f,
            )
            canvas.drawBitmap(carBitmap, null, carDst, carPaint)
        }

        // Right graffiti splash (reduced)
        val rightSplashBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.team_graffiti_splash_right, options)
        if (rightSplashBitmap != null) {
            val splashSize = 105f * density
            val rightCenterX = centerX + 57.5f * density
            val rightCenterY = splashCenterY + 42.5f * density
            canvas.drawBitmap(
                rightSplashBitmap,
                null,
                RectF(rightCenterX - splashSize / 2f, rightCenterY - splashSize / 2f, rightCenterX + splashSize / 2f, rightCenterY + splashSize / 2f),
                splashPaint,
            )
        }

        // Draw team name text (reduced size for small widget)
        val teamNameText = F1EntityCatalog.teamWidgetDisplayName(teamId, teamName).uppercase(Locale.US)
        val bebasNeue = getBebasNeue(context)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 32f * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }

        // The name may use 90% of the bitmap width. A 164dp bitmap allows about 147.6dp before
        // shrinking.
        val maxColumnWidthPx = widthPx * 0.90f
        val textWidth = textPaint.measureText(teamNameText)
        if (textWidth > maxColumnWidthPx) {
            textPaint.textSize *= (maxColumnWidthPx / textWidth).coerceAtLeast(0.55f)
        }

        val fontMetrics = textPaint.fontMetrics
        // Subtracting half of (ascent + descent) centres the glyphs vertically on y = 26dp, not on
        // the baseline.
        val baseline = 26f * density - (fontMetrics.ascent + fontMetrics.descent) / 2f
        canvas.drawText(teamNameText, widthPx / 2f, baseline, textPaint)

        return bitmap
    }

    /**
     * An overload without team data: both id and name are passed as null, so the catalog decides
     * the name and the car lookup returns whatever it gives for nulls, falling back to the fixed
     * drawable.
     */
    fun renderSmallBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 164f,
        heightDp: Float = 164f,
    ): Bitmap = renderSmallBackgroundBitmap(context, null, null, accentColor, widthDp, heightDp)

    /**
     * Medium graffiti background: dark fill, glow to the right of centre, then the shared
     * watermark, splash and car layers around the same centre.
     */
    fun renderMediumBackgroundBitmap(
        context: Context,
        teamId: String? = null,
        teamName: String? = null,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))

        // The car column is centred at 74% of the width, leaving the left side clear for header
        // and metric bitmaps. At 349dp that is about 258dp from the left.
        val centerX = widthPx * 0.74f
        val glowCenterY = heightPx * 0.5f
        val glowRadiusPx = 135f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                centerX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.45f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.16f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(centerX, glowCenterY, glowRadiusPx, glowPaint)

        // The watermark text sits above the car at 30% of the height, while the car is centred on
        // the glow.
        drawGraffitiCarLayers(
            context = context,
            canvas = canvas,
            teamId = teamId,
            teamName = teamName,
            accentColor = accentColor,
            carCenterX = centerX,
            carCenterY = glowCenterY,
            watermarkCenterY = heightPx * 0.3f,
            density = density,
        )

        return bitmap
    }

    /**
     * The colour-only overload passes null team data to the full medium renderer.
     */
    fun renderMediumBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap = renderMediumBackgroundBitmap(context, null, null, accentColor, widthDp, heightDp)

    /**
     * Large graffiti background: the same car group as the medium one, placed in the top 164dp of
     * the taller bitmap.
     */
    fun renderLargeBackgroundBitmap(
        context: Context,
        teamId: String? = null,
        teamName: String? = null,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 365f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.rgb(18, 18, 18))

        val centerX = widthPx * 0.74f
        // 82dp is half of 164dp, so the glow lines up with the car centre passed below, as in a
        // medium widget's band.
        val glowCenterY = 82f * density
        val glowRadiusPx = 135f * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                centerX,
                glowCenterY,
                glowRadiusPx,
                intArrayOf(
                    Color.argb((0.45f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb((0.16f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(centerX, glowCenterY, glowRadiusPx, glowPaint)

        // The car and watermark positions are computed from a fixed 164dp band height, not from
        // heightDp, so they do not move when the large widget's height changes.
        drawGraffitiCarLayers(
            context = context,
            canvas = canvas,
            teamId = teamId,
            teamName = teamName,
            accentColor = accentColor,
            carCenterX = centerX,
            carCenterY = 164f * density * 0.5f,
            watermarkCenterY = 164f * density * 0.3f,
            density = density,
        )

        return bitmap
    }

    /**
     * The colour-only overload passes null team data to the full large renderer.
     */
    fun renderLargeBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 365f,
    ): Bitmap = renderLargeBackgroundBitmap(context, null, null, accentColor, widthDp, heightDp)

    /**
     * Draws the four graffiti layers on the caller's canvas around a given car centre: accent
     * watermark text, left splash, car, right splash. The draw order decides the overlap, so the
     * right splash always sits over the car.
     */
    private fun drawGraffitiCarLayers(
        context: Context,
        canvas: Canvas,
        teamId: String?,
        teamName: String?,
        accentColor: Int,
        carCenterX: Float,
        carCenterY: Float,
        watermarkCenterY: Float,
        density: Float,
    ) {
        val carOptions = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A blank display name is replaced by a fixed name, so the watermark is never empty.
        val teamNameText = F1EntityCatalog.teamWidgetDisplayName(teamId, teamName).uppercase(Locale.US).ifBlank { "RED BULL" }
        // The watermark size steps down with name length: over 12 characters gives 40sp, 9 to 12
        // gives 48sp, and 8 or fewer gives 58sp. For example, a 10-letter name uses 48sp.
        val watermarkTextSp = when {
            teamNameText.length > 12 -> 40f
            teamNameText.length > 8 -> 48f
            else -> 58f
        }
        val edoSz = getEdoSz(context)
        val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = edoSz
            textSize = watermarkTextSp * density
            // The watermark uses the accent colour at 56 alpha (0.22 × 255), so it reads as a
            // tinted mark behind the car.
            color = Color.argb((0.22f * 255f).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val wmMetrics = watermarkPaint.fontMetrics
        // This baseline centres the glyphs vertically on watermarkCenterY.
        val wmBaseline = watermarkCenterY - (wmMetrics.ascent + wmMetrics.descent) / 2f
        // save and restore confine the -5° tilt to the watermark. Without them, the splashes and
        // car would also be drawn rotated.
        canvas.save()
        canvas.rotate(-5f, carCenterX, watermarkCenterY)
        canvas.drawText(teamNameText, carCenterX, wmBaseline, watermarkPaint)
        canvas.restore()
        // As in the small background, SRC_IN recolours each splash to the accent while keeping its
        // shape and alpha.
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
            isDither = true
        }
        val leftSplash = BitmapFactory.decodeResource(context.resources, R.drawable.team_graffiti_splash_left, carOptions)
        if (leftSplash != null) {
            val splashSize = 140f * density
            val leftCenterX = carCenterX - 60f * density
            val leftCenterY = carCenterY + 15f * density
            val leftDst = RectF(leftCenterX - splashSize / 2f, leftCenterY - splashSize / 2f, leftCenterX + splashSize / 2f, leftCenterY + splashSize / 2f)
            canvas.drawBitmap(leftSplash, null, leftDst, splashPaint)
        }
        // A null car id falls back to the fixed car drawable. The car is stretched into a 160 ×
        // 121dp box centred on the given point.
        val carResId = DesignAssets.teamWidgetCarResourceId(context, teamId, teamName) ?: R.drawable.team_widget_red_bull
        val carBitmap = BitmapFactory.decodeResource(context.resources, carResId, carOptions)
        if (carBitmap != null) {
            val carWidth = 160f * density
            val carHeight = 121f * density
            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { isDither = true }
            val carDst = RectF(carCenterX - carWidth / 2f, carCenterY - carHeight / 2f, carCenterX + carWidth / 2f, carCenterY + carHeight / 2f)
            canvas.drawBitmap(carBitmap, null, carDst, carPaint)
        }
        // The right splash is 115dp square, centred 62.5dp right of and 47.5dp below the car
        // centre, and is drawn last so it overlaps the car's lower right.
        val rightSplash = BitmapFactory.decodeResource(context.resources, R.drawable.team_graffiti_splash_right, carOptions)
        if (rightSplash != null) {
            val splashSize = 115f * density
            val rightCenterX = carCenterX + 62.5f * density
            val rightCenterY = carCenterY + 47.5f * density
            val rightDst = RectF(rightCenterX - splashSize / 2f, rightCenterY - splashSize / 2f, rightCenterX + splashSize / 2f, rightCenterY + splashSize / 2f)
            canvas.drawBitmap(rightSplash, null, rightDst, splashPaint)
        }
    }

    /**
     * Builds a two-row header: the team name in large text, then the driver codes in white
     * followed by the chassis code in the accent colour on one small row. The bitmap is sized to
     * the wider row.
     */
    fun renderMediumHeaderBitmap(
        context: Context,
        teamId: String?,
        teamName: String?,
        driverCodes: String,
        chassisCode: String,
        accentColor: Int,
        maxWidthDp: Float = 175f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val bebasNeue = getBebasNeue(context)
        val teamNameText = F1EntityCatalog.teamWidgetDisplayName(teamId, teamName).uppercase(Locale.US)
        
        // 1. Measure Team Name
        val teamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 28f * density
            color = Color.WHITE
            textAlign = Paint.Align.LEFT
            isDither = true
        }
        val maxWidthPx = maxWidthDp * density
        var teamWidth = teamPaint.measureText(teamNameText)
        if (teamWidth > maxWidthPx) {
            // The name shrink has a floor of 0.55 of 28sp, so very long names can exceed
            // maxWidthDp, and the bitmap widens to fit them.
            teamPaint.textSize *= (maxWidthPx / teamWidth).coerceAtLeast(0.55f)
            teamWidth = teamPaint.measureText(teamNameText)
        }

        // 2. Measure Codes (DRIVERS)
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 10f * density
            color = Color.WHITE
            textAlign = Paint.Align.LEFT
            isDither = true
        }

        // The chassis paint has the same font and size as the code paint, so the code paint's
        // metrics below also hold for the chassis text.
        val chassisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 10f * density
            color = accentColor
            textAlign = Paint.Align.LEFT
            isDither = true
        }

        val driverStr = driverCodes.uppercase(Locale.US)
        val chassisStr = chassisCode.uppercase(Locale.US)

        val driverWidth = codePaint.measureText(driverStr)
        val chassisWidth = chassisPaint.measureText(chassisStr)
        val spacingPx = 5f * density
        
        // The code row's width is the driver text, a 5dp gap and the chassis text, laid end to
        // end.
        val codesTotalWidth = driverWidth + spacingPx + chassisWidth
        val widthPx = (max(teamWidth, codesTotalWidth) + 2f * density).roundToInt().coerceAtLeast(1)

        val teamMetrics = teamPaint.fontMetrics
        val teamHeight = teamMetrics.descent - teamMetrics.ascent
        val codeMetrics = codePaint.fontMetrics
        val codeHeight = codeMetrics.descent - codeMetrics.ascent

        val gap = 2f * density
        val totalHeight = teamHeight + gap + codeHeight
        val heightPx = totalHeight.roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawText(teamNameText, 0f, -teamMetrics.ascent, teamPaint)
        // The code row's top sits 2dp below the name row's descent; subtracting the ascent
        // converts that top into a baseline shared by both code strings.
        val codeY = teamHeight + gap - codeMetrics.ascent
        canvas.drawText(driverStr, 0f, codeY, codePaint)
        // The chassis text starts where the measured driver text ends plus the gap, so the two
        // strings never overlap.
        canvas.drawText(chassisStr, driverWidth + spacingPx, codeY, chassisPaint)

        return bitmap
    }

    /**
     * Renders a value over a label, for example "12" above "PTS", as one bitmap whose anchor
     * follows the chosen alignment.
     */
    fun renderMetricPairBitmap(
        context: Context,
        value: String,
        label: String,
        valueSizeSp: Float,
        labelSizeSp: Float,
        valueColor: Int = Color.WHITE,
        labelColor: Int = Color.WHITE,
        align: Paint.Align = Paint.Align.LEFT,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val bebasNeue = getBebasNeue(context)
        // Each known label, in either its listed non-Latin form or its English form, maps to a
        // fixed English label; any other label is just uppercased.
        val localizedLabel = when {
            label.equals("排名", ignoreCase = true) || label.equals("POS", ignoreCase = true) -> "POS"
            label.equals("积分", ignoreCase = true) || label.equals("PTS", ignoreCase = true) -> "PTS"
            label.equals("胜场", ignoreCase = true) || label.equals("WINS", ignoreCase = true) -> "WINS"
            label.equals("领奖台", ignoreCase = true) || label.equals("PODIUMS", ignoreCase = true) -> "PODIUMS"
            label.equals("杆位", ignoreCase = true) || label.equals("POLES", ignoreCase = true) -> "POLES"
            else -> label.uppercase(Locale.US)
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = valueSizeSp * density
            color = valueColor
            textAlign = align
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSizeSp * density
            color = labelColor
            textAlign = align
            isDither = true
        }
        val valueWidth = valuePaint.measureText(value)
        val labelWidth = labelPaint.measureText(localizedLabel)
        val widthPx = (max(valueWidth, labelWidth) + 2f * density).roundToInt().coerceAtLeast(1)
        val valueMetrics = valuePaint.fontMetrics
        val labelMetrics = labelPaint.fontMetrics
        val valueHeight = valueMetrics.descent - valueMetrics.ascent
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        val gap = 0.5f * density
        val totalHeight = valueHeight + gap + labelHeight
        val heightPx = totalHeight.roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Paint alignment treats x as the left edge, centre or right edge of the text, so the
        // anchor must be 0, the middle or the full width to keep both rows inside the bitmap.
        val anchorX = when (align) {
            Paint.Align.LEFT -> 0f
            Paint.Align.CENTER -> widthPx / 2f
            Paint.Align.RIGHT -> widthPx.toFloat()
        }
        val valueY = -valueMetrics.ascent
        canvas.drawText(value, anchorX, valueY, valuePaint)
        // The label's top lands 0.5dp below the value's descent; subtracting the label ascent
        // turns that top into its baseline.
        val labelY = valueY + (valueMetrics.descent + gap - labelMetrics.ascent)
        canvas.drawText(localizedLabel, anchorX, labelY, labelPaint)
        return bitmap
    }

    /**
     * Renders up to two columns of constructor standings. Each row holds a zero-padded position, a
     * team logo, an ellipsized name and a points value stacked over a "PTS" label.
     */
    @Deprecated("Superseded by native view hierarchy in widget_team_standings_large_row.xml")
    fun renderLargeStandingsBitmap(
        context: Context,
        standings: List<ConstructorStanding>,
        widthDp: Float = 360f,
        heightDp: Float = 196f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // An empty list returns a blank transparent bitmap of full size.
        if (standings.isEmpty()) return bitmap

        // Up to 10 teams always split at 5, so 10 teams give two columns of 5 and 3 teams give one
        // column of 3 and an empty right column. Above 10, the split is half rounded up: 11 teams
        // give 6 on the left and 5 on the right.
        val splitIndex = if (standings.size <= 10) 5 else Math.ceil(standings.size / 2.0).toInt()
        val leftColumn = standings.take(splitIndex)
        val rightColumn = standings.drop(splitIndex).take(splitIndex)

        val marginPx = 16f * density
        val columnSpacingPx = 16f * density
        val contentWidth = widthPx - marginPx * 2 - columnSpacingPx
        // At the default 360dp width, each column is (360 − 32 − 16) / 2 = 156dp; the floor of
        // 120dp applies only to narrow bitmaps.
        val columnWidth = (contentWidth / 2f).coerceAtLeast(120f * density)
        val leftColumnX = marginPx
        val rightColumnX = marginPx + columnWidth + columnSpacingPx
        val topPadding = 10f * density
        val bottomPadding = 14f * density
        val availableHeight = heightPx - topPadding - bottomPadding
        val maxRows = maxOf(leftColumn.size, rightColumn.size).coerceAtLeast(1)
        // Rows get an equal share of the usable height, but never less than 20dp each. With the
        // defaults and 5 rows that is 172 / 5 = 34.4dp. With 11 rows the floor gives 20dp each,
        // 220dp in total, which runs past the 196dp bitmap bottom.
        val rowHeight = availableHeight.coerceAtLeast(20f * maxRows * density) / maxRows

        val bebasNeue = getBebasNeue(context)
        val textSizePx = 10.5f * density
        val posPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = textSizePx
            color = Color.argb((255f * 0.30f).roundToInt(), 255, 255, 255)
            textAlign = Paint.Align.LEFT
            isDither = true
        }
        val teamPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = textSizePx
            color = Color.WHITE
            textAlign = Paint.Align.LEFT
            isDither = true
        }
        val pointsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = textSizePx
            color = Color.WHITE
            textAlign = Paint.Align.RIGHT
            isDither = true
        }
        val ptsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 7.5f * density
            color = Color.WHITE
            textAlign = Paint.Align.RIGHT
            isDither = true
        }
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            isDither = true
        }
        val logoOptions = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val logoSizePx = 15f * density

        // A local helper that captures the canvas, paints and sizes above and draws one column's
        // rows from top to bottom at the given left edge.
        fun drawStandingsColumn(column: List<ConstructorStanding>, startX: Float) {
            column.forEachIndexed { index, standing ->
                val rowTop = topPadding + index * rowHeight
                val middleY = rowTop + rowHeight / 2f

                // Positions are zero-padded to two digits, so position 3 is shown as "03".
                val posText = String.format(Locale.US, "%02d", standing.position)
                canvas.drawText(posText, startX, middleY - (posPaint.fontMetrics.ascent + posPaint.fontMetrics.descent) / 2f, posPaint)

                val logoLeft = startX + 18f * density
                val logoTop = middleY - logoSizePx / 2f
                val logoResId = DesignAssets.teamIconResourceId(context, standing.teamId, standing.teamName)
                if (logoResId != null) {
                    val logoBitmap = BitmapFactory.decodeResource(context.resources, logoResId, logoOptions)
                    if (logoBitmap != null) {
                        canvas.drawBitmap(logoBitmap, null, RectF(logoLeft, logoTop, logoLeft + logoSizePx, logoTop + logoSizePx), logoPaint)
                    }
                }

                val rightX = startX + columnWidth
                // Whole-number points drop the decimal (25.0 becomes "25"); other values keep one
                // decimal place (12.5 stays "12.5").
                val ptsValue = if (standing.points % 1.0 == 0.0) standing.points.toInt().toString() else String.format(Locale.US, "%.1f", standing.points)

                val valueMetrics = pointsPaint.fontMetrics
                val labelMetrics = ptsPaint.fontMetrics
                val valueHeight = valueMetrics.descent - valueMetrics.ascent
                // The value and its label form one block whose total height is centred on the
                // row's middle; its top edge is computed here, so the value sits above and "PTS"
                // directly below.
                val ptsBlockTop = middleY - (labelMetrics.descent - labelMetrics.ascent + valueHeight) / 2f

                // Draw points value above label
                canvas.drawText(ptsValue, rightX, ptsBlockTop - valueMetrics.ascent, pointsPaint)
                
                // Draw label below value
                canvas.drawText(
                    "PTS", 
                    rightX, 
                    ptsBlockTop + valueHeight - labelMetrics.ascent, 
                    ptsPaint
                )

                // The points block's width is the wider of the value and "PTS", since both are
                // right-aligned to the same edge.
                val maxWidth = max(pointsPaint.measureText(ptsValue), ptsPaint.measureText("PTS"))

                val nameLeft = logoLeft + logoSizePx + 5f * density
                // The name gets the space between the logo and the points block minus 4dp, with a
                // floor of 20dp, so a very wide points value can still overlap a short name slot.
                val nameWidth = (rightX - maxWidth - 4f * density - nameLeft).coerceAtLeast(20f * density)
                val nameText = F1EntityCatalog.teamWidgetDisplayName(standing.teamId, standing.teamName).uppercase(Locale.US)
                // TextUtils.ellipsize cuts the name to the available width with a trailing
                // ellipsis, and the baseline centres the glyphs on the row's middle.
                canvas.drawText(TextUtils.ellipsize(nameText, teamPaint, nameWidth, TextUtils.TruncateAt.END).toString(), nameLeft, middleY - (teamPaint.fontMetrics.ascent + teamPaint.fontMetrics.descent) / 2f, teamPaint)
            }
        }

        // The left column is drawn first; the right one starts one column width plus the spacing
        // further right.
        drawStandingsColumn(leftColumn, leftColumnX)
        drawStandingsColumn(rightColumn, rightColumnX)

        return bitmap
    }
}
