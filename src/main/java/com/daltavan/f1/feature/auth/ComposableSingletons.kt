/*
 * Keeps one stored close-label lambda and exposes it as a RowScope extension for row-based bars.
 */
package com.daltavan.f1.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 共通 Composable シングルトン */
internal object ComposableSingletons {
    /**
     * Created once with the object, so each WebViewCloseLabel call reuses this same lambda
     * instance.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("✕", color = Color.White, fontSize = 20.sp)
    }
}

@Composable
internal fun RowScope.WebViewCloseLabel() = ComposableSingletons.closeLabel(this)
