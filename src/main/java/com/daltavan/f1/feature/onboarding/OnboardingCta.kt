/*
 * OnboardingCta has three values, whose ordinals and compareTo follow the order PickDriver,
 * PickTeam, Done.
 */
package com.daltavan.f1.feature.onboarding

enum class OnboardingCta { PickDriver, PickTeam, Done }
