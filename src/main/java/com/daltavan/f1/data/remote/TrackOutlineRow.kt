/*
 * Holds a serialized track outline and keeps only points with three or more values for rendering.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackOutlineRow(
    val outline: List<List<Int>>,
    @SerialName("point_count") val pointCount: Int,
    @SerialName("coordinate_unit") val coordinateUnit: String,
    val rotation: Double? = null
) {
    val renderableOutline: List<List<Int>>
        get() = outline.filter { point -> point.size >= 3 }

    /**
     * Needs at least three such points, so two valid points give false.
     */
    val hasRenderablePoints: Boolean
        get() = renderableOutline.size >= 3
}
