/*
 * Draws a team-colored background: a canvas gradient sits underneath and a FluidLightingView
 * covers it for as long as the shader has not failed. The view's failure callback sets
 * shaderFailed, which removes the AndroidView and leaves only the gradient showing. Window
 * placement and isVisible are combined and passed to rememberCircuitMotionActive, and the result
 * goes to the view through configure.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun FluidLightingBackground(
    theme: TeamLightingTheme,
    modifier: Modifier = Modifier,
    isVisible: Boolean = true
) {
    val view = LocalView.current
    var isPlaced by remember { mutableStateOf(false) }
    // The only write to this flag sets it to true, so once it fails the shader view stays gone for
    // the life of this composition.
    var shaderFailed by remember { mutableStateOf(false) }
    val motionActive = rememberCircuitMotionActive(isVisible && isPlaced)

    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // True only for a nonzero box that overlaps the host view's area; for example, a top
            // of 2400 in a view 2340 tall gives false.
            isPlaced = bounds.width > 0f &&
                bounds.height > 0f &&
                bounds.bottom > 0f &&
                bounds.right > 0f &&
                bounds.top < view.height &&
                bounds.left < view.width
        }
    ) {
        // Fallback drawn beneath the shader view: team-color horizontal sweep with a fade to black towards the bottom
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(theme.secondary, theme.primary)
                )
            )
            // This caps the fade at 1.35 × width. In a 400×1000 box the fade is fully black at
            // y=540 and stays solid black below that.
            val fadeHeight = minOf(size.height, size.width * 1.35f)
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color.Transparent,
                        1f to Color.Black
                    ),
                    startY = 0f,
                    endY = fadeHeight
                )
            )
        }

        // When the flag flips, the AndroidView leaves composition and onRelease calls release on
        // it.
        if (!shaderFailed) {
            AndroidView(
                factory = { ctx ->
                    FluidLightingView(ctx) {
                        shaderFailed = true
                    }
                },
                onRelease = { it.release() },
                update = { it.configure(theme, motionActive) },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
