/*
 * Waits 200 ms, then passes the chosen team's id and name to onTeamSelected.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.coroutines.delay

internal suspend fun selectTeamAfterDelay(
    onTeamSelected: (String, String) -> Unit,
    teamId: String,
    teamName: String,
) {
    delay(200L)
    onTeamSelected(teamId, teamName)
}
