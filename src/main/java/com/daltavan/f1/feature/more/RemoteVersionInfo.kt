/*
 * Holds a remote version string and an optional download URL, which is null by default.
 */
package com.daltavan.f1.feature.more

data class RemoteVersionInfo(val version: String, val downloadUrl: String? = null)
