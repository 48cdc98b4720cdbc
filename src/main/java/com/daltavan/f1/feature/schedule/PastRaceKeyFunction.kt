/*
 * Turns a key that takes an index and a race into a key of the index alone, looking up the race in
 * items.
 */
package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.RaceSummary

internal class PastRaceKeyFunction(
    private val key: (Int, RaceSummary) -> Any,
    private val items: List<RaceSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
