/*
 * An exception type that carries only a message, with no cause.
 */
package com.daltavan.f1.data.auth

class SessionExpiredException(message: String) : Exception(message)
