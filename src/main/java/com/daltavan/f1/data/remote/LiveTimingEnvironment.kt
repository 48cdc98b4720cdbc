package com.daltavan.f1.data.remote

internal enum class LiveTimingEnvironment {
    Production,
    Mock,
}
