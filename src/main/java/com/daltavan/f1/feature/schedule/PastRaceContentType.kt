/*
 * Gives every past-race row a null content type; reading items first makes an out-of-range index
 * throw.
 */
package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.RaceSummary

internal class PastRaceContentType(
    private val items: List<RaceSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
