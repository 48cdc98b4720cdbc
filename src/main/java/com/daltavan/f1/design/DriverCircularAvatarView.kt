/*
 * Draws a circular driver avatar in layers: a clipped circle filled with the team colour, a
 * centred water render image, then either the driver's thumbnail or a one-letter placeholder, and
 * an optional ring border on top. The thumbnail comes from the explicit resourceId or, failing
 * that, a DesignAssets lookup by id, name and code. The fill colour comes from F1EntityCatalog's
 * team surface hex, then fallbackHex, then a dark grey. Children are drawn in order inside the
 * Box, so the border sits above the image.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

@Composable
fun DriverCircularAvatarView(
    driverId: String?,
    code: String?,
    fullName: String?,
    teamId: String? = null,
    teamName: String?,
    fallbackHex: String?,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    logoWidthFactor: Float = 21f / 16f,
    logoHeightFactor: Float = 28f / 16f,
    offsetFactor: Float = 0.205f,
    imageFactor: Float = 0.6f,
    borderColor: Color = Color.White.copy(alpha = 0.1f),
    borderWidth: Dp = 0.6.dp,
    resourceId: Int? = null
) {
    val context = LocalContext.current
    // An explicit resourceId wins, and the lookup runs only when it is null; a null result here
    // selects the text placeholder below.
    val resolvedResourceId = resourceId ?: DesignAssets.driverThumbnailResourceId(
        context = context,
        driverId = driverId,
        driverName = fullName,
        driverCode = code
    )
    val surfaceHex = F1EntityCatalog.teamSurfaceHexFor(teamId = teamId, teamName = teamName)

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                TeamPalette.colorFromHex(
                    hex = surfaceHex ?: fallbackHex,
                    fallbackColor = Color(0xFF1C1C1E)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.water_render),
            contentDescription = null,
            modifier = Modifier.size(size * imageFactor),
            contentScale = ContentScale.Crop
        )

        if (resolvedResourceId != null) {
            Image(
                painter = painterResource(resolvedResourceId),
                contentDescription = null,
                modifier = Modifier
                    .size(size * logoWidthFactor, size * logoHeightFactor)
                    .align(Alignment.Center)
                    .graphicsLayer {
                        translationY = (size * offsetFactor).toPx()
                    },
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = avatarPlaceholderText(code, fullName),
                color = Color.White,
                fontSize = (size.value * 0.44f).coerceAtLeast(12f).sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }

        // A zero or negative width skips the overlay entirely.
        if (borderWidth > 0.dp) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(borderWidth, borderColor, CircleShape)
            )
        }
    }
}

/**
 * Uses the first character of the trimmed code, else of the trimmed full name, in upper case.
 * Blank strings fall through because firstOrNull gives null, so " ver" gives "V" and two missing
 * values give "?".
 */
private fun avatarPlaceholderText(code: String?, fullName: String?): String {
    return code?.trim()?.firstOrNull()?.uppercase()
        ?: fullName?.trim()?.firstOrNull()?.uppercase()
        ?: "?"
}
