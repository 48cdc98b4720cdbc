/*
 * Builds the full-screen live track page for one session. It builds a LiveTimingInitialContext
 * from the navigation arguments, connects the view model with it inside a disposable effect and
 * keeps the screen on while the page is shown. The view model's flows for status, positions,
 * drivers, timing rows and cut-off are collected and reshaped here: the outline into 3D points,
 * drivers into avatar markers keyed by TLA, and raw positions re-keyed from racing number to TLA.
 * The body stacks a header, the track area (3D canvas, else static art, else a waiting text) and
 * an optional timing table.
 */
package com.daltavan.f1.feature.livetiming

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.R
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog

/**
 * The live 3D track page: the session's own stream through [LiveTrack3DViewModel], the track with
 * the drivers' positions (the 3D canvas once an outline arrives, the static track art before) and
 * the timing table.
 */
@Composable
fun LiveTrack3DPage(
    raceName: String,
    circuitId: String?,
    circuitName: String,
    countryName: String?,
    latitude: Double?,
    longitude: Double?,
    meetingId: Int?,
    round: Int?,
    sessionName: String,
    sessionType: String,
    startEpoch: Long,
    endEpoch: Long?,
    isScreenshotCapturing: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val viewModel: LiveTrack3DViewModel = viewModel()
    // Rebuilt only when race name, circuit id, session name or start time change. A change to any
    // other argument alone keeps the old context and so does not reconnect.
    val initialContext = remember(raceName, circuitId, sessionName, startEpoch) {
        LiveTimingInitialContext(
            raceName = raceName,
            circuitId = circuitId,
            circuitName = circuitName,
            countryName = countryName,
            sessionName = sessionName,
            sessionType = sessionType,
            startEpoch = startEpoch,
            endEpoch = endEpoch,
            latitude = latitude,
            longitude = longitude,
            meetingId = meetingId,
            round = round,
        )
    }
    // Calls connect on entry and again whenever the view model or context changes. The value
    // ViewModelDisconnectEffect returns is what the effect runs on leaving composition or before
    // the next connect.
    DisposableEffect(viewModel, initialContext) {
        viewModel.connect(initialContext)
        ViewModelDisconnectEffect(viewModel)
    }
    // Finds the hosting Activity through the ContextWrapper chain. When there is none, the result
    // is null and the window flag below is skipped.
    val activity = remember(context) { context.findActivity() }
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The returned StatusBarRestoreEffect result runs when the page leaves composition or the
        // activity changes.
        StatusBarRestoreEffect(activity)
    }

    val uiState by viewModel.uiState.collectAsState()
    val positionState by viewModel.positionState.collectAsState()
    val drivers by viewModel.drivers.collectAsState()
    val timingRows by viewModel.timingRows.collectAsState()
    val cutOffPosition by viewModel.cutOffPosition.collectAsState()
    // Only the four session states carry info. Any other state, such as Error, gives null, which
    // hides the timing table and makes the header fall back to the page arguments.
    val info = when (val state = uiState) {
        is LiveTrack3DUiState.Countdown -> state.info
        is LiveTrack3DUiState.Waiting -> state.info
        is LiveTrack3DUiState.Live -> state.info
        is LiveTrack3DUiState.Result -> state.info
        else -> null
    }

    // Fewer than three sanitized points cannot form a track, so null here selects the static art
    // or the waiting text below.
    val outline = remember(positionState?.trackOutline) {
        positionState?.trackOutline?.toSanitizedTrackPoints3D()?.takeIf { it.size >= 3 }
    }
    // Rebuilt only when the driver list changes, so bitmaps load once per list. A driver with no
    // detail image gets the unknown-driver drawable.
    val markers = remember(drivers) {
        drivers.associate { driver ->
            val resId = DesignAssets.driverDetailResourceId03(context, driver.racingNumber, driver.fullName)
                ?: R.drawable.driver_unknow_03
            driver.tla to LiveTrackDriverMarker(driver, loadLiveTrackBitmap(context, resId), liveTrackSurfaceColor(driver))
        }
    }
    // Positions are keyed by racing number in the feed and by TLA on the canvas.
    val positions = remember(positionState?.drivers, drivers) {
        // A number missing from the driver list keeps the racing number itself as its key. The y
        // axis is negated while x and z pass through, so (120, 40, 5) becomes (120, -40, 5).
        val tlaByNumber = drivers.associate { it.racingNumber to it.tla }
        positionState?.drivers.orEmpty().entries.associate { (number, pos) ->
            (tlaByNumber[number] ?: number) to TrackPoint3D(pos.x.toFloat(), -pos.y.toFloat(), pos.z.toFloat())
        }
    }
    val themeColor = Color(F1EntityCatalog.circuitTheme(circuitId, circuitName, raceName, countryName).mid)
    val trackRes = DesignAssets.trackResourceId(context, circuitId, circuitName, raceName, countryName)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(start = 18.dp, top = 48.dp, end = 18.dp, bottom = 18.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.track3d_back),
                modifier = Modifier.clickable(onClick = onBack),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(18.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = (info?.raceName ?: raceName).ifBlank { stringResource(R.string.track3d_live_track) },
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins the session name and any error message with " · ", giving for example
                // "Race · message". When both are absent, the track3d_live_track_25d string is
                // shown.
                Text(
                    text = listOfNotNull(
                        (info?.sessionName ?: sessionName).takeIf { it.isNotBlank() },
                        (uiState as? LiveTrack3DUiState.Error)?.message,
                    ).joinToString(" · ").ifBlank { stringResource(R.string.track3d_live_track_25d) },
                    color = Color.White.copy(alpha = 0.52f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The canvas wins once an outline exists, and its frozen flag follows
            // isScreenshotCapturing.
            when {
                outline != null -> LiveTrack3DCanvas(
                    outline = outline,
                    positions = positions,
                    markers = markers,
                    themeColor = themeColor,
                    frozen = isScreenshotCapturing,
                    modifier = Modifier.fillMaxSize(),
                )
                trackRes != null -> Image(
                    painter = painterResource(trackRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    contentScale = ContentScale.Fit,
                )
                else -> Text(
                    text = stringResource(R.string.track3d_waiting_for_track),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 13.sp,
                )
            }
        }
        // The table needs both session info and at least one row. Its height is fixed at 280 dp,
        // while the track area above takes the remaining space.
        if (info != null && timingRows.isNotEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
                TimingPanelSlot(timingRows, cutOffPosition, info)(compact = false)
            }
        }
    }
}

/**
 * Tail-recursive: each wrapper step descends into baseContext until an Activity, or a context that
 * is not a wrapper, ends the search.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
