/*
 * Supplies a Compose Alignment whose placement is delegated entirely to calculateLoginBgOffset.
 */
package com.daltavan.f1.feature.auth

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/** 画面下端合わせ Alignment 実体 */
internal object LoginBgArtworkBottomAlignmentImpl : Alignment {
    /**
     * Layout direction is ignored, so the offset is identical in right-to-left layouts.
     */
    override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection) =
        calculateLoginBgOffset(size, space)
}
