/*
 * Renders a circuit as a native metallic mesh view, or as a static image when that fails. The mesh
 * is rebuilt off the main thread whenever the points, circuit id or rotation change, and each new
 * set of inputs starts with a fresh fallback flag set to false. Visibility worked out from layout
 * bounds limits animation to when the artwork is on screen.
 */
package com.daltavan.f1.feature.circuitartwork

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.design.rememberCircuitMotionActive
import com.daltavan.f1.feature.livetiming.TrackPoint3D
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MetallicCircuitArtwork(
    points: List<TrackPoint3D>,
    circuitId: String?,
    rotation: Double?,
    color: Color,
    zoom: Float,
    imageRes: Int?,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    onTap: (() -> Unit)? = null,
) {
    // Set when the mesh cannot be built or the native view fails; shows the static image instead.
    val fallback = remember(points, circuitId, rotation) { mutableStateOf(false) }
    // The view's error callback is created only once, so it goes through this holder to reach the
    // fallback state for the current inputs.
    val latestFallback = rememberUpdatedState(fallback)
    // Until the first build finishes the value is null, so the box draws nothing.
    val mesh = produceState<MetallicCircuitMesh?>(initialValue = null, points, circuitId, rotation) {
        value = withContext(Dispatchers.Default) {
            MetallicCircuitMeshBuilder.build(points, circuitId, rotation)
        }
        // A null mesh means it could not be built, so the static image is shown instead.
        if (value == null) fallback.value = true
    }
    val isVisible = remember { mutableStateOf(false) }
    val rootView = LocalView.current
    // Motion is requested only when animation is enabled and the box overlaps the window.
    val motionActive = rememberCircuitMotionActive(animated && isVisible.value)
    val latestOnTap = rememberUpdatedState(onTap)
    val nativeView = remember { mutableStateOf<MetallicCircuitView?>(null) }

    // Frees the last native view when this composable leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            nativeView.value?.release()
        }
    }

    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            // Visible when the bounds are non-empty and overlap the root view.
            val bounds = coordinates.boundsInWindow()
            // For example, top 2000 with a root height of 1800 means the box lies below the view,
            // so it counts as hidden.
            isVisible.value = bounds.width > 0f &&
                bounds.height > 0f &&
                bounds.bottom > 0f &&
                bounds.right > 0f &&
                bounds.top < rootView.height &&
                bounds.left < rootView.width
        },
    ) {
        if (fallback.value) {
            // With no image resource, fallback leaves the box empty.
            if (imageRes != null) {
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        } else if (mesh.value != null) {
            AndroidView(
                factory = { context ->
                    MetallicCircuitView(context) { latestFallback.value.value = true }.also {
                        nativeView.value = it
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.release() },
                update = {
                    it.onTap = { latestOnTap.value?.invoke() }
                    it.configure(mesh.value!!, color, zoom, motionActive)
                },
            )
        }
    }
}
