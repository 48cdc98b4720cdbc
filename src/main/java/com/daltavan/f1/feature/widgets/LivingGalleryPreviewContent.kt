/*
 * Maps each gallery preview kind to the Android preview card composable that draws it. The when
 * covers every enum entry, so adding a kind fails compilation until a branch is added here.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.runtime.Composable

@Composable
internal fun LivingGalleryPreviewContent(kind: LivingGalleryPreviewKind) {
    when (kind) {
        LivingGalleryPreviewKind.PRACTICE -> AndroidLivingPracticePreviewCard()
        LivingGalleryPreviewKind.QUALIFYING -> AndroidLivingQualifyingPreviewCard()
        LivingGalleryPreviewKind.RACE -> AndroidLivingRacePreviewCard()
        // Countdown and waiting share one card; the flag selects the countdown variant.
        LivingGalleryPreviewKind.COUNTDOWN -> AndroidLivingWaitingPreviewCard(true)
        LivingGalleryPreviewKind.WAITING -> AndroidLivingWaitingPreviewCard(false)
        LivingGalleryPreviewKind.FINISHED -> AndroidLivingResultPreviewCard()
    }
}
