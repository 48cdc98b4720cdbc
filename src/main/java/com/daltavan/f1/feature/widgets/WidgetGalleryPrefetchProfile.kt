package com.daltavan.f1.feature.widgets

import com.daltavan.f1.auth.LoginService

/**
 * Fetches the user profile when a login service is available; the result is ignored.
 */
suspend fun prefetchProfile(loginService: LoginService?) {
    // A null login service skips the fetch without raising an error.
    loginService?.fetchProfile()
}
