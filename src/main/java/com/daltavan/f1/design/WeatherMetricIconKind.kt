/*
 * Gives each weather detail metric its own constant, five in all.
 */
package com.daltavan.f1.design

// --- 天气明细行：小色块图标（气温/降雨概率/风速/降雨量/风向）---
/** 小色块图标语义 */
enum class WeatherMetricIconKind {
    Temperature,
    RainChance,
    Wind,
    Rainfall,
    Direction
}
