/*
 * Carries a retry delay in seconds for when a live session cannot be obtained.
 */
package com.daltavan.f1.data.remote

internal class SessionUnavailableException(val retryAfterSeconds: Int) : Exception("Live session unavailable")
