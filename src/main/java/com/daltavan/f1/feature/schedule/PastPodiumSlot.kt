package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.SessionResult

/** 已完结场次：榜单展示的一名车手（名次 + 车手）。 */
internal data class PastPodiumSlot(val position: Int, val driver: SessionResult?)
