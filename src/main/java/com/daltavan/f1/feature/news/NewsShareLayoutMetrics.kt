/*
 * Computes the dp sizes for a share screen made of a safe-area header, a card with a fixed aspect
 * ratio, two gaps and a bottom action bar. resolve takes the viewport size, safe-area insets and a
 * tablet flag. It limits each value with fixed floors and caps, then sizes the card by whichever
 * of width and height is tighter. It splits the height left over around the card into a top gap
 * and a bottom spacer.
 */
package com.daltavan.f1.feature.news

internal data class NewsShareLayoutMetrics(
    val cardWidthDp: Float,
    val cardHeightDp: Float,
    val cardScale: Float,
    val headerTopPaddingDp: Float,
    val headerHeightDp: Float,
    val topGapDp: Float,
    val bottomGapDp: Float,
    val bottomMarginDp: Float,
    val buttonWidthDp: Float,
) {
    companion object {
        const val ACTION_CAPSULE_HEIGHT_DP = 56f
        const val ACTION_BAR_HEIGHT_DP = 82f
        const val ACTION_GAP_DP = 24f
        const val ACTION_LABEL_SPACING_DP = 12f

        const val REFERENCE_CARD_WIDTH_DP = 345f
        const val REFERENCE_CARD_HEIGHT_DP = 460f
        /**
         * 345 / 460 = 0.75, so the card height is always its width divided by 0.75.
         */
        const val CARD_ASPECT_RATIO = REFERENCE_CARD_WIDTH_DP / REFERENCE_CARD_HEIGHT_DP
        const val HEADER_HEIGHT_DP = 44f

        fun resolve(
            viewportWidthDp: Float,
            viewportHeightDp: Float,
            safeTopDp: Float,
            safeBottomDp: Float,
            safeLeadingDp: Float,
            safeTrailingDp: Float,
            isTablet: Boolean,
        ): NewsShareLayoutMetrics {
            // Tablets and wide viewports get a larger card and proportionally larger gaps
            val useLandscape = isTablet || viewportWidthDp > 500f
            // The side margin is at least 24dp, or the larger safe side inset if that is bigger,
            // and is applied on both sides.
            val maxHorizontalInset = maxOf(
                maxOf(safeLeadingDp, safeTrailingDp),
                24f,
            )
            val sceneMaxWidth = maxOf(
                180f,
                viewportWidthDp - maxHorizontalInset * 2f,
            )
            val safeTop = maxOf(safeTopDp, 0f)
            val headerTopPadding = HEADER_HEIGHT_DP + safeTop
            val bottomMargin = maxOf(safeBottomDp, 16f) + 12f
            val compactHeight = useLandscape && viewportHeightDp < 780f
            val bottomWeight = if (compactHeight) 14f else 20f
            val minBottomGap = if (compactHeight) 16f else 24f
            val availableHeight = maxOf(
                240f,
                viewportHeightDp - headerTopPadding - ACTION_BAR_HEIGHT_DP - bottomMargin,
            )
            val availableCardHeight = maxOf(220f, availableHeight - bottomWeight - minBottomGap)
            // For example, a 390x844 phone with safe top 47 and safe bottom 34 gives sceneMaxWidth
            // 342 and availableHeight 625. The height limit is 581 * 0.75 = 435.75, so the card is
            // 342 wide by 456 high.
            val cardWidth = minOf(
                if (useLandscape) 480f else 360f,
                minOf(sceneMaxWidth, availableCardHeight * CARD_ASPECT_RATIO),
            )
            val cardHeight = cardWidth / CARD_ASPECT_RATIO
            val cardScale = cardWidth / REFERENCE_CARD_WIDTH_DP

            val adaptiveBottomGap = maxOf(0f, availableHeight - cardHeight)
            val weightRatio = if (useLandscape) 0.42f else 0.34f
            val preferredTopGap = weightRatio * adaptiveBottomGap
            // In landscape the cap is never below preferredTopGap, so topGap is just the larger of
            // bottomWeight and preferredTopGap. On phones it is capped at 64; in the example, 0.34
            // * 169 ≈ 57.5 stays under the cap.
            val weightMax = if (useLandscape) maxOf(56f, preferredTopGap) else 64f
            val topGap = minOf(
                maxOf(bottomWeight, preferredTopGap),
                weightMax,
            )
            // The bottom spacer takes the rest of the spare height but never goes below
            // minBottomGap. In the example that is 169 − 57.5 ≈ 111.5.
            val spacerHeight = maxOf(
                minBottomGap,
                adaptiveBottomGap - topGap,
            )
            // Two buttons with a 24dp gap share at most 315dp, so each is (315 − 24) / 2 = 145.5
            // wide, and never narrower than 100.
            val buttonWidth = maxOf(
                100f,
                (minOf(sceneMaxWidth, 315f) - ACTION_GAP_DP) / 2f,
            )

            return NewsShareLayoutMetrics(
                cardWidthDp = cardWidth,
                cardHeightDp = cardHeight,
                cardScale = cardScale,
                headerTopPaddingDp = safeTop,
                headerHeightDp = HEADER_HEIGHT_DP,
                topGapDp = topGap,
                bottomGapDp = spacerHeight,
                bottomMarginDp = bottomMargin,
                buttonWidthDp = buttonWidth,
            )
        }
    }
}
