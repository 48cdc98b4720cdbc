/*
 * Sealed event set: Connected and Updated carry a LiveTimingData state, System carries a
 * SystemMessage, and Disconnected carries no data.
 */
package com.daltavan.f1.data.remote

sealed class LiveTimingEvent {
    data class Connected(val state: LiveTimingData) : LiveTimingEvent()
    data class Updated(val state: LiveTimingData) : LiveTimingEvent()
    data class System(val message: SystemMessage) : LiveTimingEvent()
    data object Disconnected : LiveTimingEvent()
}
