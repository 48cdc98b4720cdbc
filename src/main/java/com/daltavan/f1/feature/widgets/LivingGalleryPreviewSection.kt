package com.daltavan.f1.feature.widgets

import android.graphics.Typeface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Built lazily, so the typeface is only created the first time this is read.
 */
private val CondensedFontFamily: FontFamily by lazy {
    FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))
}

/** Adds one preview item per living widget kind, followed by the widget settings banner. */
fun LazyListScope.livingGalleryPreviewItems(onWidgetSettingsClick: () -> Unit) {
    // Previews appear in enum declaration order, and the first entry gets the extra top padding.
    LivingGalleryPreviewKind.entries.forEachIndexed { index, kind ->
        item(key = "living_preview_${kind.name}") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .then(
                        // Extra top spacing before the first preview only.
                        if (index == 0) {
                            Modifier.padding(top = 16.dp)
                        } else {
                            Modifier
                        },
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LivingPreviewBackdrop {
                    // This `when` has no else branch, so a new kind will not compile until a
                    // backdrop is mapped here.
                    when (kind) {
                        LivingGalleryPreviewKind.SCHEDULE_SINGLE -> ScheduleSinglePreviewBackdrop()
                        LivingGalleryPreviewKind.COUNTDOWN -> CountdownPreviewBackdrop()
                        LivingGalleryPreviewKind.SCHEDULE_LIST -> ScheduleListPreviewBackdrop()
                        LivingGalleryPreviewKind.STANDINGS -> StandingsPreviewBackdrop()
                    }
                }
                Text(
                    text = stringResource(kind.labelResId),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Added once after every preview, so the banner always comes last in the list.
    item(key = "living_preview_settings_banner") {
        WidgetSettingsBanner(
            onWidgetSettingsClick,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
