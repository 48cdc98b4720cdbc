/*
 * Selects whether standings show drivers or constructors.
 */
package com.daltavan.f1.feature.standings

enum class StandingsMode {
    Drivers,
    Constructors,
}
