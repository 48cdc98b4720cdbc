/*
 * Turns a circuit's 3D track points into a closed metallic tube mesh with a chamfered rectangular
 * cross-section, and also builds a small bevelled box mesh used as a marker. build cleans and
 * checks the points, then centres them and rotates them about the vertical axis by the angle from
 * canonicalRotation. It then maps input z to vertical y, scales the outline to TARGET_SPAN and
 * sweeps the profile around the loop. Both build and markerMesh fill flat position, normal and
 * index arrays and only then hand them to orientTriangles, which rewrites the index winding in
 * place. V is a private float vector used for all of this arithmetic.
 */
package com.daltavan.f1.feature.circuitartwork

import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.feature.livetiming.TrackPoint3D
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object MetallicCircuitMeshBuilder {
    /**
     * Returns null when fewer than three points remain after cleaning, when no point differs from
     * the first in x/y, when all points lie on one x/y line, or when the scaled span is not finite
     * or is at most 0.0001.
     */
    fun build(
        input: List<TrackPoint3D>,
        circuitId: String?,
        rotation: Double?,
    ): MetallicCircuitMesh? {
        // Non-finite points are dropped, and a point is kept only when it is unequal (by ==) to
        // the last kept one, so [A, A, B, A] becomes [A, B, A].
        val raw = input
            .filter { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() }
            .fold(mutableListOf<TrackPoint3D>()) { points, point ->
                if (points.lastOrNull() != point) points.add(point)
                points
            }
        // The sweep already wraps from the last point back to the first by modulo, so a trailing
        // copy of the first point would put two coincident rings on the loop.
        if (raw.size > 1 && raw.first() == raw.last()) {
            raw.removeAt(raw.lastIndex)
        }
        if (raw.size < 3) return null
        val first = raw.first()
        // If every point shares the first point's x and y, the outline has no horizontal extent
        // and null is returned.
        val secondDifferent = raw.firstOrNull { it.x != first.x || it.y != first.y } ?: return null
        // Reject outlines whose points all lie on one line in the x/y plane.
        if (raw.all {
                // A 2D cross product against the first-to-second direction with an absolute
                // tolerance, e.g. first (0,0), second (1,0), point (2, 0.00005) gives 0.00005 and
                // counts as on the line.
                abs(
                    (secondDifferent.x - first.x).toDouble() * (it.y - first.y) -
                        (secondDifferent.y - first.y).toDouble() * (it.x - first.x)
                ) <= 0.0001
            }
        ) {
            return null
        }

        // The centre is the bounding-box midpoint on each axis, not the mean of the points.
        val cx = (raw.minOf { it.x }.toDouble() + raw.maxOf { it.x }) / 2.0
        val cy = (raw.minOf { it.y }.toDouble() + raw.maxOf { it.y }) / 2.0
        val cz = (raw.minOf { it.z }.toDouble() + raw.maxOf { it.z }) / 2.0
        val radians = Math.toRadians(canonicalRotation(circuitId, rotation))
        val cosine = cos(radians)
        val sine = sin(radians)
        // Rotation is about the vertical axis, input z becomes up (y), and the rotated y becomes
        // depth (z); at 90 degrees, dx=1, dy=0 maps to x=0, z=1.
        val rotated = raw.map {
            val dx = it.x - cx
            val dy = it.y - cy
            V(
                x = (dx * cosine - dy * sine).toFloat(),
                y = (it.z - cz).toFloat(),
                z = (dx * sine + dy * cosine).toFloat(),
            )
        }
        // The larger horizontal extent is scaled to TARGET_SPAN, e.g. span 3.6 gives scale 2, and
        // elevation is additionally shrunk by ELEVATION_SCALE.
        val span = max(
            rotated.maxOf { it.x } - rotated.minOf { it.x },
            rotated.maxOf { it.z } - rotated.minOf { it.z },
        )
        if (!span.isFinite() || span <= 0.0001f) return null
        val scale = TARGET_SPAN / span
        val points = rotated.map {
            V(
                x = it.x * scale,
                y = it.y * scale * ELEVATION_SCALE,
                z = it.z * scale,
            )
        }
        // Evaluates to 0.0665, so with halfWidth 0.19 the flat top and bottom run to ±0.1235 and
        // the top sits at y 0.26.
        val chamferX = min(0.08f, min(0.0665f, 0.091f))
        val halfWidth = TRACK_WIDTH / 2f
        val trackInputRadius = TRACK_HEIGHT / 2f
        val outer = halfWidth - chamferX
        // Chamfered rectangular cross-section: x offset, y offset, normal side weight, normal up weight.
        val profile = arrayOf(
            floatArrayOf(-outer, trackInputRadius, 0f, 1f), floatArrayOf(outer, trackInputRadius, 0f, 1f),
            floatArrayOf(outer, trackInputRadius, 0.7071f, 0.7071f),
            floatArrayOf(halfWidth, trackInputRadius - chamferX, 0.7071f, 0.7071f),
            floatArrayOf(halfWidth, trackInputRadius - chamferX, 1f, 0f),
            floatArrayOf(halfWidth, -(trackInputRadius - chamferX), 1f, 0f),
            floatArrayOf(halfWidth, -(trackInputRadius - chamferX), 0.7071f, -0.7071f),
            floatArrayOf(outer, -trackInputRadius, 0.7071f, -0.7071f),
            floatArrayOf(outer, -trackInputRadius, 0f, -1f), floatArrayOf(-outer, -trackInputRadius, 0f, -1f),
            floatArrayOf(-outer, -trackInputRadius, -0.7071f, -0.7071f),
            floatArrayOf(-halfWidth, -(trackInputRadius - chamferX), -0.7071f, -0.7071f),
            floatArrayOf(-halfWidth, -(trackInputRadius - chamferX), -1f, 0f),
            floatArrayOf(-halfWidth, trackInputRadius - chamferX, -1f, 0f),
            floatArrayOf(-halfWidth, trackInputRadius - chamferX, -0.7071f, 0.7071f),
            floatArrayOf(-outer, trackInputRadius, -0.7071f, 0.7071f),
        )
        // Each point gets one vertex per profile entry (16), and each segment gets eight quads of
        // six indices.
        val positions = FloatArray(points.size * profile.size * 3)
        val normals = FloatArray(positions.size)
        val indices = IntArray(points.size * (profile.size / 2) * 6)
        for (segment in points.indices) {
            val next = (segment + 1) % points.size
            val previous = (segment - 1 + points.size) % points.size
            // The central-difference tangent is flattened to the ground plane before taking its
            // perpendicular, so the cross-section stays upright on slopes; a zero tangent falls
            // back to side (1,0,0) in normalized.
            val tangent = points[next] - points[previous]
            val side = V(-tangent.z, 0f, tangent.x).normalized()
            for (ring in profile.indices) {
                val item = profile[ring]
                // The profile's vertical offset is added straight along world y, not tilted by the
                // track gradient.
                val position = points[segment] + side * item[0] + V(0f, item[1], 0f)
                val surfaceNormal =
                    (side * item[2] + V(0f, item[3], 0f)).normalized()
                val target = (segment * profile.size + ring) * 3
                position.write(positions, target)
                surfaceNormal.write(normals, target)
            }
            // Each face joins a pair of consecutive profile entries to the next segment.
            for (face in 0 until profile.size / 2) {
                val ring = face * 2
                val a = segment * profile.size + ring
                val b = next * profile.size + ring
                val c = b + 1
                val target = (segment * (profile.size / 2) + face) * 6
                // Vertex c is b+1, so the quad is split into triangles (a, a+1, c) and (a, c, b);
                // orientTriangles may swap their last two indices afterwards.
                intArrayOf(a, a + 1, c, a, c, b).copyInto(indices, target)
            }
        }
        // The marker heading comes from the first two points, with atan2(x, z) giving 0 for travel
        // along +z, and the marker sits 0.29 to the side of the first point at its height.
        val progress = points[1] - points[0]
        val sidePoint = points[0] + V(-progress.z, 0f, progress.x).normalized() * 0.29f
        orientTriangles(positions, normals, indices)
        return MetallicCircuitMesh(
            CircuitMesh(positions, normals, indices),
            CircuitMarker(
                sidePoint.x,
                sidePoint.y,
                sidePoint.z,
                atan2(progress.x.toDouble(), progress.z.toDouble()).toFloat(),
            ),
        )
    }

    /**
     * Builds each of the six box faces as a 4x4 vertex grid whose two inner rows lie one chamfer
     * in from each edge. For the face at axis 0, sign +1, the corner point (0.14, -0.2756, -0.2)
     * clamps to core (0.11, -0.2456, -0.17), giving normal (0.577, -0.577, -0.577) and vertex
     * (0.1273, -0.2283, -0.1527), which bevels the edges and corners.
     */
    fun markerMesh(): CircuitMesh {
        val scale = floatArrayOf(0.14f, 0.2756f, 0.2f)
        val chamfer = 0.03f
        val positions = mutableListOf<Float>()
        val normals = mutableListOf<Float>()
        val indices = mutableListOf<Int>()
        for (axis in 0..2) {
            for (sign in listOf(-1f, 1f)) {
                val coordinates = (axis + 1) % 3
                val depth = (axis + 2) % 3
                // Each face adds 16 vertices, so base is the index of this face's first vertex.
                val base = positions.size / 3
                val inputCoordinates = FloatArray(4) {
                    when (it) {
                        0 -> -scale[coordinates]
                        1 -> -scale[coordinates] + chamfer
                        2 -> scale[coordinates] - chamfer
                        else -> scale[coordinates]
                    }
                }
                val inputDepth = FloatArray(4) {
                    when (it) {
                        0 -> -scale[depth]
                        1 -> -scale[depth] + chamfer
                        2 -> scale[depth] - chamfer
                        else -> scale[depth]
                    }
                }
                for (aIndex in inputCoordinates.indices) {
                    val a = inputCoordinates[aIndex]
                    for (bIndex in inputDepth.indices) {
                        val b = inputDepth[bIndex]
                        val point = FloatArray(3)
                        point[axis] = sign * scale[axis]
                        point[coordinates] = a
                        point[depth] = b
                        val core = FloatArray(3) { point[it].coerceIn(-scale[it] + chamfer, scale[it] - chamfer) }
                        val normal = V(
                            point[0] - core[0],
                            point[1] - core[1],
                            point[2] - core[2],
                        ).normalized()
                        positions += listOf(
                            core[0] + normal.x * chamfer,
                            core[1] + normal.y * chamfer,
                            core[2] + normal.z * chamfer,
                        )
                        normals += listOf(normal.x, normal.y, normal.z)
                    }
                }
                for (aIndex in 0..2) {
                    for (bIndex in 0..2) {
                        // Within a face, the grid row stride is 4, so a+1 is the next depth step,
                        // a+4 the next coordinate row and a+5 the diagonal, giving 3x3 quads.
                        val a = base + aIndex * 4 + bIndex
                        indices += listOf(a, a + 1, a + 5, a, a + 5, a + 4)
                    }
                }
            }
        }
        val meshPositions = FloatArray(positions.size) { positions[it] }
        val meshNormals = FloatArray(normals.size) { normals[it] }
        val meshIndices = indices.toIntArray()
        orientTriangles(meshPositions, meshNormals, meshIndices)
        return CircuitMesh(meshPositions, meshNormals, meshIndices)
    }

    /**
     * A non-null, finite, non-zero backend value wins, so a backend 0.0 falls through to the
     * table; otherwise the first matching name check gives degrees, and no match gives 0.
     */
    fun canonicalRotation(circuitId: String?, backendRotation: Double?): Double {
        backendRotation?.takeIf { it.isFinite() && it != 0.0 }?.let { return it }
        val candidates = F1EntityCatalog.trackResourceNameCandidates(circuitId, null)
        return when {
            "track_las_vegas" in candidates || "track_vegas" in candidates -> 90.0
            "track_losail" in candidates || "track_lusail" in candidates -> 61.0
            "track_yas_marina" in candidates || "track_yasmarina" in candidates -> 280.0
            "track_singapore" in candidates || "track_marina_bay" in candidates -> 16.0
            "track_monaco" in candidates -> 45.0
            "track_silverstone" in candidates -> 270.0
            "track_spa" in candidates -> 120.0
            "track_monza" in candidates -> 25.0
            else -> 0.0
        }
    }

    // Flips triangle winding so that face normals agree with the summed vertex normals.
    private fun orientTriangles(positions: FloatArray, normals: FloatArray, indices: IntArray) {
        // Expects indices in triples into positions and normals that share the same layout; a
        // degenerate triangle has a zero cross product, so it is never swapped.
        for (index in indices.indices step 3) {
            val a = indices[index] * 3
            val b = indices[index + 1] * 3
            val c = indices[index + 2] * 3
            val abx = positions[b] - positions[a]
            val aby = positions[b + 1] - positions[a + 1]
            val abz = positions[b + 2] - positions[a + 2]
            val acx = positions[c] - positions[a]
            val acy = positions[c + 1] - positions[a + 1]
            val acz = positions[c + 2] - positions[a + 2]
            val crossX = aby * acz - abz * acy
            val crossY = abz * acx - abx * acz
            val crossZ = abx * acy - aby * acx
            val vertexNormalDot =
                crossX * (normals[a] + normals[b] + normals[c]) +
                    crossY * (normals[a + 1] + normals[b + 1] + normals[c + 1]) +
                    crossZ * (normals[a + 2] + normals[b + 2] + normals[c + 2])
            // The face normal from ab × ac points against the summed vertex normals, so swapping
            // the last two indices reverses the winding.
            if (vertexNormalDot < 0f) {
                val swap = indices[index + 1]
                indices[index + 1] = indices[index + 2]
                indices[index + 2] = swap
            }
        }
    }

    /**
     * Float 3-vector used only inside this builder for mesh arithmetic.
     */
    private data class V(val x: Float, val y: Float, val z: Float) {
        operator fun plus(v: V) = V(x + v.x, y + v.y, z + v.z)
        operator fun minus(v: V) = V(x - v.x, y - v.y, z - v.z)
        operator fun times(s: Float) = V(x * s, y * s, z * s)
        fun normalized(): V {
            val length = sqrt(x * x + y * y + z * z)
            // Vectors shorter than 0.0001 normalize to (1,0,0) rather than dividing by near zero.
            return if (length > 0.0001f) this * (1f / length) else V(1f, 0f, 0f)
        }

        fun write(target: FloatArray, offset: Int) {
            target[offset] = x
            target[offset + 1] = y
            target[offset + 2] = z
        }
    }

    /**
     * Largest horizontal extent of the scaled outline, in the mesh's own units.
     */
    const val TARGET_SPAN = 7.2f
    const val TRACK_WIDTH = 0.38f
    /**
     * Full height of the cross-section; the profile uses half of it above and below the
     * centreline.
     */
    const val TRACK_HEIGHT = 0.52f

    // Factor applied to elevation after the outline has been scaled to the target span.
    const val ELEVATION_SCALE = 0.12f
}
