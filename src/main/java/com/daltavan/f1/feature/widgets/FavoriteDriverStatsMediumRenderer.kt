/*
 * Renders home-screen widget images as bitmaps by drawing straight onto a Canvas: a small
 * race-track card, a small race-countdown card and a medium favorite-driver stats card. Each
 * public entry point creates an ARGB_8888 bitmap at the requested pixel size and derives one
 * uniform scale from a fixed design size (164×164 for the small cards, 349×164 for the medium
 * one). It passes that scale to private Canvas extension helpers, which place everything in design
 * units multiplied by scale. Helpers decode drawable resources on each call and skip a drawing
 * step when decoding yields null. Countdown helpers turn the gap between now and a target Instant
 * into zero-padded text, clamped at zero.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import java.time.Duration
import java.time.Instant

/**
 * Draws the background, the flag/title/date header and the track outline fitted into the design
 * box 18..114 × 72..136.
 */
fun raceTrackSmallBitmap(
  context: Context,
  content: RaceWidgetContent,
  width: Int = 492,
  height: Int = 492,
): Bitmap {
  val canvasWidth = width.toFloat()
  val canvasHeight = height.toFloat()
  // Taking the smaller axis keeps the layout's aspect ratio; e.g. 492×492 gives 492/164 = 3.0, so
  // design x 18 lands at pixel 54.
  val scale = minOf(
    canvasWidth / SMALL_WIDGET_SOURCE_SIZE,
    canvasHeight / SMALL_WIDGET_SOURCE_SIZE,
  )
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  // The background is stretched to the whole canvas without keeping its aspect ratio;
  // drawBitmapFill draws nothing if decoding returns null.
  canvas.drawBitmapFill(
    bitmap = android.graphics.BitmapFactory.decodeResource(context.resources, R.drawable.widget_small),
    rect = RectF(0f, 0f, canvasWidth, canvasHeight),
    paint = Paint(Paint.ANTI_ALIAS_FLAG),
  )

  canvas.drawRaceHeader(
    context = context,
    flagImageRes = content.flagImageRes,
    title = content.circuitName,
    subtitle = content.dateText,
    scale = scale,
  )

  // If the track image cannot be decoded, the card is returned with only the background and
  // header.
  val trackBitmap = android.graphics.BitmapFactory.decodeResource(context.resources, content.trackImageRes)
    ?: return bitmap
  canvas.drawBitmapFitCenter(
    bitmap = trackBitmap,
    rect = RectF(18f * scale, 72f * scale, 114f * scale, 136f * scale),
    paint = Paint(Paint.ANTI_ALIAS_FLAG),
  )
  return bitmap
}

/**
 * Has two modes: while a live session is running it shows the session name, a live tag and an
 * H:MM:SS countdown to the session end; otherwise it shows days, hours and minutes until
 * raceStart.
 */
fun raceCountdownSmallBitmap(
  context: Context,
  content: RaceWidgetContent,
  now: Instant = Instant.now(),
  width: Int = 492,
  height: Int = 492,
): Bitmap {
  val canvasWidth = width.toFloat()
  val canvasHeight = height.toFloat()
  val scale = minOf(
    canvasWidth / SMALL_WIDGET_SOURCE_SIZE,
    canvasHeight / SMALL_WIDGET_SOURCE_SIZE,
  )
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val clipPath = Path().apply {
    addRoundRect(
      RectF(0f, 0f, canvasWidth, canvasHeight),
      28f * scale,
      28f * scale,
      Path.Direction.CW,
    )
  }
  // Clipping happens before any drawing, so every later layer, the header included, follows the
  // 28-unit rounded corners.
  canvas.clipPath(clipPath)
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  paint.color = content.themeColor.toWidgetColorInt()
  canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
  paint.color = Color.BLACK
  // Black header band 60 units tall; the dot loop below textures only this band.
  canvas.drawRect(0f, 0f, canvasWidth, 60f * scale, paint)
  val dotTexture = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(61, 255, 255, 255)
  }
  // Dots start at 8 units and step 12, so rows fall at 8, 20, 32, 44 and 56 design units (the next
  // row, 68, fails the < 60 test).
  val dotStep = 12f * scale
  var textureY = 8f * scale
  while (textureY < 60f * scale) {
    var textureX = 8f * scale
    while (textureX < canvasWidth) {
      canvas.drawCircle(textureX, textureY, 1.1f * scale, dotTexture)
      textureX += dotStep
    }
    textureY += dotStep
  }
  // Non-null only when the content is live and the session end is strictly after now; an ended
  // session falls through to the race countdown.
  val activeEnd = content.activeSessionEnd?.takeIf { content.isLive && it.isAfter(now) }
  if (activeEnd != null) {
    val gamingBitmap = android.graphics.BitmapFactory.decodeResource(
      context.resources,
      R.drawable.widget_small_gaming,
    )
    // The same art is drawn twice, offset by 48 units and at alphas 184 and 224, before the header
    // so the header text sits on top.
    gamingBitmap?.let {
      canvas.drawBitmapFitCenter(
        bitmap = it,
        rect = RectF(45f * scale, -5f * scale, 163f * scale, 113f * scale),
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 184 },
      )
      canvas.drawBitmapFitCenter(
        bitmap = it,
        rect = RectF(93f * scale, -5f * scale, 211f * scale, 113f * scale),
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 224 },
      )
    }
  }

  canvas.drawRaceHeader(
    context = context,
    flagImageRes = content.flagImageRes,
    title = content.circuitName,
    subtitle = content.dateText,
    scale = scale,
  )
  if (activeEnd != null) {
    // Prefers the explicit session name, otherwise a label chosen from the session type, where a
    // null type maps to the race label.
    val label = content.activeSessionName ?: context.getString(content.activeSessionType.sessionLabelResForRenderer())
    val liveLabel = context.getString(R.string.race_detail_live)
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = 10f * scale
      typeface = ResourcesCompat.getFont(context, R.font.misans_bold)
    }
    // Ascent is negative, so subtracting it turns the top-edge y of 86 units into a baseline that
    // puts the text's top at 86.
    val labelY = 86f * scale - labelPaint.fontMetrics.ascent
    val startX = 18f * scale
    canvas.drawText(label, startX, labelY, labelPaint)
    val labelWidth = labelPaint.measureText(label)
    // The live tag follows the session label with a 4-unit gap, using the measured label width.
    canvas.drawText(liveLabel, startX + labelWidth + 4f * scale, labelY, labelPaint)
    val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = 24f * scale
      typeface = ResourcesCompat.getFont(context, R.font.celebes_black)
    }
    canvas.drawText(
      liveCountdownTextForRenderer(content.activeSessionEnd, now),
      startX,
      104f * scale - timePaint.fontMetrics.ascent,
      timePaint,
    )
    return bitmap
  }
  // e.g. 1 day 2 h 3 min 59 s gives "01", "02", "03"; leftover seconds are dropped.
  val countdown = countdownComponentsForRenderer(target = content.raceStart, now = now)
  listOf(
    countdown.days to context.getString(R.string.widgets_day_unit),
    countdown.hours to context.getString(R.string.widgets_hour_unit),
    countdown.minutes to context.getString(R.string.widgets_minute_unit),
    ).forEachIndexed { index, (value, label) ->
    val centers = listOf(45f, 82f, 119f)
    canvas.drawCountdownMetric(
      context = context,
      value = value,
      label = label,
      centerX = centers[index] * scale,
      bottomY = 142f * scale,
      scale = scale,
    )
  }
  return bitmap
}

/**
 * Paints layers in a fixed order, each over the previous one: dark base, team-color glow, diagonal
 * darkening, driver image on the right, position and points, stat capsules, then team logo and
 * driver name.
 */
fun favoriteDriverStatsMediumBitmap(
  context: Context,
  standing: DriverStanding,
  width: Int = 1047,
  height: Int = 492,
): Bitmap {
  Log.d(WIDGET_RENDERER_LOG_TAG, "favoriteDriverStatsMediumBitmap start driver=${standing.driverId} target=${width}x${height}")
  val canvasWidth = width.toFloat()
  val canvasHeight = height.toFloat()
  val widthScale = canvasWidth / DRIVER_STATS_SOURCE_WIDTH
  val heightScale = canvasHeight / DRIVER_STATS_SOURCE_HEIGHT
  // With the defaults 1047×492, both ratios are 1047/349 = 492/164 = 3.0.
  val scale = minOf(widthScale, heightScale)
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val clipPath = Path().apply {
    addRoundRect(
      RectF(0f, 0f, canvasWidth, canvasHeight),
      28f * scale,
      28f * scale,
      Path.Direction.CW,
    )
  }
  canvas.clipPath(clipPath)

  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  paint.color = Color.rgb(18, 18, 18)
  canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
  val teamColor = standing.teamColorHex.colorHexToWidgetLong()
  // The glow is centered at (309, 130) with radius 99 and fades from alpha 92 to 0; the oval below
  // spans 198 units wide (twice the radius) but only 96 tall, so it is cut flat at top and bottom.
  paint.shader = RadialGradient(
    309f * scale,
    130f * scale,
    99f * scale,
    intArrayOf(teamColor.withAlphaForRenderer(92), teamColor.withAlphaForRenderer(0)),
    floatArrayOf(0f, 1f),
    Shader.TileMode.CLAMP,
  )
  canvas.drawOval(
    RectF(210f * scale, 82f * scale, 408f * scale, 178f * scale),
    paint,
  )
  paint.shader = null

  // Diagonal overlay from top-left to bottom-right, black rising from alpha 41 to 148, darkening
  // the lower-right corner most.
  paint.shader = LinearGradient(
    0f,
    0f,
    canvasWidth,
    canvasHeight,
    intArrayOf(
      Color.argb(41, 0, 0, 0),
      Color.argb(148, 0, 0, 0),
    ),
    floatArrayOf(0f, 1f),
    Shader.TileMode.CLAMP,
  )
  canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
  paint.shader = null

  canvas.drawDriverImage(context, standing, scale)
  canvas.drawMetrics(context, standing, scale)
  canvas.drawStatCapsules(context, standing, scale)
  canvas.drawIdentity(context, standing, scale)
  return bitmap
}

/**
 * Draws a 24-unit flag at (18, 18) when one is given, then a title with its top at 18 units and a
 * subtitle with its top at 34 units.
 */
private fun Canvas.drawRaceHeader(
  context: Context,
  flagImageRes: Int?,
  title: String,
  subtitle: String,
  scale: Float,
) {
  val inset = 18f * scale
  val flagSize = 24f * scale
  if (flagImageRes != null) {
    BitmapFactory.decodeResource(context.resources, flagImageRes)?.let {
      drawBitmapFitCenter(
        bitmap = it,
        rect = RectF(inset, inset, inset + flagSize, inset + flagSize),
        paint = Paint(Paint.ANTI_ALIAS_FLAG),
      )
    }
  }
  // Text starts after the flag when one is shown.
  val textX = if (flagImageRes != null) 50f * scale else inset
  val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 13f * scale
    typeface = ResourcesCompat.getFont(context, R.font.misans_semibold)
  }
  val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(230, 255, 255, 255)
    textSize = 10f * scale
    typeface = ResourcesCompat.getFont(context, R.font.misans_regular)
  }
  // Both lines end at 146 design units: 96 units are available after the flag, 128 without it.
  val maxTextWidth = 146f * scale - textX
  drawText(
    ellipsizeToWidth(title, maxTextWidth, titlePaint),
    textX,
    inset - titlePaint.fontMetrics.ascent,
    titlePaint,
  )
  drawText(
    ellipsizeToWidth(subtitle, maxTextWidth, subtitlePaint),
    textX,
    34f * scale - subtitlePaint.fontMetrics.ascent,
    subtitlePaint,
  )
}

/**
 * Draws a centered value-over-label pair whose label descent ends exactly at bottomY.
 */
private fun Canvas.drawCountdownMetric(
  context: Context,
  value: String,
  label: String,
  centerX: Float,
  bottomY: Float,
  scale: Float,
) {
  val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 24f * scale
    typeface = ResourcesCompat.getFont(context, R.font.celebes_black)
  }
  val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 14f * scale
    typeface = ResourcesCompat.getFont(context, R.font.misans_medium)
  }
  // The label sits on the bottom edge; the value is stacked above it with a small gap.
  val labelY = bottomY - labelPaint.fontMetrics.descent
  // Label top is labelY + ascent; subtracting a 4-unit gap and the value's descent gives the
  // value's baseline just above the label.
  val valueY = labelPaint.fontMetrics.ascent + labelY - 4f * scale - valuePaint.fontMetrics.descent
  drawText(value, centerX - valuePaint.measureText(value) / 2f, valueY, valuePaint)
  drawText(label, centerX - labelPaint.measureText(label) / 2f, labelY, labelPaint)
}

/**
 * Looks up the driver artwork by id and name and returns with nothing drawn when no resource or
 * bitmap is found. The box is the rightmost 206 units, 257 units tall, so it runs past the
 * 164-unit height and is cut off by the canvas.
 */
private fun Canvas.drawDriverImage(
  context: Context,
  standing: DriverStanding,
  scale: Float,
) {
  val resId = DesignAssets.driverDetailResourceId(
    context = context,
    driverId = standing.driverId,
    driverName = standing.driverName,
  ) ?: return
  val bitmap = android.graphics.BitmapFactory.decodeResource(context.resources, resId) ?: return
  Log.d(WIDGET_RENDERER_LOG_TAG, "favoriteDriverStatsMediumBitmap driverImage driver=${standing.driverId} res=$resId source=${bitmap.width}x${bitmap.height}")
  // The right edge comes from the design width times scale, not the canvas width, so on canvases
  // wider than 349:164 the image stops short of the right edge.
  val rect = RectF(
    DRIVER_STATS_SOURCE_WIDTH * scale - 206f * scale,
    0f,
    DRIVER_STATS_SOURCE_WIDTH * scale,
    257f * scale,
  )
  // The offscreen layer makes the DST_IN mask below affect only the driver image, not the
  // background already painted.
  val saveCount = saveLayer(rect, null)
  val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 230 }
  drawBitmapFitEnd(
    bitmap = bitmap,
    rect = rect,
    paint = imagePaint,
  )
  // Masks the image so it fades in from the left edge.
  val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // Transparent for the first 14% of the box, ramping through alpha 72 and 184 to fully opaque
    // from 58% onward.
    shader = LinearGradient(
      rect.left,
      0f,
      rect.right,
      0f,
      intArrayOf(
        Color.TRANSPARENT,
        Color.TRANSPARENT,
        Color.argb(72, 255, 255, 255),
        Color.argb(184, 255, 255, 255),
        Color.WHITE,
        Color.WHITE,
      ),
      floatArrayOf(0f, 0.14f, 0.28f, 0.44f, 0.58f, 1f),
      Shader.TileMode.CLAMP,
    )
    // DST_IN keeps the image pixels scaled by this gradient's alpha, so the gradient's color plays
    // no part.
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
  }
  drawRect(rect, fadePaint)
  fadePaint.xfermode = null
  // Merges the masked layer back onto the canvas; the earlier layers stay as they were.
  restoreToCount(saveCount)
}

private fun Canvas.drawMetrics(
  context: Context,
  standing: DriverStanding,
  scale: Float,
) {
  drawPrimaryMetric(
    context = context,
    value = standing.position.toString().padStart(2, '0'),
    x = 24f * scale,
    y = 30f * scale,
    scale = scale,
  )
  drawPrimaryMetric(
    context = context,
    value = standing.points.standingsPointsText(),
    x = 88f * scale,
    y = 30f * scale,
    scale = scale,
  )
}

private fun Canvas.drawPrimaryMetric(
  context: Context,
  value: String,
  x: Float,
  y: Float,
  scale: Float,
) {
  val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 21f * scale
    typeface = ResourcesCompat.getFont(context, R.font.celebes_black)
  }
  // y is the top of the text; subtracting the negative ascent gives the baseline.
  drawText(value, x, y - paint.fontMetrics.ascent, paint)
}

/**
 * Lays out three capsules from left to right, moving x by each returned width plus an 8-unit gap.
 */
private fun Canvas.drawStatCapsules(
  context: Context,
  standing: DriverStanding,
  scale: Float,
) {
  var x = 24f * scale
  val y = 72f * scale
  x += drawStatCapsule(context, R.drawable.driver_wins, standing.wins.toString(), x, y, scale)
  x += 8f * scale
  x += drawStatCapsule(context, R.drawable.driver_stat_podiums, standing.podiums.toString(), x, y, scale)
  x += 8f * scale
  drawStatCapsule(context, R.drawable.driver_stat_poles, standing.polePositions.toString(), x, y, scale)
}

/**
 * Returns its own width so the caller can place the next capsule. Width is 14 units of padding +
 * 14 icon + 4 gap + text width; height is 20 units, and a corner radius of half the height gives
 * round ends.
 */
private fun Canvas.drawStatCapsule(
  context: Context,
  iconRes: Int,
  value: String,
  x: Float,
  y: Float,
  scale: Float,
): Float {
  val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 12f * scale
    typeface = ResourcesCompat.getFont(context, R.font.misans_semibold)
  }
  val iconSize = 14f * scale
  val paddingX = 7f * scale
  val paddingY = 3f * scale
  val width = paddingX * 2f + iconSize + 4f * scale + textPaint.measureText(value)
  val height = paddingY * 2f + iconSize
  val capsulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(26, 255, 255, 255)
  }
  drawRoundRect(
    RectF(x, y, x + width, y + height),
    height / 2f,
    height / 2f,
    capsulePaint,
  )
  android.graphics.BitmapFactory.decodeResource(context.resources, iconRes)?.let {
    drawBitmapFitCenter(
      bitmap = it,
      rect = RectF(x + paddingX, y + paddingY, x + paddingX + iconSize, y + paddingY + iconSize),
      paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 132 },
    )
  }
  drawText(
    value,
    x + paddingX + iconSize + 4f * scale,
    y + height / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f,
    textPaint,
  )
  return width
}

/**
 * Draws a 24-unit team logo centered on y 134 at x 24 and the driver name 8 units to its right,
 * cut to 150 units. When no logo is found the name keeps its position.
 */
private fun Canvas.drawIdentity(
  context: Context,
  standing: DriverStanding,
  scale: Float,
) {
  val rowCenterY = 134f * scale
  val logoSize = 24f * scale
  DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName)?.let { resId ->
    android.graphics.BitmapFactory.decodeResource(context.resources, resId)?.let {
      drawBitmapFitCenter(
        bitmap = it,
        rect = RectF(24f * scale, rowCenterY - logoSize / 2f, 24f * scale + logoSize, rowCenterY + logoSize / 2f),
        paint = Paint(Paint.ANTI_ALIAS_FLAG),
      )
    }
  }
  val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 14f * scale
    typeface = ResourcesCompat.getFont(context, R.font.misans_bold)
  }
  drawText(
    ellipsizeToWidth(standing.driverName, 150f * scale, textPaint),
    24f * scale + logoSize + 8f * scale,
    rowCenterY - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f,
    textPaint,
  )
}

/**
 * Scales the bitmap to fit inside rect and keeps its aspect ratio, aligned to the right and top
 * edges; e.g. 100×200 into 206×257 scales by min(2.06, 1.285) = 1.285 to 128.5×257, placed at
 * right − 128.5.
 */
private fun Canvas.drawBitmapFitEnd(
  bitmap: Bitmap,
  rect: RectF,
  paint: Paint,
) {
  val scale = minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
  val width = bitmap.width * scale
  val height = bitmap.height * scale
  val end = rect.right
  drawBitmap(
    bitmap,
    null,
    RectF(end - width, rect.top, end, rect.top + height),
    paint,
  )
}

/**
 * Stretches to rect without keeping the aspect ratio, and does nothing for a null bitmap.
 */
private fun Canvas.drawBitmapFill(
  bitmap: Bitmap?,
  rect: RectF,
  paint: Paint,
) {
  if (bitmap == null) return
  drawBitmap(bitmap, null, rect, paint)
}

/**
 * Fits inside rect, keeping the aspect ratio and centering; e.g. 200×100 into 100×100 scales by
 * 0.5 to 100×50 with a 25-unit top offset.
 */
private fun Canvas.drawBitmapFitCenter(
  bitmap: Bitmap,
  rect: RectF,
  paint: Paint,
) {
  val scale = minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
  val width = bitmap.width * scale
  val height = bitmap.height * scale
  val left = rect.left + (rect.width() - width) / 2f
  val top = rect.top + (rect.height() - height) / 2f
  drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), paint)
}

/**
 * Keeps the RGB bits and replaces the top byte with the alpha clamped to 0..255; e.g. 92 becomes
 * 0x5C in the alpha byte.
 */
private fun Long.withAlphaForRenderer(alpha: Int): Int {
  val normalizedAlpha = alpha.coerceIn(0, 255)
  return (this.toWidgetColorInt() and 0x00FF_FFFF) or (normalizedAlpha shl 24)
}

/**
 * Splits the remaining whole seconds into days, hours and minutes, with a past target clamped to
 * "00"; padding sets only a minimum width, so 100 days shows "100".
 */
private fun countdownComponentsForRenderer(target: Instant, now: Instant): RendererCountdownComponents {
  val totalSeconds = Duration.between(now, target).seconds.coerceAtLeast(0)
  val days = totalSeconds / 86_400
  val hours = (totalSeconds % 86_400) / 3_600
  val minutes = (totalSeconds % 3_600) / 60
  return RendererCountdownComponents(
    days = days.toString().padStart(2, '0'),
    hours = hours.toString().padStart(2, '0'),
    minutes = minutes.toString().padStart(2, '0'),
  )
}

/**
 * Hours are neither padded nor folded into days: 90061 s gives "25:01:01", and a null target gives
 * "0:00:00".
 */
private fun liveCountdownTextForRenderer(target: Instant?, now: Instant): String {
  val totalSeconds = target?.let { Duration.between(now, it).seconds.coerceAtLeast(0) } ?: 0
  val hours = totalSeconds / 3_600
  val minutes = (totalSeconds % 3_600) / 60
  val seconds = totalSeconds % 60
  return "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
}

private fun SessionType?.sessionLabelResForRenderer(): Int = when (this) {
  SessionType.Practice1 -> R.string.session_practice1
  SessionType.Practice2 -> R.string.session_practice2
  SessionType.Practice3 -> R.string.session_practice3
  SessionType.Qualifying -> R.string.session_qualifying
  SessionType.Sprint -> R.string.session_sprint
  SessionType.SprintShootout -> R.string.session_sprint_shootout
  SessionType.Race, null -> R.string.session_race
}

/**
 * Drops characters from the end until the text plus "..." fits, trimming trailing spaces first; if
 * even an empty prefix is too wide, the result is "..." alone, which may still exceed maxWidth.
 */
private fun ellipsizeToWidth(value: String, maxWidth: Float, paint: Paint): String {
  if (paint.measureText(value) <= maxWidth) return value
  var end = value.length
  while (end > 0 && paint.measureText(value.substring(0, end) + "...") > maxWidth) {
    end -= 1
  }
  return value.substring(0, end).trimEnd() + "..."
}

/**
 * Design-unit canvas sizes that every layout coordinate above is measured against.
 */
private const val DRIVER_STATS_SOURCE_WIDTH = 349f
private const val DRIVER_STATS_SOURCE_HEIGHT = 164f
private const val SMALL_WIDGET_SOURCE_SIZE = 164f
private const val WIDGET_RENDERER_LOG_TAG = "GridOneWidget"

