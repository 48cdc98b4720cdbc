/*
 * Holds one constructor standing together with a list of driver standings, with no limit on the
 * list's size.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

data class FavoriteTeamBattleData(
    val standing: ConstructorStanding,
    val drivers: List<DriverStanding>
)
