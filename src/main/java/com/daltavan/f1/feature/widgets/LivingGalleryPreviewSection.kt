/*
 * Builds the living-widget preview gallery: a lazy-list extension adds one item per
 * `LivingGalleryPreviewKind` entry plus a closing settings banner, and each item wraps
 * `LivingGalleryPreviewContent(kind)` in a shared glowing backdrop with a caption. The public
 * preview cards (practice, qualifying, race, waiting and result) all draw inside one fixed-height
 * notification shell and fill it with sample drivers that are built once and remembered. Driver
 * rows, status text, the segmented race bar and driver avatars are shared helpers. Avatars are
 * bitmaps from `LiveTimingMirrorRenderer`, and the car's slot on the race bar comes from
 * `LiveTimingMirrorLayoutRules`. Every text uses one of two styles that turn off Android font
 * padding, so the tight 20–22dp rows can fit.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver
import androidx.compose.ui.text.style.TextOverflow
import com.daltavan.f1.notification.LiveTimingMirrorLayoutRules
import java.util.Locale
import androidx.compose.ui.graphics.ColorFilter
import kotlin.Triple
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import com.daltavan.f1.notification.LiveTimingMirrorRenderer
import kotlin.math.roundToInt

/**
 * Built on first access and then shared by every composable here, so the platform `Typeface` is
 * created once per process, not once per recomposition.
 */
private val CondensedFontFamily: FontFamily by lazy {
    FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))
}

/** Adds one preview item per living widget kind, followed by the widget settings banner. */
fun LazyListScope.livingGalleryPreviewItems(onWidgetSettingsClick: () -> Unit) {
    // The item order follows the enum's declaration order. The index is needed only to give the
    // first preview its extra top padding.
    LivingGalleryPreviewKind.entries.forEachIndexed { index, kind ->
        item(key = "living_preview_${kind.name}") {
            // The 12dp spacing separates the backdrop from its caption. The horizontal padding
            // applies to both, so the caption stays centred under the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .then(
                        // Extra top spacing before the first preview only.
                        if (index == 0) {
                            // With index 0, the modifier chain becomes fillMaxWidth, horizontal
                            // 10dp, then top 16dp. Every later item gets the empty `Modifier`,
                            // which leaves the chain unchanged.
                            Modifier.padding(top = 16.dp)
                        } else {
                            Modifier
                        },
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The backdrop draws its glows first and the card content on top of them.
                LivingPreviewBackdrop {
                    LivingGalleryPreviewContent(kind)
                }
                // The caption text comes from the kind's own string resource, so adding a kind
                // also requires a label for it.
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
    // Emitted after the loop, so the banner always sits below every preview, whatever the number
    // of kinds.
    item(key = "living_preview_settings_banner") {
        WidgetSettingsBanner(
            onWidgetSettingsClick,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

private enum class LivingPalette(val accent: Color) {
    F1(Color(0xFFE63946)),
    RACE(Color(0xFF0DE1C1)),
    QUALI(Color(0xFF9C27B0))
}

data class LivingGalleryRace(
    val nameEn: String,
    val flagEmoji: String,
    val dimLine: String,
    val brightLine: String,
    val dimMillis: Long,
    val brightMillis: Long,
    val accent: Color
)

/**
 * Wraps any preview in a rounded, dark gradient panel with two soft coloured glows behind it. The
 * glows are clipped to the 28dp corners because `clip` comes before everything drawn inside.
 */
@Composable
private fun LivingPreviewBackdrop(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF1F232D), Color(0xFF101217))
                )
            )
    ) {
        // Box measures every child, and the glows have fixed sizes, so the backdrop is at least as
        // tall as the larger 150dp glow even when `content` is shorter. `offset` moves only where
        // the glow is drawn, not its measured size. That pushes part of it past the top-left edge,
        // where the outer clip cuts it off.
        Box(
            modifier = Modifier
                .size(140.dp)
                .offset(x = (-30).dp, y = (-20).dp)
                .blur(35.dp)
                .background(Color(0x2E3A7BFF), CircleShape)
        )
        // `blur` comes before `background` in the chain, so it softens the circle that follows
        // into a glow. `BottomEnd` plus a positive offset lets this glow spill past the
        // lower-right corner.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(150.dp)
                .offset(x = 30.dp, y = 20.dp)
                .blur(40.dp)
                .background(Color(0x249B4DFF), CircleShape)
        )
        // Declared last, so the card draws above both glows. The 8dp padding leaves a rim of the
        // backdrop visible around the card.
        Box(modifier = Modifier.fillMaxWidth().padding(8.dp)) { content() }
    }
}

/**
 * Fixed at 158dp tall, whatever the card puts inside it. Every card lays itself out against that
 * height.
 */
@Composable
private fun AndroidLivingNotificationShell(color: Color, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(158.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF0B0D11))
            .border(0.75.dp, Color(0x1FFFFFFF), RoundedCornerShape(24.dp))
    ) {
        // The tint fades from `color` at 35% alpha down to transparent over the top 64% of the
        // shell. It is drawn before `content`, so the text and images sit on top of it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.64f)
                .background(Brush.verticalGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
        )
        // The content is not padded here. Each card adds its own padding inside the shell.
        content()
    }
}

/**
 * Returns a `RowScope` lambda rather than drawing directly, so the caller decides which Row holds
 * it. Any digit in the value switches it to the monospace family, so '1:28.540' is monospaced and
 * 'Soft' is not.
 */
private fun compactRow(label: String, value: String): @Composable RowScope.() -> Unit = {
    val monospaced = value.any { it.isDigit() }
    LivingRow(label, value, 11.sp, valueMonospaced = monospaced)
}

/** A label on the left and its value on the right, the value bold. */
@Composable
private fun RowScope.LivingRow(label: String, value: String, fontSize: TextUnit, valueMonospaced: Boolean) {
    // With `weight(1f)`, the label gets only the width left after the value is measured. A long
    // label is cut at one line, while the value keeps its full width.
    Text(
        text = label,
        modifier = Modifier.weight(1f),
        color = Color(0xB3FFFFFF),
        fontSize = fontSize,
        maxLines = 1,
        style = noPadTextStyle(),
    )
    // No weight, so this text is measured first at its natural width and sits at the right end of
    // the row.
    Text(
        text = value,
        color = Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = if (valueMonospaced) FontFamily.Monospace else null,
        maxLines = 1,
        style = noPadTextStyle(),
    )
}

// Practice preview card of the living gallery: the notification shell holds the track image,
// the session timer and the rows of the leading drivers.
@Composable
internal fun AndroidLivingPracticePreviewCard() {
    // `remember` keeps this list across recompositions, so the avatar caches below see the same
    // driver objects. Only the leader gets a best-lap time, and the others get a gap.
    val drivers = remember {
        listOf(
            sampleDriver(1, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", "S", "1:28.540"),
            sampleDriver(2, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", "S", gapToAhead = "+0.184"),
            sampleDriver(3, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", "M", gapToAhead = "+0.291"),
            sampleDriver(4, "81", "PIA", "Oscar Piastri", "McLaren", "#FF8000", "S", gapToAhead = "+0.405")
        )
    }
    // The shell tint uses the same colour value as the leader's team colour string.
    AndroidLivingNotificationShell(Color(0xFFFF8000)) {
        // After the 10dp spacer, the two columns split the remaining width 41:59 through their
        // weights.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The two `weight(1f)` spacers split the leftover height equally. The session label
            // and timer therefore sit midway between the track image at the top and the status
            // line at the bottom.
            Column(
                modifier = Modifier.weight(0.41f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top
            ) {
                Image(
                    painter = painterResource(R.drawable.widget_track_suzuka),
                    contentDescription = null,
                    modifier = Modifier.size(width = 48.dp, height = 32.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "FP1",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    maxLines = 1,
                    style = noPadTextStyle()
                )
                // The tabular style plus the condensed family keeps each digit of a ticking timer
                // the same width, so the text does not jitter.
                Text(
                    text = "42:18",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontFamily = CondensedFontFamily,
                    fontSize = 25.sp,
                    maxLines = 1,
                    style = tabularNumberStyle()
                )
                Spacer(modifier = Modifier.weight(1f))
                // Passing `null` keeps the status text white and hides the flag icon (see
                // `AndroidLivingStatusText`).
                AndroidLivingStatusText(text = stringResource(R.string.widget_live_preview_in_progress), color = null)
            }
            // A fixed gap. It is taken from the width before the weighted columns share what
            // remains.
            Spacer(modifier = Modifier.width(10.dp))
            // The rows are centred vertically. Four 22dp rows plus three 4dp gaps make 100dp,
            // inside the 130dp left after the shell's 14dp top and bottom padding.
            Column(
                modifier = Modifier.weight(0.59f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center
            ) {
                // The leader shows its best lap, the others their gap to the car ahead.
                drivers.forEachIndexed { index, driver ->
                    AndroidLivingDriverRow(
                        driver = driver,
                        value = if (index == 0) driver.bestLapTime else driver.gapToAhead,
                        highlighted = index == 0,
                        height = 22.dp,
                        bottomPadding = if (index < drivers.lastIndex) 4.dp else 0.dp
                    )
                }
            }
        }
    }
}

/**
 * Qualifying preview: the track, session and timer on the left, the top three on the right, and a
 * red strip along the bottom that lists the drivers in the elimination zone.
 */
@Composable
internal fun AndroidLivingQualifyingPreviewCard() {
    // The leader shows its best lap and the rest show gaps, as in the practice card. Here, though,
    // no row is highlighted.
    val qualifyingDrivers = remember {
        listOf(
            sampleDriver(1, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", "S", "1:27.912"),
            sampleDriver(2, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", "S", gapToAhead = "+0.095"),
            sampleDriver(3, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", "S", gapToAhead = "+0.163"),
        )
    }
    // These entries have an empty tyre compound and are always drawn with `highlighted = false`,
    // so the avatar renderer is told not to show a tyre.
    val eliminated = remember {
        listOf(
            sampleDriver(11, "10", "GAS", "Pierre Gasly", "Alpine", "#FF87BC", ""),
            sampleDriver(12, "14", "ALO", "Fernando Alonso", "Aston Martin", "#229971", ""),
            sampleDriver(13, "18", "STR", "Lance Stroll", "Aston Martin", "#229971", ""),
        )
    }
    AndroidLivingNotificationShell(color = Color(0xFF3671C6)) {
        // Unlike the practice card, this one stacks the columns above a bottom strip, so the top
        // Row takes `weight(1f)`: 158dp minus 22dp of padding, the 4dp spacer and the 34dp strip
        // leaves 98dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
        ) {
            // `weight(1f)` on this Row requires a Column parent. It gives the Row whatever height
            // the fixed-height siblings leave over.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Same 41:59 split and equal-spacer centring as the practice card, with a 12dp gap
                // between the columns instead of 10dp.
                Column(
                    modifier = Modifier
                        .weight(0.41f)
                        .fillMaxHeight(),
                ) {
                    Image(
                        painter = painterResource(R.drawable.widget_track_silverstone),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp, 30.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "Q2",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = noPadTextStyle(),
                    )
                    Text(
                        text = "08:15",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = CondensedFontFamily,
                        maxLines = 1,
                        style = tabularNumberStyle(),
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    AndroidLivingStatusText(
                        text = stringResource(R.string.widget_live_preview_in_progress),
                        color = null,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Three 20dp rows plus two 6dp gaps make 72dp, which is centred within the 98dp
                // Row.
                Column(
                    modifier = Modifier
                        .weight(0.59f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // `index < lastIndex` leaves out the bottom padding after the last row, so the
                    // spacing stays symmetric when the column centres the group.
                    qualifyingDrivers.forEachIndexed { index, driver ->
                        AndroidLivingDriverRow(
                            driver = driver,
                            value = if (index == 0) driver.bestLapTime else driver.gapToAhead,
                            highlighted = false,
                            height = 20.dp,
                            bottomPadding = if (index < qualifyingDrivers.lastIndex) 6.dp else 0.dp,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // `Arrangement.End` pushes the red pill to the right edge. The pill is only as wide as
            // its contents.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before the background, so the red fill takes the 12dp rounded
                // shape. The horizontal padding comes after both, so it insets the contents inside
                // the fill.
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x66FF0000))
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A two-line block: a range label above a dimmed caption from resources. It
                    // sits to the left of the driver chips.
                    Column {
                        Text(
                            text = "11-13",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = CondensedFontFamily,
                            maxLines = 1,
                            style = tabularNumberStyle(),
                        )
                        Text(
                            text = stringResource(R.string.widget_live_preview_elim_label),
                            color = Color(0x80FFFFFF),
                            fontSize = 8.sp,
                            maxLines = 1,
                            style = noPadTextStyle(),
                        )
                    }
                    // Each chip is preceded by an 8dp spacer, including the first, which separates
                    // it from the range label. The pill grows by one spacer and one chip per
                    // entry.
                    eliminated.forEach { driver ->
                        Spacer(modifier = Modifier.width(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 20dp avatar with `highlighted = false`, so the tyre is hidden. The
                            // default 14dp `ringWidth` still reaches the renderer as
                            // `badgeSizeDp`.
                            LivingDriverAvatarImage(
                                driver = driver,
                                size = 20.dp,
                                highlighted = false,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = driver.tla,
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = noPadTextStyle(),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Race preview card: lap count, status line, podium gaps and avatars, and a race bar
// with the car image placed at the current race fraction.
@Composable
fun AndroidLivingRacePreviewCard() {
    val drivers = remember {
        listOf(
            sampleDriver(1, "4", "NOR", "Norris", "McLaren", "#FF8000", "H", gapToAhead = ""),
            sampleDriver(2, "1", "VER", "Verstappen", "Red Bull Racing", "#3671C6", "H", gapToAhead = "+1.428"),
            sampleDriver(3, "16", "LEC", "Leclerc", "Ferrari", "#E80020", "M", gapToAhead = "+4.106"),
        )
    }
    // This matches the '34' and '/57' shown in the header. It drives both the bar fill and the car
    // position, so the three values have to change together.
    val fraction = 34f / 57f
    val accent = Color(0xFFFF8000)

    AndroidLivingNotificationShell(accent) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.widget_live_preview_session_race),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "34",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = CondensedFontFamily,
                    maxLines = 1,
                    style = tabularNumberStyle(),
                )
                Text(
                    "/57",
                    color = Color(0xB3FFFFFF),
                    fontSize = 12.sp,
                    fontFamily = CondensedFontFamily,
                    maxLines = 1,
                    style = tabularNumberStyle(),
                )
            }
            Spacer(Modifier.height(1.dp))
            AndroidLivingStatusText(
                text = stringResource(R.string.widget_live_preview_in_progress),
                color = null,
            )
            // Two Rows are stacked in this 68dp Box. The first holds the gap labels and hairlines,
            // and the second, drawn later and so on top, holds the avatars and names.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .padding(top = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The weights are 1, 2, 2 and 1, for a total of 6. The gap columns span 1/6–3/6
                // and 3/6–5/6 of the width, so each one is centred on the border between two of
                // the three equal avatar columns below it.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The edge spacers shift the gap columns by half an avatar column, so each
                    // hairline runs from one avatar's centre (1/6) to the next one's (3/6).
                    Spacer(Modifier.weight(1f))
                    // `drop(1)` skips the leader, whose `gapToAhead` is empty. Two gap columns
                    // remain for three drivers.
                    drivers.drop(1).forEach { d ->
                        Column(
                            modifier = Modifier
                                .weight(2f)
                                .padding(top = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                d.gapToAhead,
                                color = Color.White,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = CondensedFontFamily,
                                maxLines = 1,
                                style = tabularNumberStyle(),
                            )
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(Color(0x2EFFFFFF)),
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
                // Three `weight(1f)` columns, one per driver, each a third of the width. This Row
                // is declared after the gap row, so where the two overlap, its avatars draw over
                // the hairlines.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 8dp top padding starts the avatars below the gap labels, which start at
                    // 2dp.
                    drivers.forEach { d ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(top = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // `highlighted = true` asks the renderer to show the tyre. The ring
                            // width is narrower than the default 14dp.
                            LivingDriverAvatarImage(
                                driver = d,
                                size = 34.dp,
                                highlighted = true,
                                ringWidth = 12.5.dp,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The position and name are laid out as a pair, and only the name
                                // is ellipsised. A long name therefore shortens without pushing
                                // the number out of view.
                                Text(
                                    "${d.position}",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = CondensedFontFamily,
                                    style = noPadTextStyle(),
                                )
                                Spacer(Modifier.width(2.dp))
                                Text(
                                    d.fullName,
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = noPadTextStyle(),
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // `remember` has no key here, because `fraction` is a fixed value for the life of this
            // composable. If it ever becomes a parameter, it must become the key, or the car will
            // stay at its first slot.
            val slotIndex = remember { LiveTimingMirrorLayoutRules.resolveCarSlotIndex(fraction) }
            // The bar is 12dp tall and centred in this 28dp Box. The 28dp car image in the Row
            // below covers the Box's full height, so it rides over the bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The bar fills about 0.596 × 55 ≈ 32.8 segments, which rounds to 33 filled
                // segments out of 55.
                SegmentedRaceBarCanvas(
                    progress = fraction,
                    color = accent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .align(Alignment.Center),
                )
                // The car has a fixed width, so the two spacers share what is left in the ratio
                // `slotIndex : (CAR_SLIDER_STEPS − slotIndex)`. That puts the car's left edge at
                // `slotIndex / CAR_SLIDER_STEPS` of the free width.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Compose rejects a weight of zero or less, so the leading spacer is left out
                    // when `slotIndex` is 0, and the car then sits flush left.
                    if (slotIndex > 0) Spacer(Modifier.weight(slotIndex.toFloat()))
                    // This image is measured before the weighted spacers and keeps its full
                    // 56×28dp size.
                    Image(
                        painter = painterResource(R.drawable.team_hero_mclaren_04),
                        contentDescription = null,
                        modifier = Modifier.size(56.dp, 28.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // With `slotIndex` equal to `CAR_SLIDER_STEPS`, this value is 0, the trailing
                    // spacer is dropped, and the car sits flush right.
                    val slotsAfterCar = LiveTimingMirrorLayoutRules.CAR_SLIDER_STEPS - slotIndex
                    if (slotsAfterCar > 0) Spacer(Modifier.weight(slotsAfterCar.toFloat()))
                }
            }
        }
    }
}

// Waiting-state preview card: session header, track image, and either a
// countdown or a waiting hint at the bottom.
@Composable
internal fun AndroidLivingWaitingPreviewCard(isCountdown: Boolean) {
  // Both colour names resolve to white. They are kept as separate values so the text and the
  // countdown digits can change colour on their own.
  val textSecondary = Color.White
  val iconEmblem = Color.White
  // One flag chooses all three things that vary: the track image, the Grand Prix title and the
  // bottom block. The countdown case always pairs Suzuka with the Japan title.
  val trackRes = if (isCountdown) R.drawable.track_suzuka_1x else R.drawable.track_shanghai_1x
  val gpRes =
    if (isCountdown) {
      R.string.widget_live_preview_gp_japan
    } else {
      R.string.widget_live_preview_gp_shanghai
    }

  AndroidLivingNotificationShell(
    Color(0xFF810A18),
  ) {
    // The three children align to the top, centre and bottom of the same Box, so they can overlap.
    // The centred 108dp map inside the 136dp padded area may run behind the header or over it,
    // because a later child draws on top of an earlier one.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
    ) {
      // 1. Header overlay at the top
      Column(
        modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // `Locale.ROOT` gives the same uppercasing in every locale, so, for example, a Turkish
        // device does not turn 'i' into a dotted capital.
        Text(
          text = stringResource(R.string.widget_live_preview_session_race).uppercase(Locale.ROOT),
          color = textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = CondensedFontFamily,
          letterSpacing = 0.96.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = noPadTextStyle(),
        )

        Text(
          text = stringResource(gpRes).uppercase(Locale.ROOT),
          color = textSecondary,
          fontSize = 21.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = CondensedFontFamily,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = noPadTextStyle(),
        )
      }

      // 2. Map Image Overlay in the Center
      Image(
        painter = painterResource(trackRes),
        contentDescription = null,
        modifier = Modifier
          .size(108.dp)
          .align(Alignment.Center)
          .padding(top = 4.dp),
        contentScale = ContentScale.Fit,
      )

      // 3. Waiting / Countdown Overlay
      Column(
        modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The countdown is sample text. In the other case, an icon and a hint string from
        // resources take its place.
        if (isCountdown) {
          Text(
            text = stringResource(R.string.widget_live_preview_starts_in),
            color = textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
          )
          Spacer(modifier = Modifier.height(1.dp))
          // Tabular digits keep 'HH:MM:SS' at a constant width as the time counts down.
          Text(
            text = "02:18:45",
            color = iconEmblem,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = CondensedFontFamily,
            maxLines = 1,
            style = tabularNumberStyle(),
          )
        } else {
          // The icon is a fixed 14dp and the hint is limited to one line. The pair is centred as a
          // unit.
          Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Image(
              painter = painterResource(R.drawable.live_activity_icon_waiting),
              contentDescription = null,
              modifier = Modifier.size(14.dp),
              contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
              text = stringResource(R.string.widget_live_preview_waiting_hint),
              color = textSecondary,
              fontSize = 11.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 1,
              style = noPadTextStyle(),
            )
          }
        }
      }
    }
  }
}

// Preview card for the living result podium: session title, flag and the top three drivers.
@Composable
internal fun AndroidLivingResultPreviewCard() {
    // Each Triple holds a driver, a position drawable and a tint colour, in finishing order. The
    // order of this list is the left-to-right order on screen.
    val podium = remember {
        listOf(
            Triple(
                sampleDriver(1, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", ""),
                R.drawable.first,
                Color(0xFF3671C6),
            ),
            Triple(
                sampleDriver(2, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", ""),
                R.drawable.second,
                Color(0xFFFF8000),
            ),
            Triple(
                sampleDriver(3, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", ""),
                R.drawable.third,
                Color(0xFFE80020),
            ),
        )
    }

    // The same shell colour as the waiting card. The header, flag and podium row are again
    // overlaid in one Box by alignment.
    AndroidLivingNotificationShell(Color(0xFF810A18)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.widget_live_preview_session_race).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = CondensedFontFamily,
                    letterSpacing = 0.96.sp,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
                Text(
                    text = stringResource(R.string.widget_live_preview_gp_japan).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = CondensedFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
            }
            // `padding(top = 4dp)` comes after `size(50dp)`, so it insets the image inside the
            // 50dp box and nudges the drawn flag down without changing the box's size.
            Image(
                painter = painterResource(R.drawable.flag),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.Center)
                    .padding(top = 4.dp),
                contentScale = ContentScale.Fit,
            )
            // Each entry takes `weight(1f)`, so the three entries get equal thirds of the
            // 26dp-high strip, each centred in its third.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp)
                    .align(Alignment.BottomCenter),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The Triple is destructured in order, as driver, drawable and colour, so
                // reordering the Triple's fields changes which value each name receives.
                podium.forEach { (driver, logoRes, colorDot) ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // `ColorFilter.tint` paints the whole drawable in the given colour, so
                        // each position drawable shows in its driver's colour.
                        Image(
                            painter = painterResource(logoRes),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp, 9.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(colorDot),
                        )
                        Spacer(Modifier.width(5.dp))
                        // Positional arguments, so 24dp is the size and `false` means no tyre.
                        // `ringWidth` takes its 14dp default.
                        LivingDriverAvatarImage(driver, 24.dp, false)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = driver.tla,
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = noPadTextStyle(),
                        )
                    }
                }
            }
        }
    }
}

// Private composables that draw a driver row (position, avatar, tla and a value)
// and a status label with an optional tinted flag.
@Composable
private fun AndroidLivingDriverRow(
    driver: LiveTimingDriver,
    value: String,
    highlighted: Boolean,
    height: Dp,
    bottomPadding: Dp,
) {
    // `padding(bottom)` comes before `height`, so the row takes `height + bottomPadding`. Clip and
    // background come after it, so the highlight covers only `height` and the gap below stays
    // clear.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding)
            .height(height)
            .then(
                if (highlighted) {
                    Modifier
                        .clip(RoundedCornerShape(11.dp))
                        .background(Color(0x1AFFFFFF))
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed widths for the position (16dp) and the TLA (28dp) keep the avatars and values
        // lined up from row to row.
        Text(
            text = driver.position.toString(),
            modifier = Modifier.width(16.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        // The avatar always gets `showTyre = true` with a 10dp badge, whatever the row's
        // `highlighted` value. That parameter only controls the row background.
        LivingDriverAvatarImage(driver, 20.dp, true, 10.dp)
        Spacer(Modifier.width(5.dp))
        // A fixed width, so a short code like 'VER' and a wider one end at the same x-position.
        Text(
            text = driver.tla,
            modifier = Modifier.width(28.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        // `weight(1f)` plus right alignment pins each value to the right edge, so times and gaps
        // line up on their last digit.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = CondensedFontFamily,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = tabularNumberStyle(),
        )
    }
}

/**
 * A `null` colour gives white text with no icon. A non-null colour tints both the text and the
 * trailing flag icon, so the two always match.
 */
@Composable
private fun AndroidLivingStatusText(text: String, color: Color?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ellipsised at one line, because the text gets no weight or width limit of its own inside
        // its parent column.
        Text(
            text = text,
            color = color ?: Color.White,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        // The spacer and the icon are added together, so a text without a flag has no trailing
        // gap.
        if (color != null) {
            Spacer(Modifier.width(4.dp))
            Image(
                painter = painterResource(R.drawable.ic_living_flag_fill),
                contentDescription = null,
                modifier = Modifier.size(9.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(color),
            )
        }
    }
}

// Draws a row of rounded segments, filled in the given color up to the progress fraction.
@Composable
private fun SegmentedRaceBarCanvas(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Progress is clamped first, so a value outside 0..1 yields a bar that is all empty or all
        // filled instead of a bad segment count.
        val p = progress.coerceIn(0f, 1f)
        // A fixed number of segments, whatever the canvas width. Only the segment width and the
        // gap scale with the width.
        val segments = 55
        // The fill is rounded to the nearest whole segment. For example, 0.2 × 55 = 11 segments,
        // and 0.59 × 55 = 32.45, which rounds to 32.
        val filledSegments = (p * segments).roundToInt().coerceIn(0, segments)
        // The gap is 45% of one pitch, `width / (segments − 1)`, capped at 3.6px. For a 300px
        // canvas: 300 / 54 × 0.45 ≈ 2.5px.
        val gap = (size.width / (segments - 1).toFloat() * 0.45f).coerceAtMost(3.6f)
        // The width left after the 54 gaps, split into 55 segments. For 300px: (300 − 2.5 × 54) /
        // 55 = 3px, so the last segment ends exactly at 300px.
        val segmentWidth = ((size.width - gap * (segments - 1)) / segments.toFloat()).coerceAtLeast(1f)
        // A corner radius of half the height, on both axes, turns each segment into a pill.
        val radius = CornerRadius(size.height / 2f, size.height / 2f)
        val emptyColor = Color(0x1FFFFFFF)

        // Segments are drawn left to right. Indices below `filledSegments` take `color`, and the
        // rest take the faint empty colour.
        repeat(segments) { index ->
            val left = index * (segmentWidth + gap)
            // Each segment starts at `index × (segmentWidth + gap)` and uses the canvas's full
            // height.
            drawRoundRect(
                color = if (index < filledSegments) color else emptyColor,
                topLeft = Offset(left, 0f),
                size = Size(segmentWidth, size.height),
                cornerRadius = radius,
            )
        }
    }
}

/**
 * Shows a driver avatar bitmap from `LiveTimingMirrorRenderer`, displayed at `size` and labelled
 * with the TLA for accessibility.
 */
@Composable
private fun LivingDriverAvatarImage(
    driver: LiveTimingDriver,
    size: Dp,
    highlighted: Boolean,
    ringWidth: Dp = 14.dp,
) {
    val context = LocalContext.current
    // The bitmap is rebuilt only when the TLA, tyre, size, `highlighted` or ring width changes. A
    // driver that differs only in other fields, such as team colour or position, keeps the cached
    // bitmap. `Dp` values are passed as plain dp floats through `.value`.
    val bitmap = remember(driver.tla, driver.tyreCompound, size, highlighted, ringWidth) {
        LiveTimingMirrorRenderer.renderDriverAvatarBitmap(
            context = context,
            driver = driver,
            sizeDp = size.value,
            showTyre = highlighted,
            badgeSizeDp = ringWidth.value,
        ).asImageBitmap()
    }

    // `Modifier.size` fixes the layout size at `size` dp, whatever pixel size the renderer
    // returned. `ContentScale.Fit` scales the bitmap into that box.
    Image(
        bitmap = bitmap,
        contentDescription = driver.tla,
        contentScale = ContentScale.Fit,
        modifier = Modifier.size(size),
    )
}

/**
 * The one best value fills both lastLapTime and bestLapTime.
 */
private fun sampleDriver(
    position: Int,
    racingNumber: String,
    tla: String,
    fullName: String,
    team: String,
    teamColour: String,
    tyreCompound: String,
    best: String = "",
    gapToAhead: String = "",
) = LiveTimingDriver(
    position = position,
    racingNumber = racingNumber,
    tla = tla,
    fullName = fullName,
    team = team,
    teamColour = teamColour,
    lastLapTime = best,
    bestLapTime = best,
    gapToAhead = gapToAhead,
    tyreCompound = tyreCompound,
)

/**
 * Turning off `includeFontPadding` removes the extra space Android adds above and below each line,
 * so text fits rows as tight as 20dp. A new `TextStyle` is built on every call.
 */
private fun noPadTextStyle(): TextStyle {
    return TextStyle(
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )
}

/**
 * `tnum` requests the OpenType tabular-figures feature, so every digit has the same width and
 * times do not shift as they change. The font must support the feature for it to take effect. Font
 * padding is also turned off, as in `noPadTextStyle`.
 */
private fun tabularNumberStyle(): TextStyle {
    return TextStyle(
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )
}
