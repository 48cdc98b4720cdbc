/*
 * Shows a full-screen overlay that previews a shareable news card and lets the user save the
 * rendered card or pass it to another app through a second button. NewsShareDialogOverlay owns all
 * state: it loads the cover bitmap whenever imageUrl changes, sizes everything through
 * NewsShareLayoutMetrics.resolve using window insets, and runs one export at a time through
 * performShareAction. That function renders a fresh card bitmap with NewsShareCardExporter,
 * dispatches it by action, reports the result and recycles the bitmap. pendingAction blocks
 * dismissal and both buttons while an export runs, and completedActions drives each button's check
 * mark. The preview composable shrinks the title in fixed steps until it fits in five lines.
 */
package com.daltavan.f1.feature.news

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneTypography
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val ShareBackgroundTop = Color(0xFF171237)

private val ShareHaloPurple = Color(0xFF582AB3)

private val ShareCardBaseFill = Color(0xFF090A0A)

private val ShareBrandRed = Color(0xFFE40E2A)

/**
 * Multipliers of the base title size, tried in order from largest to smallest; the last one is the
 * fallback when no step fits the title in five lines.
 */
private val TitleScaleSteps = floatArrayOf(1.0f, 0.94f, 0.88f, 0.83f, 0.78f)

/**
 * Chooses the second button's spec. true gives SHARE with a 39x39 dp icon and the share-failure
 * toast; false gives COPY with an 18x21 dp icon and the copy-failure toast. The overlay below
 * passes true.
 */
internal fun resolveNewsShareSecondaryAction(
    usesSystemShare: Boolean
): NewsShareSecondaryActionSpec =
    if (usesSystemShare) {
        NewsShareSecondaryActionSpec(
            action = PendingNewsShareAction.SHARE,
            labelRes = R.string.news_share_share,
            iconRes = R.drawable.news_share_icon,
            iconWidthDp = 39,
            iconHeightDp = 39,
            failureToastRes = R.string.news_share_share_failure
        )
    } else {
        NewsShareSecondaryActionSpec(
            action = PendingNewsShareAction.COPY,
            labelRes = R.string.news_share_copy,
            iconRes = R.drawable.news_share_copy_icon,
            iconWidthDp = 18,
            iconHeightDp = 21,
            failureToastRes = R.string.news_share_copy_failure
        )
    }

/**
 * Full-screen share overlay that owns cover loading, the one-at-a-time action lock and the
 * completed-state set. It computes layout from insets and the available size, then stacks a
 * header, a card preview and an action bar over a drawn background. onDismiss is only called while
 * no action is pending.
 */
@Composable
fun NewsShareDialogOverlay(
    title: String,
    imageUrl: String?,
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val layoutDirection = LocalLayoutDirection.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Keyed on imageUrl, so a new URL drops the old bitmap and sets the loading flag back to true
    // at once, before the effect below has run; a null or blank URL starts as not loading.
    var coverBitmap by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }
    var isLoadingCover by remember(imageUrl) { mutableStateOf(!imageUrl.isNullOrBlank()) }
    // Not keyed, so the action lock and the check marks survive a change of imageUrl.
    var pendingAction by remember { mutableStateOf<PendingNewsShareAction?>(null) }
    var completedActions by remember { mutableStateOf<Set<PendingNewsShareAction>>(emptySet()) }

    // Restarting on imageUrl cancels any load still running for the previous URL. A null result
    // from loadCoverBitmap leaves the preview on its placeholder.
    LaunchedEffect(imageUrl) {
        if (imageUrl.isNullOrBlank()) {
            coverBitmap = null
            isLoadingCover = false
        } else {
            isLoadingCover = true
            coverBitmap = NewsShareCardExporter.loadCoverBitmap(context, imageUrl)
            isLoadingCover = false
        }
    }

    // Back is swallowed while an export runs, so the overlay can't close until the coroutine has
    // reset pendingAction.
    BackHandler {
        if (pendingAction == null) {
            onDismiss()
        }
    }

    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val displayCutout = WindowInsets.displayCutout.asPaddingValues()
    // Each edge takes the larger of the system bar and cutout insets; for example a 24 dp status
    // bar under a 32 dp cutout gives 32 dp. Left and right come from the cutout alone.
    val topInset = maxOf(statusBarTop, displayCutout.calculateTopPadding())
    val bottomInset = maxOf(navigationBottom, displayCutout.calculateBottomPadding())
    val leftInset = displayCutout.calculateLeftPadding(layoutDirection)
    val rightInset = displayCutout.calculateRightPadding(layoutDirection)
    // Uses the smallest-width value, so the tablet flag stays the same in both orientations.
    val isTablet = configuration.smallestScreenWidthDp >= 600
    // Remembered without a key, so the spec is built once per composition of the overlay.
    val secondaryAction = remember { resolveNewsShareSecondaryAction(usesSystemShare = true) }

    // Writes state only when the action is present, so no new set is assigned when nothing
    // changes.
    fun clearCompleted(action: PendingNewsShareAction) {
        if (action in completedActions) {
            completedActions = completedActions - action
        }
    }

    fun markCompleted(action: PendingNewsShareAction) {
        completedActions = completedActions + action
    }

    // Returns at once while another action runs, which keeps exports strictly one at a time.
    // Clearing the old check first means a repeated tap shows the spinner and then a fresh result.
    fun performShareAction(action: PendingNewsShareAction) {
        if (pendingAction != null) return
        clearCompleted(action)
        pendingAction = action
        scope.launch {
            var renderedBitmap: Bitmap? = null
            try {
                // If the cover isn't ready yet, for example still loading or failed earlier, it is
                // fetched again here. A non-null result is stored so the preview updates too. The
                // loading flag is cleared either way, even though the LaunchedEffect may still be
                // running its own load.
                var resolvedBitmap = coverBitmap
                if (resolvedBitmap == null && !imageUrl.isNullOrBlank()) {
                    resolvedBitmap = NewsShareCardExporter.loadCoverBitmap(context, imageUrl)
                    if (resolvedBitmap != null) {
                        coverBitmap = resolvedBitmap
                    }
                    isLoadingCover = false
                }

                // A new card bitmap is rendered for every action. This coroutine owns it and
                // recycles it in finally.
                renderedBitmap = NewsShareCardExporter.renderCardBitmap(
                    context,
                    title,
                    resolvedBitmap
                )

                // This `when` is an expression with no else, so these three branches cover every
                // value of PendingNewsShareAction.
                val success = when (action) {
                    PendingNewsShareAction.SAVE -> {
                        NewsShareCardExporter.saveBitmapToAlbum(
                            context,
                            renderedBitmap,
                            screenshotCaptureCoordinator
                        )
                    }

                    PendingNewsShareAction.COPY -> {
                        NewsShareCardExporter.copyBitmapToClipboard(context, renderedBitmap)
                    }

                    PendingNewsShareAction.SHARE -> {
                        NewsShareCardExporter.shareBitmapViaSystemSheet(context, renderedBitmap)
                    }
                }

                // On success the action gets a haptic tick and its check mark. On failure a toast
                // is shown; COPY and SHARE both use the secondary spec's message, which is the
                // share-failure text here.
                if (success) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    markCompleted(action)
                } else {
                    val failureRes = when (action) {
                        PendingNewsShareAction.SAVE -> R.string.news_share_save_failure
                        PendingNewsShareAction.COPY,
                        PendingNewsShareAction.SHARE -> secondaryAction.failureToastRes
                    }
                    Toast.makeText(context, context.getString(failureRes), Toast.LENGTH_SHORT).show()
                }
            } finally {
                renderedBitmap?.takeIf { !it.isRecycled }?.recycle()
                pendingAction = null
            }
        }
    }

    // The empty clickable with no indication consumes every tap, so touches never reach content
    // behind the overlay.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {},
        propagateMinConstraints = false
    ) {
        // resolve takes raw dp floats for the available size and each inset. The metrics it
        // returns drive every size and gap in the column below.
        val layoutMetrics = NewsShareLayoutMetrics.resolve(
            maxWidth.value,
            maxHeight.value,
            topInset.value,
            bottomInset.value,
            leftInset.value,
            rightInset.value,
            isTablet
        )

        // Drawn first, so the column is layered on top of it.
        NewsShareBackgroundLayer(screenWidth = maxWidth)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            NewsShareHeaderBar(
                topPadding = layoutMetrics.headerTopPaddingDp.dp,
                height = layoutMetrics.headerHeightDp.dp,
                horizontalPadding = maxOf(16.dp, maxOf(leftInset, rightInset)),
                onBack = {
                    if (pendingAction == null) {
                        onDismiss()
                    }
                }
            )

            Spacer(modifier = Modifier.height(layoutMetrics.topGapDp.dp))

            NewsShareCardPreview(
                title = title,
                bitmap = coverBitmap,
                isLoadingCover = isLoadingCover,
                cardScale = layoutMetrics.cardScale,
                modifier = Modifier.size(
                    width = layoutMetrics.cardWidthDp.dp,
                    height = layoutMetrics.cardHeightDp.dp
                )
            )

            Spacer(modifier = Modifier.height(layoutMetrics.bottomGapDp.dp))

            NewsShareActionBar(
                itemWidth = layoutMetrics.buttonWidthDp.dp,
                pendingAction = pendingAction,
                completedActions = completedActions,
                secondaryAction = secondaryAction,
                onSaveClick = { performShareAction(PendingNewsShareAction.SAVE) },
                onSecondaryClick = { performShareAction(secondaryAction.action) }
            )

            Spacer(modifier = Modifier.height(layoutMetrics.bottomMarginDp.dp))
        }
    }
}

@Composable
private fun NewsShareBackgroundLayer(
    screenWidth: Dp
) {
    // Wider screens get a larger halo; the 500 dp threshold is independent of the tablet flag.
    val haloDiameter = if (screenWidth > 500.dp) 340.dp else 228.dp
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(ShareBackgroundTop, Color.Black),
                startY = 0f,
                endY = size.height
            )
        )

        // The radius is half the diameter times 1.9, so 228 dp gives 216.6 dp. The center sits on
        // the top edge, which leaves only the lower half of the glow visible.
        val haloRadius = (haloDiameter.toPx() / 2f) * 1.9f
        val haloCenter = Offset(x = size.width / 2f, y = 0f)
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.0f to ShareHaloPurple.copy(alpha = 0.85f),
                    0.35f to ShareHaloPurple.copy(alpha = 0.48f),
                    0.7f to ShareHaloPurple.copy(alpha = 0.14f),
                    1.0f to Color.Transparent
                ),
                center = haloCenter,
                radius = haloRadius
            ),
            radius = haloRadius,
            center = haloCenter
        )
    }
}

/**
 * Fixed-height header with a centered one-line title and a back button pinned to the start edge.
 * The 64 dp side padding keeps the title from running under the button.
 */
@Composable
private fun NewsShareHeaderBar(
    topPadding: Dp,
    height: Dp,
    horizontalPadding: Dp,
    onBack: () -> Unit
) {
    val menuTitle = stringResource(R.string.news_share_title)
    val closeLabel = stringResource(R.string.news_share_close)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .height(height)
    ) {
        // The font family is picked from the text itself, so the title and label styling follows
        // the characters they contain.
        Text(
            text = menuTitle,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 64.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(menuTitle),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        NewsTopBarBackButton(
            closeLabel,
            onBack,
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = horizontalPadding)
        )
    }
}

/**
 * Renders the on-screen card: the cover, or a placeholder logo, under a bottom scrim, then the
 * auto-sized title and a brand row. Every size is multiplied by cardScale so the card keeps its
 * proportions at any width.
 */
@Composable
private fun NewsShareCardPreview(
    title: String,
    bitmap: Bitmap?,
    isLoadingCover: Boolean,
    cardScale: Float,
    modifier: Modifier = Modifier
) {
    val normalizedTitle = remember(title) { title.trim() }
    val shape = RoundedCornerShape((32f * cardScale).dp)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // The border never gets thinner than 0.75 dp; at cardScale 0.5 the scaled 0.5 dp is raised to
    // 0.75 dp.
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(ShareCardBaseFill)
            .border(
                width = maxOf(0.75f, 1f * cardScale).dp,
                color = Color.White.copy(alpha = 0.10f),
                shape = shape
            ),
        propagateMinConstraints = false
    ) {
        // A recycled bitmap can't be drawn, so it falls back to the placeholder like a missing
        // one.
        if (bitmap != null && !bitmap.isRecycled) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF141414)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.widget_logo),
                    contentDescription = null,
                    modifier = Modifier.size((56f * cardScale).dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.24f))
                )

                // The spinner shows only while loading. After a failed load only the dimmed logo
                // remains.
                if (isLoadingCover) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        strokeWidth = 2.dp
                    )
                }
            }
        }

        // The scrim covers 110/230 of the card height, so a 460 dp card gets 220 dp. It fades from
        // transparent to 80% black by 53.3% of its height, keeping white text readable over any
        // cover.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(maxHeight * (110f / 230f))
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.533f to Color.Black.copy(alpha = 0.8f),
                            1.0f to Color.Black.copy(alpha = 0.8f)
                        )
                    )
                )
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = (16f * cardScale).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A whitespace-only title is dropped together with its spacer, leaving only the brand
            // row.
            if (normalizedTitle.isNotEmpty()) {
                val fontFamily = GridOneTypography.newsShareTitleFamily(normalizedTitle)
                val baseFontSize = 24f * cardScale
                val horizontalPadding = 39f * cardScale
                // Measuring width is the card width minus 39*cardScale dp on each side, in pixels
                // and at least 10. At scale 1 a 300 dp card leaves 222 dp.
                val maxWidthPx = with(density) {
                    (this@BoxWithConstraints.maxWidth - horizontalPadding.dp * 2f).toPx().roundToInt().coerceAtLeast(10)
                }
                // Largest scale step whose title fits in five lines, else the smallest step.
                val fontSize = remember(normalizedTitle, baseFontSize, maxWidthPx, fontFamily) {
                    // With base 24 the candidates are 24, 22.56, 21.12, 19.92 and 18.72 sp. If
                    // even 18.72 needs more than five lines, it is still used.
                    var selected = TitleScaleSteps.last() * baseFontSize
                    for (scale in TitleScaleSteps) {
                        val candidate = scale * baseFontSize
                        // The measuring style must match the Text below in size, family and 1.18x
                        // line height, or the counted lines would differ from what is drawn.
                        val layout = textMeasurer.measure(
                            text = AnnotatedString(normalizedTitle),
                            style = TextStyle(
                                fontSize = candidate.sp,
                                fontFamily = fontFamily,
                                lineHeight = (candidate * 1.18f).sp
                            ),
                            constraints = Constraints(maxWidth = maxWidthPx)
                        )
                        if (layout.lineCount <= 5) {
                            selected = candidate
                            break
                        }
                    }
                    selected
                }

                // maxLines 5 with an ellipsis trims a title that still overflows at the smallest
                // step.
                Text(
                    text = normalizedTitle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding.dp),
                    color = Color.White,
                    fontSize = fontSize.sp,
                    fontFamily = fontFamily,
                    textAlign = TextAlign.Center,
                    lineHeight = (fontSize * 1.18f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 5
                )

                Spacer(modifier = Modifier.height((16f * cardScale).dp))
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy((8f * cardScale).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Brand mark: a red rounded square with the logo tinted white, followed by a
                // wordmark whose width and height scale together.
                val brandMarkSize = (20f * cardScale).dp
                Box(
                    modifier = Modifier
                        .size(brandMarkSize)
                        .clip(RoundedCornerShape((6f * cardScale).dp))
                        .background(ShareBrandRed),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.widget_logo),
                        contentDescription = null,
                        modifier = Modifier.size(brandMarkSize),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                Image(
                    painter = painterResource(id = R.drawable.news_brand_vector),
                    contentDescription = "Pitwall",
                    modifier = Modifier.size(
                        width = (46.384617f * cardScale).dp,
                        height = (9f * cardScale).dp
                    ),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * Lays out the save button and the secondary button side by side at one shared width. Both are
 * disabled while any action is pending, and only the pending one shows a spinner.
 */
@Composable
private fun NewsShareActionBar(
    itemWidth: Dp,
    pendingAction: PendingNewsShareAction?,
    completedActions: Set<PendingNewsShareAction>,
    secondaryAction: NewsShareSecondaryActionSpec,
    onSaveClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    val isActionBusy = pendingAction != null
    Row(
        horizontalArrangement = Arrangement.spacedBy(NewsShareLayoutMetrics.ACTION_GAP_DP.dp),
        verticalAlignment = Alignment.Top
    ) {
        NewsShareActionItem(
            label = stringResource(R.string.news_share_save),
            iconRes = R.drawable.news_share_save_icon,
            iconWidth = 19.dp,
            iconHeight = 22.dp,
            itemWidth = itemWidth,
            isActive = pendingAction == PendingNewsShareAction.SAVE,
            isDone = PendingNewsShareAction.SAVE in completedActions,
            enabled = !isActionBusy,
            onClick = onSaveClick
        )

        NewsShareActionItem(
            label = stringResource(secondaryAction.labelRes),
            iconRes = secondaryAction.iconRes,
            iconWidth = secondaryAction.iconWidthDp.dp,
            iconHeight = secondaryAction.iconHeightDp.dp,
            itemWidth = itemWidth,
            isActive = pendingAction == secondaryAction.action,
            isDone = secondaryAction.action in completedActions,
            enabled = !isActionBusy,
            onClick = onSecondaryClick
        )
    }
}

/**
 * Capsule button with a label underneath. RoundedCornerShape(50) means 50 percent, which rounds
 * the ends fully. The spinner takes precedence over the check mark, and the check mark over the
 * icon, so a repeated action shows progress rather than its old result.
 */
@Composable
private fun NewsShareActionItem(
    label: String,
    iconRes: Int,
    iconWidth: Dp,
    iconHeight: Dp,
    itemWidth: Dp,
    isActive: Boolean,
    isDone: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(50)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // clip comes before clickable, so the press ripple stays inside the capsule.
        Box(
            modifier = Modifier
                .width(itemWidth)
                .height(NewsShareLayoutMetrics.ACTION_CAPSULE_HEIGHT_DP.dp)
                .clip(shape)
                .background(Color.White.copy(alpha = 0.14f), shape)
                .border(0.6.dp, Color.White.copy(alpha = 0.22f), shape)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            if (isActive) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else if (isDone) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = label,
                    modifier = Modifier.size(21.dp),
                    tint = Color.White
                )
            } else {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(width = iconWidth, height = iconHeight),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(Color.White)
                )
            }
        }

        Text(
            text = label,
            modifier = Modifier.width(itemWidth),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(label),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
