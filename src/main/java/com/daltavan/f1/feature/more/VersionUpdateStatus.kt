/*
 * Closed set of update states, so a when over them needs no else branch.
 */
package com.daltavan.f1.feature.more

internal sealed interface VersionUpdateStatus {
    data object Disabled : VersionUpdateStatus
    data object Unknown : VersionUpdateStatus
    data object UpToDate : VersionUpdateStatus

    /**
     * Only state carrying data; downloadUrl may be omitted and then stays null.
     */
    data class UpdateAvailable(
        val remoteVersion: String,
        val downloadUrl: String? = null
    ) : VersionUpdateStatus
}
