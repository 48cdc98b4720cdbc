/*
 * Shows a single news article: it loads the item by id, then lays out a scrolling column with the
 * title, text-to-speech controls, image, summary, markdown body and source link. A translucent top
 * bar with back and share buttons sits over the list. Load state, speed-menu visibility,
 * share-dialog visibility and measured window bounds are all held as local Compose state in
 * NewsDetailScreen. The helper composables only receive values and callbacks from it. The markdown
 * body is turned into an AnnotatedString whose "url" annotations are read back by the click
 * handler to open links.
 */
package com.daltavan.f1.feature.news

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.data.repository.NewsRepository
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import dev.chrisbanes.haze.HazeState
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

/**
 * Speeds offered in the speed menu, in display order; each one is formatted by ttsSpeedLabel.
 */
private val NewsTtsSpeedOptions = listOf(0.75f, 1f, 1.25f, 1.5f)

@Composable
fun NewsDetailScreen(
    newsId: Int,
    onBack: () -> Unit,
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator? = null,
) {
    val context = LocalContext.current
    // Loaded article; null until the first load succeeds. Together with error, it selects which of
    // the three branches of the `when` below is drawn.
    var item by remember { mutableStateOf<NewsItemDto?>(null) }
    var error by remember { mutableStateOf(false) }
    // Bumping this value relaunches the load effect, because it is one of that effect's keys.
    var retryKey by remember { mutableStateOf(0) }
    var ttsSpeedSheetVisible by remember { mutableStateOf(false) }
    // Keyed on newsId, so moving to another article closes any open share dialog; the other flags
    // are not reset this way.
    var shareSheetShown by remember(newsId) { mutableStateOf(false) }
    // Window-space bounds of the speed button and of the root Box; both must be non-null before
    // the speed popup can be placed.
    var ttsSpeedButtonBounds by remember { mutableStateOf<Rect?>(null) }
    var contentBounds by remember { mutableStateOf<Rect?>(null) }
    val listState = rememberLazyListState()
    val fadingActive by rememberFadingTopGlassActive(listState)
    val hazeState = remember { HazeState() }
    // The controller is created once for the lifetime of this composition and released by the
    // DisposableEffect below.
    val tts = remember { NewsTtsController(context) }
    val ttsState = tts.state

    // Keyed on Unit, so release runs only when the screen leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            tts.release()
        }
    }

    // Restarts whenever the state read during composition changes; once playback returns to Idle,
    // any open speed menu is closed.
    LaunchedEffect(ttsState) {
        if (tts.state == NewsTtsState.Idle) {
            ttsSpeedSheetVisible = false
        }
    }

    // Runs on first composition, on a newsId change and on each retry. A fresh repository is
    // created for every load.
    LaunchedEffect(newsId, retryKey) {
        runCatching { NewsRepository().loadDetail(GridOneLocale.currentBackendLocaleKey(), newsId) }
            .onSuccess { item = it; error = false }
            .onFailure { if (it is CancellationException) throw it; error = true }
    }

    val density = LocalDensity.current

    // The root bounds recorded here are the origin used to turn the speed button's window position
    // into a popup offset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { contentBounds = it.boundsInWindow() },
        contentAlignment = Alignment.TopStart,
    ) {
    when {
        // A spinner is shown only while nothing is loaded and no failure is flagged; the error
        // branch wins over a loaded item.
        item == null && !error -> {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }
        error -> {
            val loadFailedLabel = stringResource(R.string.news_load_failed)
            val retryLabel = stringResource(R.string.common_retry)
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = loadFailedLabel,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = GridOneTypography.montserratOrMiSans(loadFailedLabel),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = retryLabel,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = GridOneTypography.montserratOrMiSans(retryLabel),
                    modifier = Modifier.clickable {
                        // error is cleared before retryKey changes, so the spinner replaces the
                        // error text while the effect runs again.
                        error = false
                        retryKey += 1
                    },
                )
            }
        }
        else -> {
            // Reading the delegated state into a local gives a non-null value for the lambdas
            // below. This branch is reached only when item is non-null.
            val news = item ?: return@Box
            // Keyed on the article id, so the text is loaded into the controller and prepared once
            // per article rather than on every recomposition.
            LaunchedEffect(news.id) {
                tts.load(news)
                tts.prepare()
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .fadingTopGlassSource(hazeState, fadingActive),
                state = listState,
                contentPadding = PaddingValues(
                    top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 44.dp,
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 40.dp,
                ),
            ) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) {
                        val title = news.title.orEmpty()
                        Text(
                            text = title,
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = GridOneTypography.montserratOrMiSans(title),
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The play icon shows only in Idle and the stop icon otherwise. A tap
                            // pauses when Playing and calls play in any other state.
                            NewsTtsIconButton(
                                iconRes = if (tts.state == NewsTtsState.Idle) R.drawable.news_tts_play else R.drawable.news_tts_stop,
                                contentDescription = stringResource(R.string.news_tts_read),
                                onClick = { if (tts.state == NewsTtsState.Playing) tts.pause() else tts.play() },
                            )
                            Spacer(Modifier.width(8.dp))
                            val speedLabel = ttsSpeedLabel(tts.rate)
                            NewsTtsSpeedButton(
                                text = speedLabel,
                                contentDescription = speedLabel,
                                onClick = { ttsSpeedSheetVisible = true },
                                modifier = Modifier.onGloballyPositioned { ttsSpeedButtonBounds = it.boundsInWindow() },
                            )
                        }
                    }
                }

                // The image row is added only for a non-null, non-blank URL. The summary and
                // source rows below also trim their text and skip it when empty.
                news.imageUrl?.takeIf { it.isNotBlank() }?.let { imageUrl ->
                    item {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .clip(RoundedCornerShape(12.dp)),
                        )
                    }
                }

                news.summary?.trim()?.takeIf { it.isNotEmpty() }?.let { summary ->
                    item {
                        NewsDetailSummarySection(summary)
                    }
                }

                val content = news.content.orEmpty()
                if (content.isNotBlank()) {
                    item {
                        val bodyFontFamily = GridOneTypography.abstractFamily(content)
                        // The markdown parse is cached and redone only when the text or the chosen
                        // font family changes.
                        val annotated = remember(content, bodyFontFamily) {
                            buildNewsMarkdownAnnotatedString(content, bodyFontFamily)
                        }
                        ClickableText(
                            text = annotated,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            style = TextStyle(color = Color.White, fontSize = 15.sp, lineHeight = 24.sp),
                            onClick = { offset ->
                                annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let { link ->
                                    runCatching {
                                        // runCatching keeps a failed startActivity, for example
                                        // when no app can handle the link, from crashing the
                                        // screen.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.item)))
                                    }
                                }
                            },
                        )
                    }
                }

                news.sourceName?.trim()?.takeIf { it.isNotEmpty() }?.let { sourceName ->
                    item {
                        Text(
                            text = sourceName,
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .clickable(enabled = !news.url.isNullOrBlank()) {
                                    runCatching {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(news.url)))
                                    }
                                },
                        )
                    }
                }
            }
        }
    }

    // Drawn after the list inside the same Box, so the bar sits above the scrolling content.
    NewsDetailTopOverlay(
        fadingActive = fadingActive,
        hazeState = hazeState,
        showShareButton = item != null,
        onBack = onBack,
        onShareClick = {
            if (item != null) {
                // Opening the share dialog first closes the speed menu, so the two never show at
                // once.
                ttsSpeedSheetVisible = false
                shareSheetShown = true
            }
        },
    )

    if (ttsSpeedSheetVisible) {
        // A full-screen transparent layer with no ripple; a tap anywhere outside the menu closes
        // it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) {
                    ttsSpeedSheetVisible = false
                },
        )
        val modalBounds = contentBounds
        val buttonBounds = ttsSpeedButtonBounds
        if (modalBounds != null && buttonBounds != null) {
            // Must match the width fixed in NewsTtsSpeedMenu, or the right edges will not line up.
            val menuWidth = 190.dp
            // Right edge of the menu lines up with the speed button, just below it.
            val menuOffset = IntOffset(
                x = ((buttonBounds.right - modalBounds.left).roundToInt() - with(density) { menuWidth.roundToPx() }),
                y = ((buttonBounds.bottom - modalBounds.top).roundToInt() + with(density) { 8.dp.roundToPx() }),
            )
            Popup(
                alignment = Alignment.TopStart,
                offset = menuOffset,
                onDismissRequest = { ttsSpeedSheetVisible = false },
                properties = PopupProperties(focusable = false),
            ) {
                // Choosing a speed applies it to the controller and closes the menu in the same
                // step.
                NewsTtsSpeedMenu(
                    rate = tts.rate,
                    onSelect = {
                        tts.setSpeechRate(it)
                        ttsSpeedSheetVisible = false
                    },
                )
            }
        }
    }

    // The share dialog needs a loaded article. zIndex 100 draws it above every sibling in the root
    // Box.
    item?.let { dto ->
        if (shareSheetShown) {
            NewsShareDialogOverlay(
                dto.title,
                dto.imageUrl,
                screenshotCaptureCoordinator,
                { shareSheetShown = false },
                Modifier.zIndex(100f),
            )
        }
    }
    }
}

/**
 * Formats with a US locale, so the decimal separator is always a dot, which the endsWith check
 * relies on. Trailing zeros are trimmed, then one is put back after a bare dot. Examples: 1f gives
 * "1.00", then "1.", then "1.0×"; 1.5f gives "1.5×"; 0.75f gives "0.75×".
 */
private fun ttsSpeedLabel(rate: Float): String {
    val trimmed = String.format(Locale.US, "%.2f", rate).trimEnd('0')
    val value = if (trimmed.endsWith(".")) trimmed + "0" else trimmed
    return "${value}×"
}

@Composable
private fun NewsTtsSpeedButton(
    text: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 36dp rounded chip style is shared with NewsTtsIconButton, so the two controls line up in
    // the title row.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x73000000), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun NewsTtsSpeedMenu(
    rate: Float,
    onSelect: (Float) -> Unit,
) {
    // The fixed 190dp width is the menuWidth used to compute the popup offset in NewsDetailScreen.
    Column(
        modifier = Modifier
            .width(190.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.985f))
            .border(0.5.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
            .padding(vertical = 6.dp),
    ) {
        NewsTtsSpeedOptions.forEach { value ->
            val selected = value == rate
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .background(if (selected) Color.White.copy(alpha = 0.06f) else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = ttsSpeedLabel(value),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
                if (selected) {
                    Text(
                        text = "✓",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * A public 36dp rounded back chip with a thin light border; contentDescription may be null when
 * the caller gives no label.
 */
@Composable
fun NewsTopBarBackButton(
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(shape)
            .background(Color(0x73000000), shape)
            .border(0.5.dp, Color.White.copy(alpha = 0.4f), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = contentDescription,
            tint = Color.White,
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun NewsDetailTopOverlay(
    fadingActive: Boolean,
    hazeState: HazeState,
    showShareButton: Boolean,
    onBack: () -> Unit,
    onShareClick: () -> Unit,
) {
    // The bar height is the status-bar inset plus a 44dp row, the same sum used as the list's top
    // padding.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val barHeight = statusBarHeight + 44.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The blurred glass fills the whole bar behind the buttons and is driven by the same haze
        // state the list was registered with.
        FadingTopGlass(
            fadingActive,
            hazeState,
            Modifier.matchParentSize(),
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            // The spacer pushes the button row below the status bar.
            Spacer(modifier = Modifier.fillMaxWidth().height(statusBarHeight))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NewsTopBarBackButton(
                    contentDescription = null,
                    onClick = onBack,
                )
                Spacer(modifier = Modifier.weight(1f))
                if (showShareButton) {
                    Image(
                        painter = painterResource(R.drawable.news_share_icon),
                        contentDescription = stringResource(R.string.news_share_title),
                        modifier = Modifier
                            .size(36.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                onShareClick()
                            },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        // Positioned separately from the button row, centred horizontally at 15dp below the status
        // bar, so it stays centred whether or not the share icon is shown.
        Image(
            painter = painterResource(R.drawable.gridone_brand),
            contentDescription = "GridOne",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = statusBarHeight + 15.dp)
                .size(width = 67.dp, height = 13.dp),
        )
    }
}

/**
 * Walks the parsed segments in order and appends each one's text with its computed style. Linked
 * segments are also wrapped in a "url" annotation holding the target, which pop() closes before
 * the next segment.
 */
internal fun buildNewsMarkdownAnnotatedString(
    content: String,
    bodyFontFamily: FontFamily,
): AnnotatedString = buildAnnotatedString {
    parseNewsMarkdown(content).forEach { segment ->
        val style = newsSegmentSpanStyle(segment, bodyFontFamily)
        if (segment.link.isNotEmpty()) {
            pushStringAnnotation("url", segment.link)
            withStyle(style) { append(segment.text) }
            pop()
        } else {
            withStyle(style) { append(segment.text) }
        }
    }
}

/**
 * The watermark is drawn first, so the summary text lies on top of it in the bottom-end corner.
 */
@Composable
internal fun NewsDetailSummarySection(
    summary: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.news_summary_watermark),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(width = 28.dp, height = 17.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = summary,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFAAAAAA),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = GridOneTypography.abstractFamily(summary),
            lineHeight = 21.sp,
        )
    }
}

private fun newsSegmentSpanStyle(
    segment: NewsMarkdownSegment,
    bodyFontFamily: FontFamily,
): SpanStyle {
    // Heading levels 1 to 3 map to 18, 17 and 16sp. Body text and any other level get 15sp.
    val fontSize = when (segment.headingLevel) {
        1 -> 18.sp
        2 -> 17.sp
        3 -> 16.sp
        else -> 15.sp
    }
    // Headings are always bold. Heading fonts are chosen from the segment's own text, while body
    // segments use the family chosen for the whole article.
    val isBold = segment.headingLevel > 0 || segment.bold
    val fontFamily = when {
        segment.headingLevel > 0 -> GridOneTypography.montserratOrMiSans(segment.text)
        else -> bodyFontFamily
    }
    // Bold italic Montserrat is drawn one step heavier.
    val fontWeight = when {
        // The ExtraBold step applies only when the chosen family equals GridOneFonts.montserrat,
        // so body text in another family stays Bold.
        isBold && segment.italic && fontFamily == GridOneFonts.montserrat -> FontWeight.ExtraBold
        isBold -> FontWeight.Bold
        else -> FontWeight.Normal
    }
    val isLink = segment.link.isNotEmpty()
    // Non-link text keeps Color.Unspecified and so takes the white set in the body TextStyle.
    // Links are drawn dimmer and underlined.
    return SpanStyle(
        color = if (isLink) Color.White.copy(alpha = 0.68f) else Color.Unspecified,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontStyle = if (segment.italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = fontFamily,
        textDecoration = if (isLink) TextDecoration.Underline else TextDecoration.None,
    )
}

@Composable
private fun NewsTtsIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // Uses the same chip styling as NewsTtsSpeedButton, with an 18dp tinted drawable in place of
    // text.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x73000000), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            tint = Color.White,
            modifier = Modifier.size(18.dp),
        )
    }
}
