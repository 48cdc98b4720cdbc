/*
 * Each beginConnection or invalidate raises a generation number, so isCurrent returns false for
 * every earlier token; all three methods share one lock.
 */
package com.daltavan.f1.data.remote

internal class LiveTimingConnectionGuard {
    private var generation = 0L

    @Synchronized
    fun beginConnection(): Long {
        generation += 1
        return generation
    }

    @Synchronized
    fun invalidate() {
        generation += 1
    }

    @Synchronized
    fun isCurrent(candidate: Long): Boolean = candidate == generation
}
