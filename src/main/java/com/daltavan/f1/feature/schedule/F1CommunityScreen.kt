/*
 * Shows a full-screen community page on a red background and lets the user save its QR images to
 * the device gallery. One scrolling item holds the title, intro, benefit rows, rules, the QR row
 * and a save button, with a hero image laid over its top end. A fading glass bar and a back button
 * are drawn over the list. The same list state and HazeState feed both the blurred source and the
 * glass, so the two stay in step. Tapping save locks the button and calls the coordinator's
 * suppressMediaStoreCapture before and after saveCommunityQrCodes runs on the IO dispatcher, then
 * shows a toast with one overall result.
 */
package com.daltavan.f1.feature.schedule

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneTypography
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background color for the whole screen, painted by the outer BoxWithConstraints.
 */
private val CommunityRed = Color(0xFFF01D26)
/**
 * Both the on-screen QR row and saveCommunityQrCodes iterate this list, so its order sets the
 * display order and the 1-based index in each saved file name. Adding an entry adds both a fourth
 * image and a fourth saved file.
 */
internal val CommunityQrResources = listOf(
    R.drawable.community_qr_1,
    R.drawable.community_qr_2,
    R.drawable.community_qr_3,
)

/**
 * Owns all UI state for the page. The only ways out are onBack, through the back button, and the
 * save flow, which reports its result through a toast rather than a callback.
 */
@Composable
fun F1CommunityScreen(
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Derived from the list's scroll position. The same value goes to fadingTopGlassSource and
    // FadingTopGlass so the blur source and the overlay switch on together.
    val showNavigationBackground by rememberFadingTopGlassActive(listState)
    // Remembered so one HazeState survives recomposition. It is the link between the list, which
    // is marked as the blur source, and the glass bar drawn above it.
    val hazeState = remember { HazeState() }
    // Status-bar inset reused three times: in the top spacer, in the glass height and in the back
    // button's top offset.
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Remembered across recompositions. It disables the button's click and swaps its label for a
    // spinner until the save coroutine finishes.
    var isSaving by remember { mutableStateOf(false) }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(CommunityRed),
    ) {
        // Hero width is 54% of the available width, capped at 196dp. On a 360dp screen that gives
        // 194.4dp. On a 400dp screen it would be 216dp, so it is capped at 196dp.
        val heroWidth = (maxWidth * 0.54f).coerceAtMost(196.dp)
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().fadingTopGlassSource(hazeState, showNavigationBackground),
            contentPadding = PaddingValues(bottom = 34.dp),
        ) {
            // The whole page is a single item, so it scrolls as one block and the list state's
            // offset alone decides when the glass appears.
            item {
                // A Box lets the hero image, added after the column, be drawn over the column's
                // top-end corner.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Pushes the title below the status bar and the back-button area. The
                        // button ends at safeTop + 40dp, and the title starts at safeTop + 62dp.
                        Spacer(Modifier.height(safeTop + 62.dp))
                        // Kept to 62% width so the title does not run under the hero image. With
                        // softWrap off, lines break only at explicit newlines and are clipped at
                        // the edge. Because maxLines is 2, CommunityText clips rather than
                        // ellipsizes.
                        CommunityText(
                            text = stringResource(R.string.community_title),
                            fontSize = 25.sp,
                            modifier = Modifier.fillMaxWidth(0.62f),
                            weight = FontWeight.Bold,
                            maxLines = 2,
                            softWrap = false,
                        )
                        // Also unwrapped and capped at three lines, so a long intro is clipped at
                        // the right edge instead of reflowing.
                        CommunityText(
                            text = stringResource(R.string.community_intro),
                            fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                            color = Color.White.copy(alpha = 0.86f),
                            lineHeight = 18.sp,
                            maxLines = 3,
                            softWrap = false,
                        )

                        CommunityText(
                            text = stringResource(R.string.community_benefits_title),
                            fontSize = 16.sp,
                            modifier = Modifier.padding(top = 34.dp),
                            weight = FontWeight.Bold,
                        )
                        // Each benefit pairs a literal emoji with a localized string in a
                        // fixed-height pill row.
                        CommunityBenefitRow("💬", stringResource(R.string.community_benefit_1))
                        CommunityBenefitRow("🚀", stringResource(R.string.community_benefit_2))
                        CommunityBenefitRow("🎁", stringResource(R.string.community_benefit_3))

                        CommunityText(
                            text = stringResource(R.string.community_rules_title),
                            fontSize = 16.sp,
                            modifier = Modifier.padding(top = 36.dp),
                            weight = FontWeight.Bold,
                        )
                        // The two rules are joined with a newline into one Text so they share line
                        // height and spacing.
                        CommunityText(
                            text = stringResource(R.string.community_rule_1) + "\n" +
                                stringResource(R.string.community_rule_2),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 12.dp),
                            color = Color.White.copy(alpha = 0.9f),
                            lineHeight = 18.sp,
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 42.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each image gets equal weight and a square aspect ratio. The three QR
                            // codes split the row width minus two 10dp gaps and are as tall as
                            // they are wide.
                            CommunityQrResources.forEach { resource ->
                                Image(
                                    painter = painterResource(resource),
                                    contentDescription = stringResource(R.string.community_qr_description),
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(18.dp)),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 42.dp)
                                .height(56.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .clickable(enabled = !isSaving) {
                                    isSaving = true
                                    screenshotCaptureCoordinator.suppressMediaStoreCapture(
                                        "community QR save started",
                                    )
                                    // The coroutine runs in the composition's scope, so it is
                                    // cancelled if this screen leaves composition.
                                    scope.launch {
                                        // The try/finally makes sure the second
                                        // suppressMediaStoreCapture call happens even if the save
                                        // throws or the coroutine is cancelled.
                                        // saveCommunityQrCodes already turns its own failures into
                                        // false, so saved is a plain Boolean.
                                        val saved = try {
                                            withContext(Dispatchers.IO) {
                                                saveCommunityQrCodes(context)
                                            }
                                        } finally {
                                            screenshotCaptureCoordinator.suppressMediaStoreCapture(
                                                "community QR save completed",
                                            )
                                        }
                                        // Runs after withContext returns, back on the scope's
                                        // dispatcher, so state is reset there before the toast is
                                        // shown.
                                        isSaving = false
                                        // The message depends only on the overall Boolean. A
                                        // partial save, where earlier images were written before
                                        // one failed, still reports failure.
                                        Toast.makeText(
                                            context,
                                            context.getString(
                                                if (saved) {
                                                    R.string.community_save_success
                                                } else {
                                                    R.string.community_save_failure
                                                },
                                            ),
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner replaces the label inside the fixed 56dp button, so the
                            // layout does not shift while saving.
                            if (isSaving) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.Black,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text(
                                    text = stringResource(R.string.community_action),
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = GridOneTypography.familyFor(
                                        stringResource(R.string.community_action),
                                    ),
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // Added after the column inside the Box, so it is drawn on top of the text and
                    // pinned to the top-end corner at heroWidth.
                    Image(
                        painter = painterResource(R.drawable.community_hero),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.TopEnd).width(heroWidth),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }

        // Drawn after the list inside BoxWithConstraints so it sits above the content. Its height
        // covers the status bar plus 44dp.
        FadingTopGlass(
            showNavigationBackground,
            hazeState,
            modifier = Modifier.fillMaxWidth().height(safeTop + 44.dp).align(Alignment.TopCenter),
        )
        // Drawn last so it is painted above the glass bar and receives taps there.
        CommunityBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = safeTop + 4.dp),
        )
    }
}

/**
 * Shared text style for the page. The font family is chosen from the text's own content, and
 * overflow is Ellipsis only when maxLines is exactly 1. For example, the title with maxLines 2
 * clips, while a one-line call would end in an ellipsis.
 */
@Composable
private fun CommunityText(
    text: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    weight: FontWeight = FontWeight.Normal,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = GridOneTypography.familyFor(text),
        textAlign = TextAlign.Start,
        overflow = if (maxLines == 1) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = softWrap,
        maxLines = maxLines,
        lineHeight = lineHeight,
    )
}

/**
 * A fixed 42dp pill row. The padding before clip and background acts as an outer top margin. The
 * padding after them insets the content inside the tinted shape.
 */
@Composable
internal fun CommunityBenefitRow(icon: String, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(42.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 22dp icon column keeps the text aligned across rows whatever the emoji's width.
        // Color.Unspecified leaves the color to the surrounding text style.
        Text(icon, fontSize = 14.sp, color = Color.Unspecified, modifier = Modifier.width(22.dp))
        // The weight lets the text take the remaining width. It is held to one line and
        // ellipsized, so the row's 42dp height never grows.
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = GridOneTypography.familyFor(text),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A 36dp rounded, translucent-black square with a white arrow. The whole square is the click
 * target.
 */
@Composable
private fun CommunityBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowLeft,
            contentDescription = stringResource(R.string.community_back),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}

/**
 * Writes every QR image to the shared gallery and returns true only if all of them succeed. Any
 * throw inside runCatching, from a missing resource, insert, stream, compress or update, ends the
 * loop and yields false. Images written before the failure stay in the gallery, while the failing
 * entry is deleted by the inner catch.
 */
internal fun saveCommunityQrCodes(context: Context): Boolean =
    runCatching {
        // decodeResource returning null is turned into an exception, so an undecodable resource
        // aborts the whole batch as false.
        CommunityQrResources.forEachIndexed { index, resource ->
            val bitmap = BitmapFactory.decodeResource(
                context.resources,
                resource,
            ) ?: error("Missing community QR resource $resource")

            val resolver = context.contentResolver
            // The entry stays pending (hidden) until the PNG has been written completely.
            val destinationUri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        "GridOne_Community_QR_${index + 1}_${System.currentTimeMillis()}.png",
                    )
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    // Files go into a GridOne folder under the standard Pictures directory.
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/GridOne",
                    )
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                },
            ) ?: error("Unable to create MediaStore asset")

            try {
                // use closes the stream even when compress fails. A null stream is turned into an
                // exception so the pending entry gets cleaned up.
                resolver.openOutputStream(destinationUri)?.use { output ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        error("Check failed.")
                    }
                } ?: error("Unable to open MediaStore output")
                // Clearing IS_PENDING publishes the fully written entry. This only happens after
                // compress returned true and the stream was closed.
                resolver.update(
                    destinationUri,
                    ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    },
                    null,
                    null,
                )
            } catch (error: Throwable) {
                bitmap.recycle()
                resolver.delete(destinationUri, null, null)
                throw error
            }
            // Frees the decoded bitmap on the success path too, since each iteration decodes a
            // fresh one.
            bitmap.recycle()
        }
        // Reached only after every resource in CommunityQrResources was written and published.
        true
    }.getOrDefault(false)
