/*
 * Shows a bitmap behind a fixed, centred crop frame whose aspect ratio comes from the chosen
 * CustomWidgetSize, lets the user pinch and drag the image, and on Done cuts the framed region out
 * of the original bitmap. Frame and base image sizes are recomputed in pixels from the layout
 * constraints on each composition. userScale and userOffset are the only gesture state, shared by
 * the gesture handler, the image's graphics layer and the Done handler. doCrop reverses the
 * on-screen layout: it rebuilds the image's screen rectangle from the screen centre, offset and
 * rendered size, then maps the frame into bitmap pixels and scales that region to the export size.
 */
package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import kotlin.math.max
import kotlin.math.roundToInt

private val StrokeThin = 1.dp
private val CornerLen = 22.dp
private val CornerStroke = 3.dp
private val PadH = 24.dp
private val PadWide = 16.dp
private val MaxPortraitW = 340.dp
private val MaxLandscapeW = 362.dp
/**
 * Packed ARGB value passed to Color(Long) to dim everything outside the crop frame.
 */
private const val OverlayArgb = 0xB3000000L
/**
 * Upper zoom bound; the lower bound is 1, the base size that already covers the frame.
 */
private const val MaxScale = 5f
/**
 * Pixels added on each side of the base image size and subtracted again in the pan clamp, so the
 * image edge stays just outside the frame.
 */
private const val EdgeGuard = 2f

@Composable
fun CustomWidgetCropScreen(
    rawBitmap: Bitmap,
    size: CustomWidgetSize,
    onCancel: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
) {
    // System back behaves like the Cancel button.
    BackHandler(onBack = onCancel)
    // Zoom factor applied on top of the base size, kept between 1 and MaxScale by the gesture
    // handler.
    var userScale by remember { mutableFloatStateOf(1f) }
    // Translation of the image centre from the screen centre, in pixels, clamped so the frame
    // stays covered.
    var userOffset by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val d = LocalDensity.current
        val screenW = with(d) { maxWidth.toPx() }
        val screenH = with(d) { maxHeight.toPx() }

        // SMALL gets wider side padding and a smaller cap than the other sizes, e.g. on a 360dp
        // screen SMALL is min(312, 340) = 312dp wide.
        val cropW: Dp =
            if (size == CustomWidgetSize.SMALL) minOf(maxWidth - PadH * 2, MaxPortraitW)
            else minOf(maxWidth - PadWide * 2, MaxLandscapeW)
        // The code treats aspectRatio as width over height: with a ratio of 2 and a 300dp width
        // the frame is 150dp tall.
        val cropH = cropW / size.aspectRatio

        // Sizes and the centred origin are rounded to whole pixels so the overlay rectangles and
        // frame lines meet without gaps or seams.
        val cropWPx = with(d) { cropW.toPx() }.roundToInt().toFloat()
        val cropHPx = with(d) { cropH.toPx() }.roundToInt().toFloat()
        val cropL = ((screenW - cropWPx) / 2f).roundToInt().toFloat()
        val cropT = ((screenH - cropHPx) / 2f).roundToInt().toFloat()
        val cropR = cropL + cropWPx
        val cropB = cropT + cropHPx

        // Image is sized to cover the crop frame, with a small margin on each side
        val fitScale = maxOf(cropWPx / rawBitmap.width, cropHPx / rawBitmap.height)
        // Cover scale plus the guard margin, e.g. a 1000x800 bitmap and a 300x150 frame give
        // fitScale 0.3 and a 304x244 base image.
        val baseW = (rawBitmap.width * fitScale + EdgeGuard * 2).roundToInt().toFloat()
        val baseH = (rawBitmap.height * fitScale + EdgeGuard * 2).roundToInt().toFloat()

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(baseW, baseH, cropWPx, cropHPx) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        // Clamp the pan so the image always covers the crop frame
                        val newScale = (userScale * zoom).coerceIn(1f, MaxScale)
                        // Half of how far the scaled image overhangs the frame, less the guard;
                        // with base 304, frame 300 and scale 1 the image may move only 1px either
                        // way.
                        val maxTx = max(0f, (baseW * newScale - cropWPx - EdgeGuard) / 2)
                        val maxTy = max(0f, (baseH * newScale - cropHPx - EdgeGuard) / 2)
                        // The scale is stored first, and the offset below is clamped against
                        // bounds computed from the new scale, so zooming out also pulls the image
                        // back over the frame.
                        userScale = newScale
                        userOffset = Offset(
                            (userOffset.x + pan.x).coerceIn(-maxTx, maxTx),
                            (userOffset.y + pan.y).coerceIn(-maxTy, maxTy),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // requiredSize lets the image exceed the Box; Box centring puts its centre on the
            // screen centre, which doCrop relies on as the pivot.
            Image(
                bitmap = rawBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .requiredSize(
                        width = with(d) { baseW.toDp() },
                        height = with(d) { baseH.toDp() },
                    )
                    .graphicsLayer {
                        // graphicsLayer scales around the layer centre by default, so the rendered
                        // size is baseW × userScale, centred on the screen centre plus userOffset.
                        scaleX = userScale
                        scaleY = userScale
                        translationX = userOffset.x
                        translationY = userOffset.y
                    },
                contentScale = ContentScale.FillBounds,
            )

            // Drawn after the image, so the dimming and frame sit on top of it.
            Canvas(Modifier.fillMaxSize()) {
                val overlay = Color(OverlayArgb)
                // Four non-overlapping bands above, below, left and right of the frame, so no area
                // is dimmed twice.
                drawRect(overlay, Offset.Zero, Size(screenW, cropT))
                drawRect(overlay, Offset(0f, cropB), Size(screenW, screenH - cropB))
                drawRect(overlay, Offset(0f, cropT), Size(cropL, cropHPx))
                drawRect(overlay, Offset(cropR, cropT), Size(screenW - cropR, cropHPx))

                // Thin translucent outline along the exact frame rectangle.
                drawRect(
                    Color.White.copy(alpha = 0.25f),
                    Offset(cropL, cropT),
                    Size(cropWPx, cropHPx),
                    style = Stroke(StrokeThin.toPx()),
                )

                // Corner brackets of the crop frame
                val arm = CornerLen.toPx()
                val sw = CornerStroke.toPx()
                val white = Color.White
                // Two lines per corner, each CornerLen long, starting at the frame's corner
                // points.
                drawLine(white, Offset(cropL, cropT), Offset(cropL + arm, cropT), sw)
                drawLine(white, Offset(cropL, cropT), Offset(cropL, cropT + arm), sw)
                drawLine(white, Offset(cropR - arm, cropT), Offset(cropR, cropT), sw)
                drawLine(white, Offset(cropR, cropT), Offset(cropR, cropT + arm), sw)
                drawLine(white, Offset(cropL, cropB), Offset(cropL + arm, cropB), sw)
                drawLine(white, Offset(cropL, cropB - arm), Offset(cropL, cropB), sw)
                drawLine(white, Offset(cropR - arm, cropB), Offset(cropR, cropB), sw)
                drawLine(white, Offset(cropR, cropB - arm), Offset(cropR, cropB), sw)
            }

            // Top bar laid over the image and canvas, kept below the status bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = onCancel,
                        content = { Text(stringResource(R.string.mini_cancel), color = Color.White) },
                    )
                    // Equal-weight spacers on both sides keep the title centred between the two
                    // buttons.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.custom_widget_crop_title),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    // The rendered size passed to doCrop must match the graphics layer's scale, or
                    // the cut region would drift from the frame.
                    TextButton(
                        onClick = {
                            val renderedW = baseW * userScale
                            val renderedH = baseH * userScale
                            onConfirm(
                                doCrop(
                                    rawBitmap, Offset(screenW / 2f, screenH / 2f),
                                    userOffset, renderedW, renderedH,
                                    cropL, cropT, cropWPx, cropHPx,
                                    size.exportWidth, size.exportHeight,
                                ),
                            )
                        },
                        content = { Text(stringResource(R.string.mini_edit_crop_done), color = Color.White, fontWeight = FontWeight.SemiBold) },
                    )
                }
            }
        }
    }
}

// Maps the on-screen crop frame back to bitmap pixels and scales the result to the export size
private fun doCrop(
    raw: Bitmap,
    screenPivot: Offset,
    userOffset: Offset,
    renderedW: Float,
    renderedH: Float,
    cropL: Float,
    cropT: Float,
    cropWPx: Float,
    cropHPx: Float,
    targetW: Int,
    targetH: Int,
): Bitmap {
    // Screen position of the scaled image's top-left corner, rebuilt from the centre pivot, the
    // pan offset and half the rendered size.
    val imgL = screenPivot.x + userOffset.x - renderedW / 2f
    val imgT = screenPivot.y + userOffset.y - renderedH / 2f
    // Distance from the image edge to the frame edge in screen pixels. In the 400x800 screen
    // example (frame at 50,325; image at 48,278) this gives 2 and 47.
    val relL = max(0f, cropL - imgL)
    val relT = max(0f, cropT - imgT)
    // Bitmap pixels per screen pixel, taken from the width alone and used for both axes: 1000 /
    // 304 ≈ 3.29 in the example.
    val ratio = raw.width / renderedW
    // The example yields a 986x493 source region. The lower bound of 1 keeps createBitmap from
    // receiving a zero size.
    val srcW = (cropWPx * ratio).toInt().coerceIn(1, raw.width)
    val srcH = (cropHPx * ratio).toInt().coerceIn(1, raw.height)
    // Clamped so the region never runs past the bitmap's right or bottom edge: the example gives
    // left 6 and top 154, ending at 992 and 647.
    val srcL = (relL * ratio).toInt().coerceIn(0, raw.width - srcW)
    val srcT = (relT * ratio).toInt().coerceIn(0, raw.height - srcH)
    val cropped = Bitmap.createBitmap(raw, srcL, srcT, srcW, srcH)
    // The cut region is resampled with filtering to the export size, whatever its pixel size in
    // the source.
    return Bitmap.createScaledBitmap(cropped, targetW, targetH, true)
}
