/*
 * Shows the signed-in user's membership status and lets them redeem a code for membership. The
 * screen reads the member state from the billing service and classifies it into a plan kind with
 * resolveMembershipInfoPlanKind. It builds its hero title and validity line from that kind and the
 * expiry text. Two flags drive the redeem panel: showRedeemDialog starts and stops its animations,
 * while isRedeemDialogMounted keeps it composed long enough to animate out. Expiry text goes
 * through strict parsing with fixed pattern lists, and the parsed date feeds both the lifetime
 * check and the display formatters.
 */
package com.daltavan.f1.feature.more

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkErrorKind
import com.daltavan.f1.billing.CdkRedeemOutcome
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.billing.MemberState
import com.daltavan.f1.design.CircuitHeroPalette
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOnePreferences
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lifetime wins over every other signal: the flag, either lifetime product id, or an expiry year
 * at or past LIFETIME_EXPIRY_YEAR. Only when none of these holds does the product id choose ANNUAL
 * or MONTHLY, and any other id, null included, falls to MEMBER. For example, product "Go_02" gives
 * ANNUAL, but the same product with an expiry in year 2100 gives LIFETIME.
 */
fun resolveMembershipInfoPlanKind(memberState: MemberState): MembershipInfoPlanKind {
    // Blank or unparseable expiry text yields null here, which isLifetimeMembershipExpiry treats
    // as not lifetime.
    val expiryDate = memberState.expiryDateText
        ?.takeIf { it.isNotBlank() }
        ?.let { parseMembershipExpiry(it) }
    if (memberState.isLifetime ||
        memberState.productId == "Go_03" ||
        memberState.productId == "lifetime" ||
        isLifetimeMembershipExpiry(expiryDate)
    ) {
        return MembershipInfoPlanKind.LIFETIME
    }
    // Product ids are matched exactly and case-sensitively.
    return when (memberState.productId) {
        "annual", "yearly", "Go_02" -> MembershipInfoPlanKind.ANNUAL
        "Go_01", "monthly" -> MembershipInfoPlanKind.MONTHLY
        else -> MembershipInfoPlanKind.MEMBER
    }
}

/**
 * Reformats a parseable expiry to the dotted yyyy.MM.dd form with US digits. Text that
 * parseMembershipExpiry rejects comes back trimmed but otherwise unchanged, so odd input still
 * shows as written.
 */
fun formatMembershipInfoExpiryDate(rawValue: String): String {
    val value = rawValue.trim()
    val date = parseMembershipExpiry(value) ?: return value
    return SimpleDateFormat("yyyy.MM.dd", Locale.US).format(date)
}

/**
 * Returns the line shown under the plan title, or null when there is nothing to show. A lifetime
 * plan always gets lifetimeText, even with no expiry text. Otherwise a missing or blank expiry
 * hides the line. Example: a non-lifetime member whose expiry is in yyyy-MM-dd HH:mm:ss form gets
 * the language's expiry title, two spaces, then the date as yyyy.MM.dd.
 */
fun membershipInfoValidityLabel(
    memberState: MemberState,
    language: String,
    isPlayChannel: Boolean,
    lifetimeText: String,
): String? {
    if (resolveMembershipInfoPlanKind(memberState) == MembershipInfoPlanKind.LIFETIME) {
        return lifetimeText
    }
    val expiry = memberState.expiryDateText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return "${membershipExpiryTitle(language, isPlayChannel)}  ${formatMembershipInfoExpiryDate(expiry)}"
}

/**
 * Width of the action button column in dp. The viewport is capped at 480, reduced by 96, then kept
 * between 160 and 326.
 */
fun membershipInfoActionWidthDp(viewportWidthDp: Float): Float {
    // Falls back to a typical phone width when the measured width is unusable.
    val safeViewportWidth = if (viewportWidthDp.isFinite() && viewportWidthDp > 0f) viewportWidthDp else 393f
    // Worked values: 393 gives 297. A width of 600 is capped to 480, giving 384, then limited to
    // 326. A width of 200 gives 104, which is raised to 160. A NaN or zero width takes the 393
    // fallback and so gives 297.
    return minOf(326f, maxOf(160f, minOf(safeViewportWidth, 480f) - 96f))
}

/**
 * Full-screen membership page. It recomposes whenever the billing service's member state emits, so
 * a refresh after redeeming updates the plan title and validity line in place.
 */
@Composable
fun MembershipInfoScreen(
    billingService: BillingService,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService?,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    val onLoginClick = onOpenLogin
    val context = androidx.compose.ui.platform.LocalContext.current
    val language = GridOnePreferences.appLanguage(context)
    val memberState by billingService.memberState.collectAsState()
    val redeemCodeValue = stringResource(R.string.share_promotion_redeem_code_value)
    // Target visibility of the redeem panel; the redeem button and the panel's close and login
    // callbacks toggle it.
    var showRedeemDialog by remember { mutableStateOf(false) }
    // Whether the panel is in composition at all; on close it trails showRedeemDialog so the panel
    // can play its exit animation.
    var isRedeemDialogMounted by remember { mutableStateOf(false) }
    val isPlayChannel = false
    val isCdkRedeemEnabled = true
    // Keeps the redeem panel mounted until its exit animation has finished.
    LaunchedEffect(showRedeemDialog, isCdkRedeemEnabled) {
        // Opening mounts the panel at once. Reopening during the close delay restarts this effect,
        // which cancels the pending delay and leaves the panel mounted.
        if (showRedeemDialog) {
            isRedeemDialogMounted = true
        } else if (isRedeemDialogMounted) {
            // The 220 ms wait lets the panel run its visibility animations toward hidden before it
            // leaves composition. Without it the panel would vanish without animating.
            delay(220L)
            // Leaving composition discards the panel's remembered state, so the next open starts
            // with an empty code, no error and no success result.
            isRedeemDialogMounted = false
        }
    }

    val planKind = resolveMembershipInfoPlanKind(memberState)
    val isLifetime = planKind == MembershipInfoPlanKind.LIFETIME
    val heroPrefix = stringResource(R.string.membership_info_hero_prefix)
    val planLabel = when (planKind) {
        MembershipInfoPlanKind.MONTHLY -> stringResource(R.string.membership_info_plan_monthly)
        MembershipInfoPlanKind.ANNUAL -> stringResource(R.string.membership_info_plan_annual)
        MembershipInfoPlanKind.LIFETIME -> stringResource(R.string.membership_info_plan_lifetime)
        MembershipInfoPlanKind.MEMBER -> stringResource(R.string.membership_info_plan_member)
    }
    val lifetimeValidity = stringResource(R.string.membership_info_lifetime_validity)
    val validityLabel = membershipInfoValidityLabel(memberState, language, isPlayChannel, lifetimeValidity)

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // maxWidth is this box's measured width; the helper clamps it into the button column
        // width.
        val actionWidth = membershipInfoActionWidthDp(maxWidth.value).dp
        BackHandler(onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(
                text = heroPrefix,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontFamily = GridOneTypography.montserratOrMiSans(heroPrefix),
            )
            Text(
                text = planLabel,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.montserratOrMiSans(planLabel),
            )
            if (validityLabel != null) {
                Text(
                    text = validityLabel,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontFamily = GridOneTypography.montserratOrMiSans(validityLabel),
                )
            }
            BenefitsCard()
            Column(
                modifier = Modifier.width(actionWidth),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The redeem button is hidden once the plan resolves to LIFETIME, including when
                // lifetime comes only from a far-future expiry.
                if (isCdkRedeemEnabled && !isLifetime) {
                    MemberActionButton(
                        title = redeemCodeValue,
                        onClick = { showRedeemDialog = true },
                    )
                }
                if (isPlayChannel) {
                    MemberActionButton(
                        title = "Manage Subscription",
                        secondary = true,
                        onClick = { openPlaySubscriptionManagement(context) },
                    )
                }
            }
        }
    }

    // Mounted and visible are passed separately. During the close delay the panel stays composed
    // with visible false, which drives its fade, shrink and disabled input.
    if (isRedeemDialogMounted) {
        // Going to login first hides the panel and then calls the screen's login callback. A
        // successful redeem asks billing to refresh the member state, which flows back through
        // memberState above.
        ChinaCdkRedeemPanel(
            visible = showRedeemDialog,
            cdkRedeemService = cdkRedeemService,
            loginService = loginService,
            onClose = { showRedeemDialog = false },
            onLoginClick = {
                showRedeemDialog = false
                onLoginClick()
            },
            onRedeemed = { billingService.refreshMemberState() },
        )
    }
}

/**
 * Fixed card listing three unlocked benefits, each a drawable plus a string resource. It reads no
 * member state, so every plan kind shows the same list.
 */
@Composable
internal fun BenefitsCard() {
    val benefitsTitleText = stringResource(R.string.membership_info_unlocked_benefits)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.White.copy(0.10f), RoundedCornerShape(32.dp))
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text(
            text = benefitsTitleText,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(benefitsTitleText),
        )
        Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
            // The first row uses 13 sp while the other two use 14 sp.
            BenefitRow(
                iconRes = R.drawable.vip_member_benefit_home,
                title = stringResource(R.string.membership_info_benefit_home),
                fontSize = 13.sp,
            )
            BenefitRow(
                iconRes = R.drawable.vip_member_benefit_live,
                title = stringResource(R.string.membership_info_benefit_live),
                fontSize = 14.sp,
            )
            BenefitRow(
                iconRes = R.drawable.vip_member_benefit_weather,
                title = stringResource(R.string.membership_info_benefit_weather),
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * One benefit line: a 24 dp icon beside bold text in the given size. The icon has no content
 * description, so screen readers announce only the title.
 */
@Composable
private fun BenefitRow(iconRes: Int, title: String, fontSize: TextUnit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = title,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(title),
        )
    }
}

/**
 * Pill-shaped 56 dp button filling its parent's width. The primary style is a white fill with
 * CtaTextColor text; secondary is a thin white outline with white text.
 */
@Composable
internal fun MemberActionButton(
    title: String,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the press feedback stays inside the pill shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(CircleShape)
            .then(
                if (secondary) {
                    Modifier.border(1.dp, Color.White.copy(0.10f), CircleShape)
                } else {
                    Modifier.background(Color.White)
                }
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Long titles are kept to a single line.
        Text(
            text = title,
            color = if (secondary) Color.White else CtaTextColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(title),
            maxLines = 1,
        )
    }
}

/**
 * Bottom drawer in a full-screen dialog for redeeming a code. Its content is chosen in priority
 * order: a success result, then a login prompt when loginService is null or not authenticated,
 * then the input form. While a redeem call is running, back presses, outside taps and dialog
 * dismissal are all ignored, so the panel stays open until the call returns.
 */
@Composable
internal fun ChinaCdkRedeemPanel(
    visible: Boolean,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService?,
    onClose: () -> Unit,
    onLoginClick: () -> Unit,
    onRedeemed: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // This state lives only while the panel stays composed. The parent drops the panel after
    // closing, so each open starts fresh.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isRedeeming by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf<CdkRedeemResult?>(null) }
    // Enabled only while visible, so during the exit delay back presses are not consumed here.
    androidx.activity.compose.BackHandler(enabled = visible) {
        if (!isRedeeming) onClose()
    }
    // The dialog is set to full width and to draw behind the system bars, so the drawer can
    // position itself against the navigation bar inset and the keyboard.
    Dialog(
        onDismissRequest = { if (!isRedeeming) onClose() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = androidx.compose.ui.platform.LocalView.current
        // The dialog's window is reached through the view's parent. If that lookup fails, the
        // soft-input mode is left as is.
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // The panel handles the keyboard itself through imePadding.
        SideEffect {
            dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // These animated values all follow the visible flag. Opening fades the backdrop to 65%
            // black, fades the panel in, grows it from 0.92 to full size and raises its shadow;
            // closing reverses each.
            val backdropAlpha by animateFloatAsState(targetValue = if (visible) 0.65f else 0f, label = "cdkRedeemFullScreenBackdrop")
            val contentAlpha by animateFloatAsState(targetValue = if (visible) 1f else 0f, label = "cdkRedeemFullScreenContent")
            val panelScale by animateFloatAsState(targetValue = if (visible) 1f else 0.92f, label = "cdkRedeemFullScreenScale")
            val panelElevation by animateDpAsState(targetValue = if (visible) 10.dp else 0.dp, label = "cdkRedeemFullScreenElevation")
            val highlightAlpha by animateFloatAsState(targetValue = if (visible) 0.05f else 0f, label = "cdkRedeemFullScreenHighlight")
            val topGlowAlpha by animateFloatAsState(targetValue = if (visible) 0.55f else 0f, label = "cdkRedeemFullScreenTopGlow")
            val horizontalMargin = 20.dp
            // Example: on a 393 dp wide window the panel is 393 - 40 = 353 dp; on a 480 dp window
            // it stops at 360 dp.
            val panelWidth = min(maxWidth - (horizontalMargin * 2), 360.dp)
            // The drawer takes 40% of the available height, e.g. 320 dp of 800; longer content
            // scrolls inside it.
            val drawerHeight = maxHeight * 0.40f
            // Bottom padding keeps the drawer above the navigation bar, since the dialog draws
            // behind the system bars.
            val navBarPadding =
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().coerceAtLeast(0.dp)
            val panelBottomMargin = navBarPadding
            val panelInteractionSource = remember { MutableInteractionSource() }
            // imePadding on this outer box shrinks the whole layout when the keyboard opens, so
            // the bottom-aligned drawer rides up above it.
            Box(modifier = Modifier.fillMaxSize().imePadding()) {
                // Backdrop: tapping it closes the panel, but only while visible and not redeeming,
                // and no ripple is shown.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = backdropAlpha))
                        .clickable(
                            enabled = visible && !isRedeeming,
                            indication = null,
                            interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() },
                            onClick = onClose,
                        ),
                )
                // The drawer itself. Its clickable with an empty handler consumes taps inside it,
                // so they do not fall through to the backdrop and close the panel.
                Box(
                    modifier = Modifier
                        .padding(start = horizontalMargin, end = horizontalMargin, bottom = panelBottomMargin)
                        .width(panelWidth)
                        .height(drawerHeight)
                        .align(Alignment.BottomCenter)
                        .shadow(panelElevation, RoundedCornerShape(24.dp))
                        .background(Color(0xFF282828), RoundedCornerShape(24.dp))
                        .graphicsLayer {
                            alpha = contentAlpha
                            scaleX = panelScale
                            scaleY = panelScale
                            // Scaling is anchored at the bottom centre, so the drawer shrinks
                            // toward its bottom edge on close.
                            transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
                        }
                        .clickable(
                            enabled = visible,
                            indication = null,
                            interactionSource = panelInteractionSource,
                            onClick = {},
                        ),
                ) {
                    // Top highlight band: a diagonal gradient whose starting alpha animates with
                    // visibility, followed by a 1 dp glow line.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(108.dp)
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = highlightAlpha),
                                        Color.White.copy(alpha = 0.10f),
                                    ),
                                    start = Offset.Zero,
                                    end = Offset.Infinite,
                                ),
                            ),
                    )
                    Box(
                        modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = topGlowAlpha)),
                    )
                    // The content column scrolls within the fixed drawer height, which matters
                    // when the keyboard and imePadding leave little room.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(androidx.compose.foundation.rememberScrollState())
                            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().height(28.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The header here and the body below use the same three-way order, so
                            // they always show matching states. Because success is checked before
                            // login, the success view stays up even if authentication changes.
                            when {
                                success != null -> CdkSuccessSection(
                                    result = success!!,
                                    context = context,
                                    onDone = {
                                        onRedeemed()
                                        onClose()
                                    },
                                )
                                // The null-safe comparison treats a missing loginService the same
                                // as being signed out.
                                loginService?.isAuthenticated != true -> CdkLoginRequiredSection(onLoginClick = {
                                    onClose()
                                    onLoginClick()
                                })
                                else -> {
                                    Text(
                                        stringResource(R.string.cdk_redeem_title),
                                        color = Color.White,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        when {
                            success != null -> CdkSuccessBody(success!!)
                            loginService?.isAuthenticated != true -> CdkLoginRequiredBody()
                            else -> {
                                Text(
                                    stringResource(R.string.cdk_redeem_subtitle),
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                )
                                Spacer(Modifier.height(14.dp))
                                // Editing the code clears any previous error at once.
                                CdkCodeInputField(
                                    value = code,
                                    enabled = !isRedeeming,
                                    onValueChange = {
                                        code = it
                                        error = null
                                    },
                                )
                                if (error != null) {
                                    Spacer(Modifier.height(10.dp))
                                    // error is non-null here; orEmpty only satisfies the type.
                                    Text(error.orEmpty(), color = MemberBadgeGold, fontSize = 12.sp)
                                }
                                Spacer(Modifier.height(16.dp))
                                // Enabled only for a non-blank code and when no call is running;
                                // the trim only gates the button.
                                CdkCsButton(
                                    text = stringResource(R.string.cdk_redeem_title),
                                    enabled = code.trim().isNotEmpty() && !isRedeeming,
                                    isLoading = isRedeeming,
                                    onClick = {
                                        isRedeeming = true
                                        error = null
                                        scope.launch {
                                            // isRedeeming is set before launching, which disables
                                            // input and dismissal for the whole call.
                                            try {
                                                // A success result is stored, which swaps the panel
                                                // to its success sections. A failure kind is mapped
                                                // to a message, and any thrown exception is shown as
                                                // the unknown error.
                                                val result = cdkRedeemService.redeem(code)
                                                isRedeeming = false
                                                when (result) {
                                                    is CdkRedeemOutcome.Success -> success = result.value
                                                    is CdkRedeemOutcome.Failed -> error = context.cdkErrorMessage(result.kind)
                                                }
                                            } catch (e: Exception) {
                                                // Both paths clear isRedeeming, so the form is
                                                // usable again after a failure.
                                                isRedeeming = false
                                                error = context.cdkErrorMessage(CdkErrorKind.UNKNOWN)
                                            }
                                        }
                                    },
                                )
                                Spacer(Modifier.height(18.dp))
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(2.dp)
                                        .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(50)),
                                )
                                Spacer(Modifier.height(16.dp))
                                CdkHelpSection()
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

/**
 * Maps every error kind to a localized string resource. The when is an expression with no else
 * branch, so adding a kind to CdkErrorKind needs a branch here before the code compiles.
 */
internal fun Context.cdkErrorMessage(kind: CdkErrorKind): String {
    val context = this
    return when (kind) {
        CdkErrorKind.UNAUTHENTICATED -> context.getString(R.string.cdk_redeem_not_logged_in)
        CdkErrorKind.INVALID -> context.getString(R.string.cdk_redeem_invalid)
        CdkErrorKind.ALREADY_REDEEMED -> context.getString(R.string.cdk_redeem_already_redeemed)
        CdkErrorKind.REVOKED -> context.getString(R.string.cdk_redeem_revoked)
        CdkErrorKind.NETWORK -> context.getString(R.string.cdk_redeem_network_error)
        CdkErrorKind.UNKNOWN -> context.getString(R.string.cdk_redeem_unknown_error)
    }
}

// Parses the whole value with the given pattern, rejecting lenient or partial matches.
private fun parseStrict(value: String, pattern: String): Date? {
    // Parsing uses the device's default locale.
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
    // over.
    format.isLenient = false
    val position = ParsePosition(0)
    val date = format.parse(value, position)
    // parse stops at the first character it cannot use. Comparing the index with the length
    // rejects trailing text, such as a date-time string tried under the yyyy-MM-dd pattern.
    return if (date != null && position.index == value.length) date else null
}

/**
 * Returns null for blank input. Full-string patterns are tried in list order and the first match
 * wins. Failing that, only the first ten characters are tried as a date, so a timestamp with extra
 * parts such as fractional seconds or a zone still yields its calendar day, with the time dropped.
 * A string shorter than ten characters that matches no full pattern gives null.
 */
fun parseMembershipExpiry(raw: String): Date? {
    val value = raw.trim()
    if (value.isEmpty()) return null
    membershipExpiryPatterns.firstNotNullOfOrNull { parseStrict(value, it) }?.let { return it }
    if (value.length >= 10) {
        val datePart = value.substring(0, 10)
        return dateOnlyExpiryPatterns.firstNotNullOfOrNull { parseStrict(datePart, it) }
    }
    return null
}

/**
 * Picks the label shown before the date by language prefix: "zh" and "ja" each get their own text,
 * and anything else gets English. The flag switches between a last-payment label and an expiry
 * label.
 */
fun membershipExpiryTitle(language: String, isPlayChannel: Boolean): String {
    if (isPlayChannel) {
        return when {
            language.startsWith("zh") -> "\u4e0a\u6b21\u6263\u6b3e"
            language.startsWith("ja") -> "\u524d\u56de\u306e\u652f\u6255\u3044"
            else -> "Last Payment"
        }
    }
    return when {
        language.startsWith("zh") -> "\u5230\u671f\u65e5\u671f"
        language.startsWith("ja") -> "\u6709\u52b9\u671f\u9650"
        else -> "Expiration Date"
    }
}

/**
 * Boolean overload: true behaves as "zh", false as "en".
 */
fun membershipExpiryTitle(isChinese: Boolean, isPlayChannel: Boolean): String =
    membershipExpiryTitle(if (isChinese) "zh" else "en", isPlayChannel)

fun isLifetimeMembershipExpiry(raw: String): Boolean = isLifetimeMembershipExpiry(parseMembershipExpiry(raw))

/**
 * The year is read through a Calendar in the default time zone, so a date near a year boundary can
 * land on either side of LIFETIME_EXPIRY_YEAR depending on the device.
 */
fun isLifetimeMembershipExpiry(date: Date?): Boolean {
    if (date == null) return false
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar.get(Calendar.YEAR) >= LIFETIME_EXPIRY_YEAR
}

/**
 * Locale-aware long form of an expiry date. Unparseable text is returned exactly as given,
 * untrimmed.
 */
fun formatMembershipExpiry(raw: String, language: String): String =
    formatMembershipExpiry(parseMembershipExpiry(raw), raw, language)

fun formatMembershipExpiry(raw: String, isChinese: Boolean): String =
    formatMembershipExpiry(raw, if (isChinese) "zh" else "en")

private fun formatMembershipExpiry(date: Date?, raw: String, language: String): String {
    if (date == null) return raw
    // Chinese and Japanese share one pattern, each with its own locale; every other language uses
    // US month abbreviations.
    val formatter = when {
        language.startsWith("zh") -> SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", Locale.CHINESE)
        language.startsWith("ja") -> SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", Locale.JAPANESE)
        else -> SimpleDateFormat("MMM d, yyyy", Locale.US)
    }
    return formatter.format(date)
}

private fun formatMembershipExpiry(date: Date?, raw: String, isChinese: Boolean): String =
    formatMembershipExpiry(date, raw, if (isChinese) "zh" else "en")

/**
 * Opens the store's subscription page for this app. The intent is first pinned to the store app;
 * if no activity handles that, the same link is retried without a package so any handler can open
 * it.
 */
internal fun openPlaySubscriptionManagement(context: Context) {
    val uri = Uri.parse(
        "https://play.google.com/store/account/subscriptions?package=${context.packageName}&sku=go_member"
    )
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.setPackage("com.android.vending")
    // NEW_TASK is needed because the context passed in may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No Play Store app: open the same page in any handler.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Near-black text colour for the white primary action button.
 */
private val CtaTextColor = Color(0xFF020003)

internal val AustraliaLightingTheme = CircuitHeroTheme(
    Color(CircuitHeroPalette.Australia.midArgb),
    Color(CircuitHeroPalette.Australia.deepArgb),
)

/**
 * Patterns for a whole expiry string, tried in this order by parseMembershipExpiry, each requiring
 * the full string to match.
 */
private val membershipExpiryPatterns = listOf(
    "yyyy/MM/dd",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd",
)

/**
 * Fallback patterns, applied by parseMembershipExpiry to only the first ten characters.
 */
private val dateOnlyExpiryPatterns = listOf(
    "yyyy-MM-dd",
    "yyyy/MM/dd",
)
/**
 * First calendar year counted as lifetime. Any expiry falling in this year or later classifies the
 * plan as LIFETIME.
 */
private const val LIFETIME_EXPIRY_YEAR = 2100
