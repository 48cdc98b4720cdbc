package com.daltavan.f1.feature.schedule

/**
 * 赛程页下半区列表的展示模式：[Upcoming] 尚未开始的分站；[Finished] 已结束分站。
 */
enum class ScheduleDisplayMode { Upcoming, Finished }
