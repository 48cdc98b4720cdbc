/*
 * Lists the kinds of session a race reminder can target.
 */
package com.daltavan.f1.notification

enum class RaceSessionType {
    Practice1,
    Practice2,
    Practice3,
    Qualifying,
    Sprint,
    SprintShootout,
    Race,
}
