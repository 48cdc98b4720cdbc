package com.daltavan.f1.feature.livetiming

/** The session families the live card and notification tell apart. */
enum class LivingSessionKind {
    Practice,
    SprintQualifying,
    Qualifying,
    Sprint,
    Race,
}
