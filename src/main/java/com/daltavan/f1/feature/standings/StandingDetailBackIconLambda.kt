/*
 * Provides a reusable composable back-arrow icon tinted white.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Stored as a lambda so it can be passed as icon content; with a null contentDescription it has no
 * spoken label of its own.
 */
internal val StandingDetailBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = null,
        tint = Color.White
    )
}
