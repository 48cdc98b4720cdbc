/*
 * Draws one of five small outline weather glyphs on a Canvas, chosen by a WeatherMetricIconKind.
 * Every coordinate is a fraction of the canvas size, so the glyph scales with whatever size the
 * modifier gives, and all shapes share one stroke width and color.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun WeatherMetricIcon(
    kind: WeatherMetricIconKind,
    modifier: Modifier = Modifier,
    color: Color = Color.White.copy(alpha = 0.5f),
) {
    Canvas(modifier = modifier) {
        // The stroke width is set in dp and converted for the screen density, so line thickness
        // does not change with icon size.
        val stroke = 1.35.dp.toPx()
        when (kind) {
            WeatherMetricIconKind.Temperature -> {
                drawLine(
                    color = color,
                    start = Offset(size.width * 0.5f, size.height * 0.18f),
                    end = Offset(size.width * 0.5f, size.height * 0.68f),
                    strokeWidth = stroke,
                )
                // On a square canvas the bulb spans 0.59 to 0.95 of the height, so the stem, which
                // ends at 0.68, runs into it. Using minDimension keeps the bulb round when width
                // and height differ.
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.18f,
                    center = Offset(size.width * 0.5f, size.height * 0.77f),
                    style = Stroke(width = stroke),
                )
            }

            WeatherMetricIconKind.RainChance -> {
                // Angles run clockwise from three o'clock, so a sweep from 195 to 345 degrees
                // passes 270 at the top and draws an upper dome.
                drawArc(
                    color = color,
                    startAngle = 195f,
                    sweepAngle = 150f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.18f, size.height * 0.16f),
                    size = Size(size.width * 0.64f, size.height * 0.48f),
                    style = Stroke(width = stroke),
                )
                // Drops start at 0.32, 0.50 and 0.68 of the width, and each slants left by 0.05 of
                // the width as it falls.
                repeat(3) { index ->
                    val x = size.width * (0.32f + index * 0.18f)
                    drawLine(
                        color = color,
                        start = Offset(x, size.height * 0.67f),
                        end = Offset(x - size.width * 0.05f, size.height * 0.86f),
                        strokeWidth = stroke,
                    )
                }
            }

            WeatherMetricIconKind.Wind -> {
                // The positional arguments are color, start angle, sweep, useCenter, top-left and
                // size.
                drawArc(color, 210f, 230f, false, Offset(size.width * 0.12f, size.height * 0.18f), Size(size.width * 0.72f, size.height * 0.34f), style = Stroke(stroke))
                drawArc(color, 160f, 235f, false, Offset(size.width * 0.25f, size.height * 0.46f), Size(size.width * 0.62f, size.height * 0.28f), style = Stroke(stroke))
            }

            WeatherMetricIconKind.Rainfall -> {
                val drop = Path().apply {
                    moveTo(size.width * 0.5f, size.height * 0.12f)
                    // The three curves trace the left side down, the rounded bottom, then the
                    // right side back up to the tip, mirrored about x = 0.5.
                    cubicTo(size.width * 0.32f, size.height * 0.4f, size.width * 0.24f, size.height * 0.55f, size.width * 0.24f, size.height * 0.68f)
                    cubicTo(size.width * 0.24f, size.height * 0.9f, size.width * 0.76f, size.height * 0.9f, size.width * 0.76f, size.height * 0.68f)
                    cubicTo(size.width * 0.76f, size.height * 0.55f, size.width * 0.68f, size.height * 0.4f, size.width * 0.5f, size.height * 0.12f)
                }
                drawPath(drop, color, style = Stroke(width = stroke))
            }

            WeatherMetricIconKind.Direction -> {
                val arrow = Path().apply {
                    moveTo(size.width * 0.20f, size.height * 0.75f)
                    lineTo(size.width * 0.82f, size.height * 0.18f)
                    lineTo(size.width * 0.64f, size.height * 0.82f)
                    lineTo(size.width * 0.48f, size.height * 0.57f)
                    // close joins the inner notch back to the tail, which completes a four-point
                    // arrow pointing toward the top right.
                    close()
                }
                drawPath(arrow, color, style = Stroke(width = stroke))
            }
        }
    }
}
