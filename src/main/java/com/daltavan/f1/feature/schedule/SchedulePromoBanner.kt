/*
 * Draws the promotional banners on the schedule screen. UpcomingScheduleShareBanner scales fixed
 * design artwork to the available width, or builds it from three pieces when the screen is wider
 * than the artwork. SchedulePromoCarousel tracks whether the lifecycle is started and uses that
 * flag to auto-advance a pager. It renders each page through SchedulePromoBanner, which overlays a
 * title and subtitle on an image. Those two lines use AdaptivePromoText, which shrinks its font
 * over repeated layouts until the text fits. The pager, the wrap-around and the dots all count
 * pages from one constant, while the items list is indexed by page, so the two must stay equal in
 * size.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.delay

/**
 * Sets the pager's page count, the modulus of the auto-advance wrap-around and the number of
 * indicator dots. The items list in SchedulePromoCarousel has exactly this many entries, and it is
 * read with items[page] and items[currentPage].
 */
private const val PROMO_PAGE_COUNT = 2

/**
 * Pause between page turns, in milliseconds. The first turn also waits this long after the screen
 * becomes started.
 */
private const val PROMO_AUTO_ADVANCE_MS = 4000L

/**
 * Upcoming schedule share banner built from bundled artwork; on screens wider than the
 * artwork it is split into left, stretched background and right pieces.
 */
@Composable
fun UpcomingScheduleShareBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the backend key "zh" selects the Chinese artwork; every other key falls back to the
    // English artwork.
    val isChinese = GridOneLocale.currentBackendLocaleKey(LocalContext.current) == "zh"
    val accessibilityLabel = stringResource(R.string.schedule_share_banner_accessibility)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val designWidth = 361.dp
        val designHeight = 120.dp
        // The width is capped at the design width and the height scales with it. At 300dp the
        // height is 120 * 300/361 ≈ 99.7dp; at 361dp or wider it stays 120dp.
        val containerWidth = minOf(maxWidth, designWidth)
        val bannerHeight = designHeight * (containerWidth / designWidth)

        // The whole banner forms one button node labelled by the accessibility string. Every image
        // inside passes a null description, so none adds its own text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerHeight)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics {
                    contentDescription = accessibilityLabel
                }
        ) {
            // The height was scaled in proportion, so stretching the single artwork with
            // FillBounds keeps its design aspect ratio.
            if (this@BoxWithConstraints.maxWidth <= designWidth) {
                Image(
                    painter = painterResource(
                        if (isChinese) {
                            R.drawable.schedule_share_banner_zh
                        } else {
                            R.drawable.schedule_share_banner_en
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                val leftWidth = 202.dp
                val rightWidth = 167.dp
                val backgroundEndInset = 193.dp
                // The background fills the gap between the two fixed pieces: maxWidth - 361 + 202
                // - 193 = maxWidth - 352. At 400dp it is 48dp wide and spans x 193 to 241. The
                // left piece ends at 202 and the right piece starts at 233, so the background
                // overlaps each of them slightly.
                val backgroundWidth =
                    this@BoxWithConstraints.maxWidth - designWidth + leftWidth - backgroundEndInset
                // The background is drawn first so that the left and right pieces, drawn after it,
                // cover the overlapping edges. AbsoluteAlignment and absoluteOffset ignore layout
                // direction, so the pieces keep the same left-to-right order under RTL.
                Image(
                    painter = painterResource(R.drawable.schedule_share_banner_background),
                    contentDescription = null,
                    modifier = Modifier
                        .align(AbsoluteAlignment.CenterLeft)
                        .absoluteOffset(x = backgroundEndInset)
                        .size(width = backgroundWidth, height = bannerHeight),
                    contentScale = ContentScale.FillBounds
                )
                Image(
                    painter = painterResource(
                        if (isChinese) {
                            R.drawable.schedule_share_banner_zh_left
                        } else {
                            R.drawable.schedule_share_banner_en_left
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .align(AbsoluteAlignment.CenterLeft)
                        .size(width = leftWidth, height = bannerHeight),
                    contentScale = ContentScale.FillBounds
                )
                Image(
                    painter = painterResource(R.drawable.schedule_share_banner_right),
                    contentDescription = null,
                    modifier = Modifier
                        .align(AbsoluteAlignment.CenterRight)
                        .size(width = rightWidth, height = bannerHeight),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

/** Upcoming page promo banner; auto-advances through the two promo pages while the screen is started. */
@Composable
fun SchedulePromoCarousel(
    modifier: Modifier = Modifier,
    onCommunityClick: () -> Unit = {},
    onShareClick: () -> Unit = {}
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The flag is seeded from the current lifecycle state, so a carousel composed while already
    // started does not wait for ON_START. Keying on the owner resets the flag if the owner
    // changes.
    val isScreenStarted = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // The observer updates the flag on start and stop. It is removed when the composable leaves,
    // or before a new owner's observer is added, so it does not outlive the composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> isScreenStarted.value = true
                Lifecycle.Event.ON_STOP -> isScreenStarted.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val screenStarted by isScreenStarted
    val pagerState = rememberPagerState(pageCount = { PROMO_PAGE_COUNT })
    // The list is rebuilt on each composition from string resources. isCommunity decides which
    // click callback a page receives. The community artwork is shifted up 6dp.
    val items = listOf(
        SchedulePromoItem(
            imageRes = R.drawable.banner_f1_community,
            title = stringResource(R.string.schedule_promo_community_title),
            subtitle = stringResource(R.string.schedule_promo_community_subtitle),
            foreground = Color.White,
            backgroundOffset = (-6).dp,
            isCommunity = true
        ),
        SchedulePromoItem(
            imageRes = R.drawable.banner_share_go_plus,
            title = stringResource(R.string.schedule_promo_share_title),
            subtitle = stringResource(R.string.schedule_promo_share_subtitle),
            foreground = Color(0xFF17120B),
            backgroundOffset = 0.dp,
            isCommunity = false
        )
    )

    // Auto-advance pages only while the screen is started.
    LaunchedEffect(pagerState, screenStarted) {
        // Because screenStarted is an effect key, any change cancels the running loop and starts a
        // new one. When the screen stops, the new run returns here without advancing.
        if (!screenStarted) return@LaunchedEffect
        delay(PROMO_AUTO_ADVANCE_MS)
        while (true) {
            // The modulus wraps the pager around: from page 1 the target is (1 + 1) % 2 = 0.
            // currentPage is read at call time, so a manual swipe moves the next target along with
            // it.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % PROMO_PAGE_COUNT)
            if (!screenStarted) break
            delay(PROMO_AUTO_ADVANCE_MS)
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val horizontalPadding = 20.dp
        // The banner is inset 20dp on each side and floored at zero for very narrow layouts. At
        // 360dp wide the banner is 320dp wide and 320 / 3.377 ≈ 94.7dp tall.
        val bannerWidth = (maxWidth - horizontalPadding * 2).coerceAtLeast(0.dp)
        val bannerHeight = bannerWidth * (1f / PROMO_ASPECT_RATIO)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics {
                    // This node replaces every descendant's semantics with one description. It
                    // reads currentPage, so it announces only the page now in view.
                    val current = items[pagerState.currentPage]
                    contentDescription = "${current.title}, ${current.subtitle}"
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bannerHeight)
            ) { page ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(bannerHeight)
                        .padding(horizontal = horizontalPadding)
                ) {
                    SchedulePromoBanner(
                        item = items[page],
                        onClick = if (items[page].isCommunity) onCommunityClick else onShareClick
                    )
                }
            }
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .height(5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot for the current page is opaque white; the other dots are white at 28%
                // alpha.
                repeat(PROMO_PAGE_COUNT) { index ->
                    Box(
                        modifier = Modifier
                            .size(3.dp)
                            .then(
                                if (index == pagerState.currentPage) {
                                    Modifier.background(Color.White, CircleShape)
                                } else {
                                    Modifier.background(
                                        Color.White.copy(alpha = 0.28f),
                                        CircleShape
                                    )
                                }
                            )
                    )
                }
            }
        }
    }
}

/**
 * With a null onClick the banner is not clickable. It fills its parent, and the image is shifted
 * vertically by backgroundOffset. The text column takes 62% of the width minus a 16dp start
 * padding and is pushed down by 5% of the height. For a 320dp banner, that gives both text lines a
 * width of 320 * 0.62 - 16 = 182.4dp.
 */
@Composable
internal fun SchedulePromoBanner(item: SchedulePromoItem, onClick: (() -> Unit)?) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
            )
            .clearAndSetSemantics { contentDescription = "${item.title}, ${item.subtitle}" }
    ) {
        Image(
            painter = painterResource(item.imageRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .offset(y = item.backgroundOffset),
            contentScale = ContentScale.FillBounds
        )
        // The padding comes after fillMaxWidth, so the maxWidth inside already excludes the 16dp.
        // Both text lines receive that same reduced width.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
        ) {
            Column(
                modifier = Modifier.offset(y = maxHeight * 0.05f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                AdaptivePromoText(
                    text = item.title,
                    width = this@BoxWithConstraints.maxWidth,
                    maxFontSize = 14f,
                    minFontSize = 8f,
                    weight = FontWeight.SemiBold,
                    color = item.foreground
                )
                AdaptivePromoText(
                    text = item.subtitle,
                    width = this@BoxWithConstraints.maxWidth,
                    maxFontSize = 10f,
                    minFontSize = 7f,
                    weight = FontWeight.Normal,
                    color = item.foreground
                )
            }
        }
    }
}

/** Single-line text that shrinks its font in 0.5sp steps, down to [minFontSize], until it fits. */
@Composable
private fun AdaptivePromoText(
    text: String,
    width: Dp,
    maxFontSize: Float,
    minFontSize: Float,
    weight: FontWeight,
    color: Color
) {
    // Remembering by text and width restarts at maxFontSize whenever either one changes. Without
    // these keys a smaller size found for one string would carry over to the next string.
    var fontSize by remember(text, width) { mutableFloatStateOf(maxFontSize) }
    Text(
        text = text,
        modifier = Modifier.width(width),
        color = color,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && fontSize > minFontSize) {
                // Each overflowing layout lowers the size by 0.5sp, which recomposes the text and
                // lays it out again, until the text fits or reaches the minimum. For the title, 14
                // down to 8 takes at most 12 passes. The coerce lands exactly on minFontSize, and
                // any text still too long there is clipped.
                fontSize = (fontSize - 0.5f).coerceAtLeast(minFontSize)
            }
        },
        style = TextStyle(
            fontSize = fontSize.sp,
            fontWeight = weight,
            fontFamily = GridOneTypography.familyFor(text)
        )
    )
}

/**
 * Width-to-height ratio of the carousel banners. The carousel multiplies the banner width by its
 * reciprocal to get the pager height.
 */
private const val PROMO_ASPECT_RATIO = 3.3773584f
