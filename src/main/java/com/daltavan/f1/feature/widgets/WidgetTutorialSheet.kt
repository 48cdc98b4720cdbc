/*
 * Shows one AndroidWidgetTutorialKind in a modal bottom sheet: a title, an optional looping demo
 * video, then an icon-and-text row for each step. The video appears only when the kind has a raw
 * video resource. Its aspect ratio comes from the first brand in
 * DistributionFeatures.supportedTutorialBrands, falling back to 9:16 when that list is empty.
 * Dismissing the sheet calls onDismiss; the sheet keeps no state of its own.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.config.DistributionFeatures

/**
 * Bottom sheet with one widget tutorial: its title, the demo video of the default device brand
 * (when there is one) and the numbered steps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetTutorialSheet(
    kind: AndroidWidgetTutorialKind,
    onDismiss: () -> Unit,
) {
    // Only the first supported brand is used, and only for its aspect ratio. The value is null
    // when no brand is configured.
    val brand = DistributionFeatures.supportedTutorialBrands.firstOrNull()
    // A null result means this kind has no demo, and the video block below is skipped.
    val videoRes = kind.getVideoRawRes()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1C1C1E)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(kind.titleRes), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (videoRes != null) {
                // AndroidView runs factory only when the view is created, so the player keeps the
                // video resource it started with for as long as it stays in the composition.
                AndroidView(
                    factory = { ctx -> WidgetTutorialVideoPlayerView(ctx, videoRes) },
                    modifier = Modifier.fillMaxWidth(0.6f).height(320.dp).aspectRatio(brand?.aspectRatio ?: (9f / 16f))
                        .align(Alignment.CenterHorizontally),
                )
            }
            // Steps are drawn in list order. Each icon has no content description because the step
            // text next to it carries the meaning.
            kind.steps.forEach { step ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Image(painterResource(step.iconRes), contentDescription = null, modifier = Modifier.size(28.dp))
                    Text(stringResource(step.textRes), color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}
