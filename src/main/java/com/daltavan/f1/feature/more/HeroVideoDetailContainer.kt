/*
 * A shared frame for the detail pages. A black full-screen Box holds one vertically scrolling
 * column: first a gradient header with the title and an optional hero detail, then the caller's
 * content. The back button is laid over the top-left corner. Because the button is a sibling drawn
 * after the scrolling column, it stays fixed while the header and content scroll beneath it.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneTypography

/**
 * Detail page frame: back button, a hero header with the page title (and an optional detail such
 * as the logout button under it), then the scrolling page content.
 */
@Composable
internal fun HeroVideoDetailContainer(
    title: String,
    onBack: () -> Unit,
    heroDetail: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // One scroll state covers both the header and the content, so the title scrolls away with
        // the page instead of staying pinned.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The header's padding sits below the status-bar inset, just as the button's does. The
            // title starts 72 dp below the inset, while the button ends at 8 + 36 = 44 dp, which
            // leaves a 28 dp gap between the two.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xFF2A2A2A), Color.Black)))
                    .statusBarsPadding()
                    .padding(top = 72.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.montserratOrMiSans(title),
                )
                // Nothing is drawn when heroDetail is null. spacedBy only places gaps between
                // items that are present, so no stray 16 dp gap follows the title.
                heroDetail?.invoke()
            }
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                content()
                // The bottom spacer keeps the last content item 32 dp clear of the screen's edge
                // when the page is scrolled to the end.
                Spacer(Modifier.height(32.dp))
            }
        }
        // Placed after the column, so it draws on top of the content. Its own statusBarsPadding
        // keeps it below the status bar, as the header does.
        DetailBackButton(
            onBack,
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp),
        )
    }
}

/** The detail pages' back button: a 36 dp rounded square with the back arrow. */
@Composable
internal fun DetailBackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so alignment and padding passed in by a page move
    // the button without changing its 36 dp size. The clickable comes after size and clip, so the
    // touch area is exactly the rounded square.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}
