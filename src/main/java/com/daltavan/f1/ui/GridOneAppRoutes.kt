package com.daltavan.f1.ui

import android.content.Context
import android.net.Uri
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext

/**
 * A blank piece would leave "//" in a route and not match its pattern, so it goes in as an encoded
 * space, which the route classes decode back to blank.
 */
internal fun nonBlankRouteSegment(segment: String): String = segment.ifBlank { "%20" }

/** Decodes a route argument; the blank placeholder of [nonBlankRouteSegment] gives null. */
internal fun String.decodeRouteValue(): String? = Uri.decode(this).takeIf { it.isNotBlank() }

/** The live_track_3d route, its twelve segments in the order the nav graph declares them. */
internal fun liveTrack3DRoute(context: LiveTimingInitialContext): String =
    listOf(
        context.raceName,
        context.circuitId.orEmpty(),
        context.circuitName,
        context.countryName.orEmpty(),
        context.latitude?.toString().orEmpty(),
        context.longitude?.toString().orEmpty(),
        context.meetingId?.toString().orEmpty(),
        context.round?.toString().orEmpty(),
        context.sessionName,
        context.sessionType,
        context.startEpoch.toString(),
        context.endEpoch?.toString().orEmpty(),
    ).joinToString(separator = "/", prefix = "live_track_3d/") { nonBlankRouteSegment(Uri.encode(it)) }

/** What the login route runs when the login state changes: [LoginSuccessEffect]. */
internal suspend fun handleLoginEffect(
    billingService: com.daltavan.f1.billing.BillingService,
    context: Context,
    navController: androidx.navigation.NavHostController,
    loginState: androidx.compose.runtime.State<com.daltavan.f1.auth.LoginState?>,
) = LoginSuccessEffect(billingService, context, navController, loginState)()
