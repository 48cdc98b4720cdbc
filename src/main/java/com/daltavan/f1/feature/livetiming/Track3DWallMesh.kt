/*
 * Holds one frame of track-wall geometry: vertex and index buffers, wall and top index counts,
 * projected top and bottom points, top colors and segment order.
 */
package com.daltavan.f1.feature.livetiming

internal data class Track3DWallMesh(
    val vertices: FloatArray,
    val indices: ShortArray,
    val wallIndexCount: Int,
    val topIndexCount: Int,
    val projectedTop: List<ProjectedTrackPoint>,
    val projectedBottom: List<ProjectedTrackPoint>,
    val topColors: FloatArray,
    val segmentOrder: IntArray,
) {
    companion object {
        /**
         * Every array and list is empty and both counts are zero.
         */
        fun empty() = Track3DWallMesh(
            vertices = FloatArray(0),
            indices = shortArrayOf(),
            wallIndexCount = 0,
            topIndexCount = 0,
            projectedTop = emptyList(),
            projectedBottom = emptyList(),
            topColors = FloatArray(0),
            segmentOrder = IntArray(0),
        )
    }
}
