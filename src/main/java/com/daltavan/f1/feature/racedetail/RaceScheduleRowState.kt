/*
 * Marks a race schedule row as completed, upcoming or live.
 */
package com.daltavan.f1.feature.racedetail

internal sealed class RaceScheduleRowState {
    object Completed : RaceScheduleRowState()
    object Upcoming : RaceScheduleRowState()
    object Live : RaceScheduleRowState()
}
