/*
 * Holds the GLB bytes and the optional IBL bytes, which are null when unread.
 */
package com.daltavan.f1.feature.more

import androidx.compose.runtime.Immutable

@Immutable
internal class MembershipLogoAssets(
    val glbBytes: ByteArray,
    val iblBytes: ByteArray?,
)
