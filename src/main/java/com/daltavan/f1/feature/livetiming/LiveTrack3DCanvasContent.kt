/*
 * Builds a 3D track view that fills its box plus a fixed overscan on every side. It derives
 * elevation-adjusted outlines and two projectors from the track outline, builds a wall mesh from
 * them, and hands the mesh to a render controller that draws onto an embedded external surface. A
 * Canvas over the same area draws a fallback mesh when the backend is not NativeContinuous, then
 * draws driver markers with leader lines. Derived values are remembered, so each is rebuilt only
 * when its own inputs change.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.AndroidEmbeddedExternalSurface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.LiveTrack3DCanvasContent(
    outline: List<TrackPoint3D>,
    zoom: Float,
    driverPositions: Map<String, TrackPoint3D>,
    effectiveYaw: Float,
    trackThemeColor: Color,
    markers: Map<String, LiveTrackDriverMarker>,
    topDriverCount: Int?,
    renderController: Track3DRenderController,
    effectiveBackendState: Track3DRenderBackendState,
    visualOffsetY: Dp,
) {
    val density = LocalDensity.current
    // The render surface extends past the visible box by the overscan on every side.
    val overscan = 180.dp
    val projectionWidth = maxWidth + (overscan * 2)
    val projectionHeight = maxHeight + (overscan * 2)
    val marginPx = with(density) { overscan.toPx() }
    val projectionWidthPx = with(density) { projectionWidth.toPx() }
    val projectionHeightPx = with(density) { projectionHeight.toPx() }
    // Subtracting both margins cancels the overscan, so width and height are the visible box size
    // in pixels; a 300dp box gives a 660dp projection and 300dp back.
    val width = projectionWidthPx - marginPx * 2f
    val height = projectionHeightPx - marginPx * 2f
    // Nothing is composed when the box has no area or the outline cannot form even one segment.
    if (!(width <= 0f || height <= 0f || outline.size < 2)) {
        val elevationTransform = remember(outline) {
            calibrationTrack3DElevationTransform(outline)
        }
        val displayOutline = remember(outline, elevationTransform) {
            transformedTrack3DOutline(outline, elevationTransform)
        }
        // The base projector fits the outline to the view with no yaw or zoom, and its scale and
        // offsets anchor the final projector so the fit stays put as the track rotates.
        val baseProjector = remember(displayOutline, width, height, density.density) {
            TrackProjector3D(
                outline = displayOutline,
                viewWidth = width,
                viewHeight = height,
                safeMargin = with(density) { 16.dp.toPx() },
            )
        }
        // Zoom is floored at 0.1 so a zero or negative zoom cannot collapse the scale used for the
        // visible elevation span.
        val zoomedScale = baseProjector.scale * zoom.coerceAtLeast(0.1f)
        // Keying on the zoomed scale keeps the track's elevation range at the same fraction of
        // view height at any zoom.
        val meshElevationTransform = remember(
            outline,
            height,
            zoomedScale,
        ) {
            track3DElevationTransform(
                outline,
                visibleTrack3DWorldElevationSpan(
                    viewHeight = height,
                    visibleElevationSpanRatio = TRACK_3D_VISIBLE_ELEVATION_SPAN_RATIO,
                    projectorScale = zoomedScale,
                ),
            )
        }
        val meshOutline = remember(outline, meshElevationTransform) {
            transformedTrack3DOutline(outline, meshElevationTransform)
        }
        // Drivers go through the same elevation transform as the mesh, so markers sit on the drawn
        // walls.
        val driverElevations = remember(driverPositions, meshElevationTransform) {
            driverPositions.mapValues { (_, position) ->
                position.copy(z = meshElevationTransform.elevation(position.z))
            }
        }
        val stroke = with(density) { 16.dp.toPx() }
        val visualOffsetPx = with(density) { visualOffsetY.toPx() }
        // The margin is added to the offsets because the surface starts that many pixels left of
        // and above the visible box, and the visual offset then shifts the whole track vertically.
        val projector = remember(
            meshOutline,
            width,
            height,
            effectiveYaw,
            stroke,
            baseProjector,
            marginPx,
            visualOffsetPx,
            zoom,
        ) {
            TrackProjector3D(
                outline = meshOutline,
                viewWidth = width,
                viewHeight = height,
                yaw = effectiveYaw,
                safeMargin = stroke,
                fixedScale = baseProjector.scale,
                fixedOffsetX = baseProjector.offsetX + marginPx,
                fixedOffsetY = baseProjector.offsetY + marginPx + visualOffsetPx,
                zoom = zoom,
            )
        }
        val groundElevation = remember(
            meshOutline,
            height,
            projector.scale,
        ) {
            track3DRelativeGroundElevation(
                trackMinimumElevation = meshOutline.minOf { it.z },
                viewHeight = height,
                projectorScale = projector.scale,
                TRACK_3D_MINIMUM_WALL_HEIGHT_RATIO,
            )
        }
        val wallThicknessPx = with(density) { 2.dp.toPx() }
        val mesh = remember(
            meshOutline,
            projector,
            groundElevation,
            trackThemeColor,
            projectionWidthPx,
            projectionHeightPx,
            wallThicknessPx,
            calculation = {
                buildTrack3DWallMesh(
                    outline = meshOutline,
                    projector = projector,
                    surfaceWidth = projectionWidthPx,
                    surfaceHeight = projectionHeightPx,
                    relativeGroundElevation = groundElevation,
                    themeColor = trackThemeColor,
                    topStrokeWidth = wallThicknessPx,
                )
            },
        )
        // Only drivers with a marker and a positive race position are kept, capped at
        // topDriverCount when it is set, sorted by position; with topDriverCount 3, P1 to P3
        // remain.
        val renderedMarkers = remember(
            projector,
            topDriverCount,
            markers,
            driverElevations,
        ) {
            driverElevations
                .mapNotNull { (driverNumber, position) ->
                    val marker = markers[driverNumber] ?: return@mapNotNull null
                    if (
                        marker.driver.position <= 0 ||
                        (topDriverCount != null && marker.driver.position > topDriverCount)
                    ) {
                        return@mapNotNull null
                    }
                    DriverDrawEntry(
                        marker = marker,
                        onTrack = projector.project(position),
                    )
                }.sortedBy { it.marker.driver.position }
        }
        // Submitting from SideEffect sends the mesh only after composition is applied.
        SideEffect {
            renderController.submit(mesh)
        }
        // The surface hands its Android Surface and pixel size to the controller, which draws the
        // mesh there.
        AndroidEmbeddedExternalSurface(
            modifier = Modifier.requiredSize(projectionWidth, projectionHeight),
            isOpaque = false,
            onInit = {
                onSurface { surface, surfaceWidth, surfaceHeight ->
                    renderController.attachSurface(surface, surfaceWidth, surfaceHeight)
                }
            },
        )
        Canvas(
            modifier = Modifier.requiredSize(projectionWidth, projectionHeight),
            onDraw = {
                if (effectiveBackendState != Track3DRenderBackendState.NativeContinuous) {
                    drawTrack3DCanvasFallback(
                        mesh = mesh,
                        themeColor = trackThemeColor,
                        topStrokeWidth = wallThicknessPx,
                    )
                }
                renderedMarkers.forEach { entry ->
                    val labelWidth = 18.dp.toPx()
                    val labelHeight = 10.dp.toPx()
                    // With an 18dp label and 10dp height, the label point sits 19dp above the car
                    // and the leader line runs from 10dp above the car down to it.
                    val label = entry.onTrack.position.copy(
                        y = entry.onTrack.position.y - labelHeight - labelWidth / 2f,
                    )
                    drawLine(
                        color = Color.White.copy(alpha = 0.68f),
                        start = label.copy(y = label.y + labelWidth / 2f),
                        end = entry.onTrack.position,
                        strokeWidth = 1.4.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    drawLiveTrackDriverMarker(
                        marker = entry.marker,
                        screenPos = label,
                        markerSize = labelWidth,
                        alpha = 0.92f,
                    )
                }
            },
        )
    }
}
