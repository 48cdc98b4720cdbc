package com.daltavan.f1.feature.schedule

/**
 * 折叠后 metadata 的呈现层级。
 */
private enum class ScheduleRaceMetadataLayer { Full, DateOnly, SprintOnly }
