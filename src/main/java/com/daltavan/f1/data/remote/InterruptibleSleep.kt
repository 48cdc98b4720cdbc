/*
 * Suspends the coroutine for delayMs milliseconds; cancelling the coroutine ends the wait early.
 */
package com.daltavan.f1.data.remote

import kotlinx.coroutines.delay

private suspend fun interruptibleSleep(delayMs: Long) {
    delay(delayMs)
}
