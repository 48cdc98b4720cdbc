/*
 * Shows an animated circuit artwork for a model token, or a static fallback image once anything
 * fails. The payload loads on the IO dispatcher, keyed by the token, and a classic view is hosted
 * only after a payload with a matching token arrives. Whether motion runs comes from
 * rememberCircuitMotionActive, fed by the caller's active flag combined with whether the layout
 * currently overlaps the root view. Taps reach the latest callback through updated state, so the
 * view never needs recreating when the callback changes.
 */
package com.daltavan.f1.feature.circuitartwork

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.design.rememberCircuitMotionActive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CartoonCircuitArtwork(
    modelToken: String,
    fallbackRes: Int?,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    onTap: (() -> Unit)? = null,
) {
    val context = LocalContext.current.applicationContext
    val rootView = LocalView.current
    // Keyed on the token, so a new token clears an earlier failure and retries.
    var failed by remember(modelToken) { mutableStateOf(false) }
    var positionedInWindow by remember { mutableStateOf(false) }
    val isActive = rememberCircuitMotionActive(active && positionedInWindow)
    val currentOnTap by rememberUpdatedState(onTap)

    val payload by produceState<CartoonCircuitPayload?>(
        initialValue = null,
        key1 = modelToken,
    ) {
        try {
            value = withContext(Dispatchers.IO) {
                CartoonCircuitPayloadCache.load(context, modelToken)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a token change or leaving composition stops the load
            // without marking it failed.
            throw error
        } catch (error: Exception) {
            Log.e("CartoonCircuit", "Unable to load $modelToken", error)
            failed = true
        }
    }

    BoxWithConstraints(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Example: bounds whose top is 2000 in a root 1920 tall give false, pausing motion
            // while scrolled off screen.
            positionedInWindow = bounds.width > 0f &&
                bounds.height > 0f &&
                bounds.bottom > 0f &&
                bounds.right > 0f &&
                bounds.top < rootView.height &&
                bounds.left < rootView.width
        },
    ) {
        when {
            // With no fallback resource a failure draws nothing.
            failed -> fallbackRes?.let {
                Image(
                    painter = painterResource(it),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // produceState keeps the previous value while a new token loads, so this check hides a
            // stale payload.
            payload?.token == modelToken -> AndroidView(
                factory = { viewContext ->
                    CartoonCircuitView(
                        context = viewContext,
                        payload = payload!!,
                        onFailure = { failed = true },
                    )
                },
                update = { view ->
                    view.onTap = { currentOnTap?.invoke() }
                    view.setActive(isActive)
                },
                onRelease = CartoonCircuitView::release,
                modifier = Modifier.requiredSize(maxWidth * 1.25f, maxHeight * 1.25f),
            )
        }
    }
}
