/*
 * Maps one favorite-driver round result onto the team medium widget's round source type.
 */
package com.daltavan.f1.feature.widgets

internal data class FavoriteDriverMediumRound(
    val meetingId: Int,
    val round: Int,
    val totalPoints: Double?,
    val pointsStatus: String,
    val didNotFinish: Boolean,
) {
    /**
     * The id is built from round alone, so round 5 gives "favorite-driver-medium-5".
     */
    fun toWidgetRoundSource(): TeamMediumRoundSource =
        TeamMediumRoundSource(
            "favorite-driver-medium-$round",
            round,
            totalPoints,
            pointsStatus,
            didNotFinish,
        )
}
