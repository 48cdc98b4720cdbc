/*
 * Binds one constructor standing to the click callback, so a no-argument call reports that
 * standing.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStanding

class ConstructorRowClick(
    private val onConstructorClick: (ConstructorStanding) -> Unit,
    private val standing: ConstructorStanding,
) : () -> Unit {
    override fun invoke() {
        onConstructorClick(standing)
    }
}
