/*
 * Reduces a raw track outline to a single lap. It drops non-finite and repeated points, then tries
 * every start and end index pair of the cleaned list, looking for the shortest sub-path whose ends
 * nearly meet, that spans most of the full bounding box, and that passes near most of the whole
 * outline. Prefix sums of XY distance give each candidate's length in constant time, and a fixed
 * set of sample points scores how much of the shape it covers. When the input is too small or
 * flat, or no pair passes, the cleaned list comes back whole.
 */
package com.daltavan.f1.feature.livetiming

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object TrackOutlineSanitizer {
    fun singleLap(points: List<TrackPoint3D>): List<TrackPoint3D> {
        val cleaned = points.removeInvalidAndConsecutiveDuplicatePoints()
        val fullBounds = cleaned.bounds() ?: return cleaned.also {
            logResult(points.size, cleaned.size, cleaned.size, extracted = false)
        }
        val diagonal = hypot(fullBounds.width, fullBounds.height)
        // Fewer than three points cannot form a closed sub-path, and a zero or non-finite diagonal
        // would make the diagonal-relative thresholds below meaningless, so the cleaned list is
        // returned unchanged.
        if (cleaned.size < 3 || !diagonal.isFinite() || diagonal <= DOUBLE_EPSILON) {
            return cleaned.also {
                logResult(points.size, cleaned.size, cleaned.size, extracted = false)
            }
        }

        // Thresholds scale with the diagonal but never drop below fixed floors: for a diagonal of
        // 10000 the closure gap is max(300, 200) = 300, the shape tolerance max(350, 250) = 350,
        // and the minimum path length 14000.
        val maxClosureDistance = max(300.0, diagonal * 0.020)
        val shapeTolerance = max(350.0, diagonal * 0.025)
        val minimumPathLength = diagonal * 1.4
        val cumulativeDistances = cleaned.cumulativeXYDistances()
        val coverageSamples = cleaned.makeCoverageSampleIndices()
        var best: Candidate? = null

        // Keep the shortest closed sub-path that still spans and follows the whole outline.
        for (startIndex in 0 until cleaned.lastIndex - 1) {
            for (endIndex in startIndex + 2 until cleaned.size) {
                val pathLength = cumulativeDistances[endIndex] - cumulativeDistances[startIndex]
                if (pathLength < minimumPathLength) continue
                // Only a strictly shorter path can replace the current best, so among equal
                // lengths the earliest start wins; this also skips the costlier tests below.
                if (best != null && pathLength >= best.pathLength) continue

                val candidateBounds = cleaned.bounds(startIndex, endIndex) ?: continue
                if (xyDistance(cleaned[startIndex], cleaned[endIndex]) > maxClosureDistance) continue
                if (!candidateBounds.coversRequiredBounds(fullBounds)) continue
                // Coverage samples come from the whole cleaned list, so a candidate that leaves
                // out part of the track fails here even when its ends meet and its bounds are wide
                // enough.
                if (cleaned.spatialCoverage(coverageSamples, startIndex, endIndex, shapeTolerance) <
                    MINIMUM_SPATIAL_COVERAGE
                ) continue

                best = Candidate(
                    startIndex = startIndex,
                    endIndex = endIndex,
                    pathLength = pathLength
                )
            }
        }

        val candidate = best ?: return cleaned.also {
            logResult(points.size, cleaned.size, cleaned.size, extracted = false)
        }
        // endIndex is inclusive, hence the +1; toList copies the view so the result does not share
        // storage with cleaned.
        val result = cleaned.subList(candidate.startIndex, candidate.endIndex + 1).toList()
        val extracted = candidate.startIndex > 0 || candidate.endIndex < cleaned.lastIndex
        return result.also { logResult(points.size, cleaned.size, result.size, extracted) }
    }

    private fun List<TrackPoint3D>.removeInvalidAndConsecutiveDuplicatePoints(): List<TrackPoint3D> {
        val result = ArrayList<TrackPoint3D>(size)
        for (point in this) {
            if (!point.x.isFinite() || !point.y.isFinite() || !point.z.isFinite()) continue
            val last = result.lastOrNull()
            // Only exact repeats of the immediately preceding point are dropped; a later point
            // equal to an earlier one, such as a closing point matching the start, is kept.
            if (last != null && last.x == point.x && last.y == point.y && last.z == point.z) continue
            result += point
        }
        return result
    }

    private fun List<TrackPoint3D>.cumulativeXYDistances(): DoubleArray {
        val result = DoubleArray(size)
        // Entry i is the XY length from point 0 to point i, so any sub-path length is a difference
        // of two entries; z is ignored.
        for (index in 1 until size) result[index] = result[index - 1] + xyDistance(this[index - 1], this[index])
        return result
    }

    private fun List<TrackPoint3D>.makeCoverageSampleIndices(): List<Int> =
        if (size <= MAXIMUM_COVERAGE_SAMPLES) {
            indices.toList()
        } else {
            // Spreads samples evenly and always includes the first and last index: with 127
            // points, index * 126 / 63 gives 0, 2, 4 up to 126.
            List(MAXIMUM_COVERAGE_SAMPLES) { index ->
                (index.toDouble() * lastIndex / (MAXIMUM_COVERAGE_SAMPLES - 1)).roundToInt()
            }
        }

    private fun List<TrackPoint3D>.bounds(): XYBounds? = bounds(0, lastIndex)

    private fun List<TrackPoint3D>.bounds(startIndex: Int, endIndex: Int): XYBounds? {
        if (startIndex !in indices || endIndex !in indices || startIndex > endIndex) return null
        var minX = this[startIndex].x.toDouble()
        var maxX = minX
        var minY = this[startIndex].y.toDouble()
        var maxY = minY
        for (index in startIndex + 1..endIndex) {
            val x = this[index].x.toDouble()
            val y = this[index].y.toDouble()
            minX = min(minX, x)
            maxX = max(maxX, x)
            minY = min(minY, y)
            maxY = max(maxY, y)
        }
        return XYBounds(minX, maxX, minY, maxY)
    }

    private fun XYBounds.coversRequiredBounds(fullBounds: XYBounds): Boolean =
        spanCoverage(width, fullBounds.width) >= MINIMUM_BOUNDS_COVERAGE &&
            spanCoverage(height, fullBounds.height) >= MINIMUM_BOUNDS_COVERAGE

    /**
     * An axis with no extent in the full outline counts as fully covered; otherwise, for example,
     * a candidate width of 900 against 1000 gives 0.9, which passes the 0.88 minimum.
     */
    private fun spanCoverage(candidate: Double, full: Double): Double = if (full <= DOUBLE_EPSILON) 1.0 else candidate / full

    private fun List<TrackPoint3D>.spatialCoverage(
        sampleIndices: List<Int>,
        startIndex: Int,
        endIndex: Int,
        tolerance: Double
    ): Double {
        if (sampleIndices.isEmpty()) return 0.0
        val toleranceSquared = tolerance * tolerance
        // A sample counts when it lies within tolerance of any candidate segment or of the closing
        // segment from endIndex back to startIndex, compared as squares. With 64 samples and the
        // 0.94 minimum, at least 61 must be covered.
        val covered = sampleIndices.count { sampleIndex ->
            val point = this[sampleIndex]
            (startIndex until endIndex).any { segmentIndex ->
                squaredDistance(point, this[segmentIndex], this[segmentIndex + 1]) <= toleranceSquared
            } || squaredDistance(point, this[endIndex], this[startIndex]) <= toleranceSquared
        }
        return covered.toDouble() / sampleIndices.size
    }

    private fun squaredDistance(point: TrackPoint3D, start: TrackPoint3D, end: TrackPoint3D): Double {
        val px = point.x.toDouble(); val py = point.y.toDouble()
        var sx = start.x.toDouble(); var sy = start.y.toDouble()
        val dx = end.x.toDouble() - sx; val dy = end.y.toDouble() - sy
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared > DOUBLE_EPSILON) {
            // t is the point's projection onto the segment, clamped to stay between the ends. For
            // point (5, 5) and segment (0, 0) to (10, 0), t is 0.5 and the result is 25. A
            // near-zero-length segment falls back to the distance from start.
            val t = (((px - sx) * dx + (py - sy) * dy) / lengthSquared).coerceIn(0.0, 1.0)
            sx += dx * t; sy += dy * t
        }
        val ox = px - sx; val oy = py - sy
        return ox * ox + oy * oy
    }

    private fun xyDistance(lhs: TrackPoint3D, rhs: TrackPoint3D): Double =
        hypot((rhs.x - lhs.x).toDouble(), (rhs.y - lhs.y).toDouble())

    private fun logResult(rawCount: Int, cleanedCount: Int, resultCount: Int, extracted: Boolean) { }

    private data class Candidate(
        val startIndex: Int,
        val endIndex: Int,
        val pathLength: Double
    )

    private data class XYBounds(
        val minX: Double, val maxX: Double, val minY: Double, val maxY: Double
    ) {
        val width: Double get() = maxX - minX
        val height: Double get() = maxY - minY
    }

    private val DOUBLE_EPSILON = Math.ulp(1.0)
    private const val MINIMUM_BOUNDS_COVERAGE = 0.88
    private const val MINIMUM_SPATIAL_COVERAGE = 0.94
    private const val MAXIMUM_COVERAGE_SAMPLES = 64
}

/**
 * Entries with fewer than two values are dropped, or fewer than three when requireZ is set; y is
 * negated and a missing z becomes 0 before singleLap runs.
 */
internal fun List<List<Int>>.toSanitizedTrackPoints3D(requireZ: Boolean = false): List<TrackPoint3D> =
    mapNotNull { point ->
        point.takeIf { it.size >= 2 && (!requireZ || it.size >= 3) }?.let {
            TrackPoint3D(it[0].toFloat(), -it[1].toFloat(), it.getOrElse(2) { 0 }.toFloat())
        }
    }.let(TrackOutlineSanitizer::singleLap)
