/*
 * Shows a 140dp membership badge that loads 3D logo assets on the IO dispatcher and, once they
 * arrive, places a native logo view under a static drawable. The static image stays until the
 * native view reports its first frame, and returns for good if loading or rendering fails. Window
 * position feeds a visibility flag which, with playIntro, decides whether the native view is set
 * active.
 */
package com.daltavan.f1.feature.more

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.R
import com.daltavan.f1.design.rememberCircuitMotionActive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VipMemberLogo(
    playIntro: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current.applicationContext
    val view = LocalView.current
    var failed by remember { mutableStateOf(false) }
    var introFinished by remember { mutableStateOf(false) }
    // Starts true, so the badge counts as visible until the first layout pass reports real bounds.
    var visibleOnScreen by remember { mutableStateOf(true) }
    val circuitTreeActive = rememberCircuitMotionActive(playIntro && visibleOnScreen)
    val assets by produceState<MembershipLogoAssets?>(initialValue = null) {
        try {
            value = withContext(Dispatchers.IO) { MembershipLogoAssetCache.load(context) }
        } catch (error: CancellationException) {
            // Rethrowing cancellation lets produceState stop when the composable leaves; otherwise
            // the Throwable branch would catch it and mark the badge failed.
            throw error
        } catch (error: Throwable) {
            // Fall back to the static badge when the 3D assets can't be loaded
            Log.e("VipMemberLogo", "Unable to load 3D membership logo; using static badge", error)
            failed = true
        }
    }

    Box(
        modifier = modifier
            .size(140.dp)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Visible means nonzero size plus some overlap with the host view; for example,
                // top 2000 with view height 1800 gives false.
                visibleOnScreen = bounds.width > 0f &&
                    bounds.height > 0f &&
                    bounds.bottom > 0f &&
                    bounds.right > 0f &&
                    bounds.top < view.height &&
                    bounds.left < view.width
            },
        contentAlignment = Alignment.Center
    ) {
        if (!failed && assets != null) {
            // Uses requiredSize, so the 180dp view ignores the 140dp box constraint and overflows
            // it evenly around the centre.
            AndroidView(
                factory = { context ->
                    VipMemberLogoView(context, assets!!, onFirstFrame = { introFinished = true }, onFailure = { failed = true })
                },
                modifier = Modifier.requiredSize(180.dp),
                update = { it.setActive(circuitTreeActive) },
                onRelease = { it.release() }
            )
        }
        // Declared after the native view, so during the intro the image is drawn on top of it.
        if (!introFinished || failed) {
            Image(
                painter = painterResource(R.drawable.vip_member_badge),
                contentDescription = "GridOne Go",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
