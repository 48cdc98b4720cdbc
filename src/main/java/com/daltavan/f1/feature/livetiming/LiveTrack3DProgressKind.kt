/*
 * Lists the three progress kinds the live timing code tells apart.
 */
package com.daltavan.f1.feature.livetiming

enum class LiveTrack3DProgressKind {
    Qualifying,
    Race,
    Timed,
}
