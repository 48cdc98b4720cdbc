/*
 * Defines one top-level Compose width constant, 560 density-independent pixels.
 */
package com.daltavan.f1.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val BannerMaxWidth: Dp = 560.dp
