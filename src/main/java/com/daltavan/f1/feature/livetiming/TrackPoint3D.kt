/*
 * Immutable point holding float x, y and z coordinates.
 */
package com.daltavan.f1.feature.livetiming

data class TrackPoint3D(val x: Float, val y: Float, val z: Float)
