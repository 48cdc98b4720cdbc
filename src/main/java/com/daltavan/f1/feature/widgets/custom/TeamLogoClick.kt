/*
 * Click handler for a team logo cell that passes a TeamLogo element, built from the constructor
 * standing's teamId, to onSelect.
 */
package com.daltavan.f1.feature.widgets.custom

import com.daltavan.f1.data.repository.ConstructorStanding

internal class TeamLogoClick(
    private val onSelect: (CustomWidgetElement) -> Unit,
    private val team: ConstructorStanding
) : Function0<Unit> {
    override fun invoke() {
        onSelect(CustomWidgetElement.TeamLogo(team.teamId))
    }
}
