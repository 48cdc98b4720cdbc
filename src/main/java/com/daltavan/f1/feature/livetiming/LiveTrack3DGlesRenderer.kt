/*
 * Maps a render failure count to a backend state, and checks that a wall mesh's vertex and index
 * arrays agree.
 */
package com.daltavan.f1.feature.livetiming

internal const val TRACK_3D_RENDER_FAILURE_LIMIT: Int = 3

internal fun track3DBackendAfterFailure(failureCount: Int): Track3DRenderBackendState {
    // Three or more failures give CanvasFrozen; counts 0 to 2 stay Pending.
    return if (failureCount >= TRACK_3D_RENDER_FAILURE_LIMIT) {
        Track3DRenderBackendState.CanvasFrozen
    } else {
        Track3DRenderBackendState.Pending
    }
}

internal fun isValidTrack3DMesh(mesh: Track3DWallMesh): Boolean {
    if (mesh.vertices.isEmpty() || mesh.vertices.size % TRACK_3D_VERTEX_STRIDE != 0 || mesh.indices.isEmpty()) return false
    if (mesh.wallIndexCount <= 0 || mesh.topIndexCount <= 0) return false
    if (mesh.wallIndexCount + mesh.topIndexCount != mesh.indices.size) return false
    if (mesh.wallIndexCount % 3 != 0 || mesh.topIndexCount % 3 != 0) return false
    val vertexCount = mesh.vertices.size / TRACK_3D_VERTEX_STRIDE
    if (vertexCount > TRACK_3D_MAX_VERTEX_COUNT) return false
    // The mask reads each index as unsigned 16-bit, so -1 becomes 65535 and fails unless that many
    // vertices exist.
    return mesh.indices.all { index -> index.toInt().and(0xffff) < vertexCount }
}
