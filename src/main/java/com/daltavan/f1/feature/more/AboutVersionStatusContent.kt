/*
 * Passes the current value of a shared version-status state, together with a language code, to
 * VersionStatus.
 */
package com.daltavan.f1.feature.more

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AboutVersionStatusContent(
    private val languageCode: String,
    private val versionStatus: MutableState<VersionUpdateStatus>,
) {
    @Composable
    operator fun invoke() {
        // Reading value inside a composable makes this call recompose when the shared state
        // changes.
        VersionStatus(versionStatus.value, languageCode);
    }
}
