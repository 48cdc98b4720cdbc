/*
 * Shows the driver and team flame launcher widgets as live previews inside Compose. Each public
 * composable builds `RemoteViews` through its renderer, remembered per input, and passes the
 * standings list only for the Large size. `FlamePreviewCard` inflates those views into a
 * `FrameLayout` through `AndroidView`, measures them at twice the preview size and scales them
 * down to fit. Animated flame drawables play only while the lifecycle is at least RESUMED and the
 * preview has nonzero window bounds, and they are stopped on release. Small driver previews also
 * switch the portrait image to matrix scaling, bottom-aligned.
 */
package com.daltavan.f1.feature.widgets

import android.graphics.Matrix
import android.graphics.drawable.AnimatedImageDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun DriverFlamePreviewCard(
    item: WidgetPreviewItem,
    standing: DriverStanding?,
    standings: List<DriverStanding>,
    mockupScale: Float,
) {
    val context = LocalContext.current
    val size = item.size
    // Other sizes always pass an equal empty list, so a change in standings does not invalidate
    // the remembered `RemoteViews` for them.
    val visibleStandings = if (size == WidgetPreviewSize.Large) standings else emptyList()
    val views = remember(context, size, standing, visibleStandings) {
        DriverFlameWidgetRenderer.renderPreview(context, size, standing, visibleStandings)
    }
    val flameViewIds = remember(size) { DriverFlameWidgetRenderer.flameViewIds(size) }
    FlamePreviewCard(
        size = size,
        contentDescription = stringResource(item.kindLabelRes),
        views = views,
        flameIds = flameViewIds,
        mockupScale = mockupScale.takeIf { size == WidgetPreviewSize.Small },
        onView = { view ->
            (view.findViewById<ImageView>(flameViewIds.first())?.parent as? View)?.let { flameRoot ->
                flameRoot.isClickable = false
                flameRoot.isFocusable = false
            }
            if (size == WidgetPreviewSize.Small) {
                view.findViewById<ImageView>(R.id.favorite_driver_flame_small_driver)
                    ?.fitSmallFlamePreviewPortrait(mockupScale)
            }
        },
    )
}

@Composable
fun TeamFlamePreviewCard(
    size: WidgetPreviewSize,
    team: ConstructorStanding,
    drivers: List<DriverStanding>,
    standings: List<ConstructorStanding>,
) {
    val context = LocalContext.current
    val visibleStandings = if (size == WidgetPreviewSize.Large) standings else emptyList()
    val views = remember(context, size, team, drivers, visibleStandings) {
        TeamFlameWidgetRenderer.renderPreview(context, size, team, drivers, visibleStandings)
    }
    FlamePreviewCard(
        size = size,
        contentDescription = stringResource(R.string.widget_theme_flame),
        views = views,
        flameIds = TeamFlameWidgetRenderer.flameViewIds,
    )
}

@Composable
internal fun FlamePreviewCard(
    size: WidgetPreviewSize,
    contentDescription: String,
    views: RemoteViews,
    flameIds: List<Int>,
    mockupScale: Float? = null,
    onView: (View) -> Unit = {},
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Seeded from the current state, then rewritten by the observer on every lifecycle event, so
    // it tracks leaving RESUMED as well as reaching it.
    val isResumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { source, _ ->
            isResumed.value = source.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Recreate the hosted View when either the RemoteViews instance or fit mode
    // changes.
    key(views, mockupScale) {
        // Starts false, so the flames stay stopped until the first global positioning reports a
        // nonzero size.
        val isVisible = remember { mutableStateOf(false) }
        val previewModifier = Modifier
            .size(size.width, size.height)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                isVisible.value = bounds.width > 0f && bounds.height > 0f
            }
            .layout { measurable, constraints ->
                val canvasWidth = (size.width * PREVIEW_LAYOUT_SCALE).roundToPx()
                val canvasHeight = (size.height * PREVIEW_LAYOUT_SCALE).roundToPx()
                val placeable = measurable.measure(
                    Constraints.fixed(canvasWidth, canvasHeight),
                )
                val targetWidth = constraints.maxWidth
                val targetHeight = constraints.maxHeight
                // Scale and align the real launcher widget instead of changing its
                // responsive layout.
                val scale = min(
                    targetWidth / placeable.width.toFloat(),
                    targetHeight / placeable.height.toFloat(),
                )
                val x = ((targetWidth - placeable.width * scale) / 2f).roundToInt()
                val y = ((targetHeight - placeable.height * scale) / 2f).roundToInt()
                layout(targetWidth, targetHeight) {
                    placeable.placeWithLayer(x, y) {
                        // A top-left origin keeps the scaled layer starting at (x, y), which the
                        // centering math assumes.
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = scale
                        scaleY = scale
                    }
                }
            }
        AndroidView(
            factory = { ctx ->
                val root = FrameLayout(ctx)
                views.apply(ctx, root).also { view ->
                    onView(view)
                    root.addView(
                        view,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
                root
            },
            modifier = previewModifier,
            onRelease = { preview -> preview.setFlamePlayback(flameIds, playing = false) },
            update = { preview ->
                preview.contentDescription = contentDescription
                preview.setFlamePlayback(
                    flameIds = flameIds,
                    playing = isResumed.value && isVisible.value,
                )
            },
        )
    }
}

// Recompute the image matrix after each layout so the portrait is scaled to fit,
// centered horizontally and aligned to the bottom.
private fun ImageView.fitSmallFlamePreviewPortrait(mockupScale: Float) {
    // This is 8 dp divided by the mockup scale, in pixels. For example, density 2 and scale 0.5
    // give 4·2·2/0.5 = 32 px.
    val topClearance = 4f * resources.displayMetrics.density * 2f / mockupScale
    (layoutParams as FrameLayout.LayoutParams).apply {
        height = FrameLayout.LayoutParams.MATCH_PARENT
        topMargin = ceil(topClearance).toInt()
        bottomMargin = 0
        layoutParams = this
    }
    scaleType = ImageView.ScaleType.MATRIX
    // Runs after each layout, so the matrix follows any size change and the drawable the image
    // shows at that moment.
    addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
        val drawable = drawable ?: return@addOnLayoutChangeListener
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        // Drawables with no intrinsic size are left with whatever matrix they already had.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return@addOnLayoutChangeListener

        val viewWidth = (right - left).toFloat()
        val viewHeight = (bottom - top).toFloat()
        // A 100×200 px view with a 50×50 drawable gives scale min(2, 4) = 2, an image of 100×100,
        // offsetX 0 and offsetY 100, so it sits on the bottom edge.
        val scale = min(viewWidth / intrinsicWidth, viewHeight / intrinsicHeight)
        val offsetX = (viewWidth - intrinsicWidth * scale) / 2f
        val offsetY = viewHeight - intrinsicHeight * scale
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(offsetX, offsetY)
        }
    }
}

private fun View.setFlamePlayback(flameIds: List<Int>, playing: Boolean) {
    // Ids that are missing, and images whose drawable is not an `AnimatedImageDrawable`, are
    // skipped without error.
    flameIds.forEach { id ->
        (findViewById<ImageView>(id)?.drawable as? AnimatedImageDrawable)?.let { drawable ->
            if (playing) drawable.start() else drawable.stop()
        }
    }
}

/**
 * The multiplier for the measuring canvas in `FlamePreviewCard`; the result is always scaled back
 * to the given constraints.
 */
private const val PREVIEW_LAYOUT_SCALE = 2f
