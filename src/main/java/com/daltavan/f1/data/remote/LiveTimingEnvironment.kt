/*
 * Names the two live timing environments, Production and Mock.
 */
package com.daltavan.f1.data.remote

enum class LiveTimingEnvironment {
    Production,
    Mock,
}
