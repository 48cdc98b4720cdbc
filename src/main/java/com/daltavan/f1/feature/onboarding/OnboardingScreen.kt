package com.daltavan.f1.feature.onboarding

/** Onboarding destinations: the guide and the driver and team pickers. */
internal enum class OnboardingScreen { Guide, DriverPicker, TeamPicker }
