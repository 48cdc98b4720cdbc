/*
 * Shows a banner title in bold white 24 sp text, at most two lines, with the font family chosen by
 * language.
 */
package com.daltavan.f1.feature.more

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.daltavan.f1.ui.theme.GridOneFonts

private class TopBannerTitle(
    private val isChinese: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, page: Int) {
        // page is passed straight to stringResource, so it must hold a string resource id, not a
        // slide index.
        Text(
            text = stringResource(page),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (isChinese) GridOneFonts.miSans else GridOneFonts.montserrat,
            lineHeight = 28.sp,
            maxLines = 2,
        )
    }
}
