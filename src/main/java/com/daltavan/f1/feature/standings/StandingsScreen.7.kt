package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.design.GlassSurface
import com.daltavan.f1.ui.theme.GridOneTypography

/**
 * This control keeps no selection state. A tap only reports the mode, and the highlight moves once
 * the caller passes a new selectedMode.
 */
@Composable
private fun StandingsModeControl(
    selectedMode: StandingsMode,
    onModeSelected: (StandingsMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassSurface(
        modifier = modifier,
        cornerRadius = 18.dp,
        fillColor = Color.Black.copy(alpha = 0.18f),
        rimColor = Color.White.copy(alpha = 0.12f),
    ) {
        // The 2 dp inset keeps the segment pills clear of the glass rim.
        Row(
            modifier = Modifier.padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            StandingsModeSegment(
                label = stringResource(R.string.standings_driver_rankings),
                selected = selectedMode == StandingsMode.Drivers,
                onClick = { onModeSelected(StandingsMode.Drivers) },
            )
            StandingsModeSegment(
                label = stringResource(R.string.standings_constructor_rankings),
                selected = selectedMode == StandingsMode.Constructors,
                onClick = { onModeSelected(StandingsMode.Constructors) },
            )
        }
    }
}

@Composable
private fun StandingsModeSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Both fades share one 220 ms spec, so the fill and the text change together. An unselected
    // segment has a fully transparent fill.
    val bgAlpha by animateFloatAsState(
        targetValue = if (selected) 0.18f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "standingsSegmentBgAlpha",
    )
    val textAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0.60f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "standingsSegmentTextAlpha",
    )

    // Clip comes before background so the fill takes the pill shape, and before clickable so the
    // touch ripple stays inside it. Padding comes last, so the horizontal inset is still part of
    // the tappable area.
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = bgAlpha))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The font is picked from the label text itself. Wrapping is off, so the segment widens to
        // fit the label rather than breaking it.
        Text(
            text = label,
            color = Color.White.copy(alpha = textAlpha),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(label),
            softWrap = false,
            maxLines = 1,
        )
    }
}
