/*
 * Names three icon kinds for result metrics, usable only within this file.
 */
package com.daltavan.f1.feature.sessionresults

private enum class ResultMetricIcon {
    Clock,
    Distance,
    LeaderGap,
}
