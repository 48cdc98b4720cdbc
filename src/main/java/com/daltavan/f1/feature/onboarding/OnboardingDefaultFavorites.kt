package com.daltavan.f1.feature.onboarding

/**
 * Default-favorite driver/team. Either side may be null.
 */
data class OnboardingDefaultFavorites(
    val driverId: String?,
    val teamId: String?,
)
