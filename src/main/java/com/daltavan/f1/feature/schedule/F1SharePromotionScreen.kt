package com.daltavan.f1.feature.schedule

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.BuildConfig
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkErrorKind
import com.daltavan.f1.billing.CdkRedeemOutcome
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.billing.displayMessage
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Share-promotion page: rules, rewards, the reward QR (zh) and the CDK redeem panel.
 */
@Composable
fun F1SharePromotionScreen(
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService,
    billingService: BillingService,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loginState = loginService.loginState.collectAsState()
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val isChinese = localeKey == "zh"
    val isEnglish = localeKey == "en"
    val isChinaChannel = BuildConfig.FLAVOR == "china"
    val localizedRedeemCode = stringResource(R.string.share_promotion_redeem_code_value)
    val isSaving = remember { mutableStateOf(false) }
    val showRedeemPanel = remember { mutableStateOf(false) }
    val isRedeeming = remember { mutableStateOf(false) }
    val redeemError = remember { mutableStateOf<String?>(null) }
    val redeemSuccess = remember { mutableStateOf<CdkRedeemResult?>(null) }
    val redeemCode = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val showNavigationBackground by rememberFadingTopGlassActive(listState)
    val hazeState = remember { HazeState() }
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val safeBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    BackHandler {
        if (showRedeemPanel.value) {
            closeRedeemPanel(isRedeeming, showRedeemPanel, redeemError, redeemSuccess, redeemCode)
        } else {
            onBack()
        }
    }

    val item = SharePromotionItem(
        safeTop = safeTop,
        safeBottom = safeBottom,
        isChinese = isChinese,
        isEnglish = isEnglish,
        screenshotCaptureCoordinator = screenshotCaptureCoordinator,
        scope = scope,
        context = context,
        loginState = loginState,
        onLoginClick = onOpenLogin,
        localizedRedeemCode = localizedRedeemCode,
        isSaving = isSaving,
        isChinaChannel = isChinaChannel,
        showRedeemPanel = showRedeemPanel,
        redeemError = redeemError,
        redeemSuccess = redeemSuccess,
    )
    F1SharePromotionPanelContent(
        redeemSuccess = redeemSuccess,
        showRedeemPanel = showRedeemPanel,
        isRedeeming = isRedeeming,
        redeemError = redeemError,
        redeemCode = redeemCode,
        context = context,
        loginState = loginState,
        scope = scope,
        cdkRedeemService = cdkRedeemService,
        loginService = loginService,
        billingService = billingService,
    ).Content { panel ->
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().fadingTopGlassSource(hazeState, showNavigationBackground),
                horizontalAlignment = Alignment.CenterHorizontally,
                contentPadding = PaddingValues(0.dp),
            ) {
                item { with(item) { Content() } }
            }
            FadingTopGlass(
                showNavigationBackground,
                hazeState,
                modifier = Modifier.fillMaxWidth().height(safeTop + 44.dp).align(Alignment.TopCenter),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = safeTop + 4.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .clickable(onClick = onBack),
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
        RedeemSheetOverlay(
            context = panel.context,
            loginState = panel.loginState,
            scope = panel.scope,
            cdkRedeemService = panel.cdkRedeemService,
            loginService = panel.loginService,
            billingService = panel.billingService,
            redeemCode = panel.redeemCode,
            redeemError = panel.redeemError,
            redeemSuccess = panel.redeemSuccess,
            isRedeeming = panel.isRedeeming,
            showRedeemPanel = panel.showRedeemPanel,
        )
    }
}

@Composable
internal fun SharePromotionText(
    text: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = Color.White.copy(alpha = 0.72f),
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontFamily = GridOneTypography.familyFor(text),
    )
}

@Composable
internal fun ShareRulesCard(isChinese: Boolean) {
    ShareInformationSection(
        iconRes = R.drawable.share_promotion_notice,
        title = stringResource(R.string.share_promotion_title),
        body = listOf(
            stringResource(R.string.share_promotion_share_to),
            stringResource(R.string.share_promotion_topic_requirement),
            stringResource(R.string.share_promotion_screenshot_requirement),
        ).joinToString("\n"),
        isChinese = isChinese,
    )
}

@Composable
internal fun ShareRewardsCard(isChinese: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        ShareInformationSection(
            iconRes = R.drawable.share_promotion_likes,
            title = stringResource(R.string.share_promotion_seven_day_condition),
            body = stringResource(R.string.share_promotion_seven_day_reward),
            isChinese = isChinese,
        )
        ShareInformationSection(
            iconRes = R.drawable.share_promotion_likes,
            title = stringResource(R.string.share_promotion_year_condition),
            body = stringResource(R.string.share_promotion_year_reward),
            isChinese = isChinese,
        )
    }
}

@Composable
internal fun ShareInformationSection(
    iconRes: Int,
    title: String,
    body: String,
    isChinese: Boolean,
    actionText: String? = null,
    actionUnderline: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = if (isChinese) 18.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (isChinese) GridOneFonts.sourceHanSerifScHeavy else GridOneFonts.montserrat,
            )
        }
        SharePromotionText(text = body, fontSize = 12.sp, lineHeight = 18.sp)
        if (actionText != null) {
            Text(
                text = actionText,
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = GridOneFonts.miSans,
                textDecoration = if (actionUnderline) TextDecoration.Underline else null,
            )
        }
    }
}

@Composable
internal fun SharePromotionActionButton(
    text: String,
    isSaving: Boolean = false,
    enabled: Boolean = !isSaving,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (enabled) Color.White else Color.White.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isSaving) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
        } else {
            Text(
                text = text,
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.familyFor(text),
            )
        }
    }
}

/** The redeem sheet: code field, error, result and the redeem button. */
@Composable
fun CdkRedeemSheet(
    code: String,
    errorMessage: String?,
    successResult: CdkRedeemResult?,
    isRedeeming: Boolean,
    onCodeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onRedeem: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Color(0xFF16161A))
            // Taps inside the sheet must not reach the scrim behind it.
            .clickable(enabled = true, onClick = {})
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.cdk_redeem_title),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = stringResource(R.string.common_done),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onDismiss),
            )
        }
        if (successResult != null) {
            Text(text = successResult.rewardLabel, color = Color.White, fontSize = 15.sp)
            successResult.premiumExpiresAt?.let {
                Text(text = it, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        } else {
            Text(text = stringResource(R.string.cdk_redeem_subtitle), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                singleLine = true,
                enabled = !isRedeeming,
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
            if (errorMessage != null) {
                Text(text = errorMessage, color = Color(0xFFFF5A5F), fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            SharePromotionActionButton(
                text = stringResource(R.string.share_home_redeem),
                isSaving = isRedeeming,
                onClick = onRedeem,
            )
        }
    }
}

/** The same sheet in the form the membership page calls it. */
@Composable
fun AnimatedVisibilityScope.CdkRedeemSheet(
    code: String,
    error: String?,
    result: CdkRedeemResult?,
    isRedeeming: Boolean,
    onCodeChange: (String) -> Unit,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
) = CdkRedeemSheet(
    code = code,
    errorMessage = error,
    successResult = result,
    isRedeeming = isRedeeming,
    onCodeChange = onCodeChange,
    onDismiss = onClose,
    onRedeem = onSubmit,
)

/**
 * Sends the code to the redeem service. A signed-out user gets the not-logged-in message; a
 * success refreshes the profile and the member state.
 */
internal fun redeemCdkCode(
    context: Context,
    loginState: State<LoginState>,
    scope: CoroutineScope,
    redeemCode: MutableState<String>,
    redeemError: MutableState<String?>,
    loginService: LoginService,
    billingService: BillingService,
    isRedeeming: MutableState<Boolean>,
    cdkRedeemService: CdkRedeemService,
    redeemSuccess: MutableState<CdkRedeemResult?>,
) {
    if (isRedeeming.value) return
    if (!loginState.value.isLoggedIn) {
        redeemError.value = context.getString(R.string.cdk_redeem_not_logged_in)
        return
    }
    val code = redeemCode.value.trim()
    if (code.isEmpty()) {
        redeemError.value = context.getString(R.string.cdk_redeem_empty)
        return
    }
    scope.launch {
        isRedeeming.value = true
        val outcome = runCatching { cdkRedeemService.redeem(code) }
            .getOrElse { CdkRedeemOutcome.Failed(CdkErrorKind.NETWORK) }
        isRedeeming.value = false
        when (outcome) {
            is CdkRedeemOutcome.Success -> {
                redeemSuccess.value = outcome.value
                redeemError.value = null
                redeemCode.value = ""
                loginService.fetchProfile(true)
                billingService.refreshMemberState()
            }

            is CdkRedeemOutcome.Failed -> {
                redeemError.value = outcome.displayMessage { kind -> cdkRedeemErrorText(context, kind) }
            }
        }
    }
}

private fun cdkRedeemErrorText(context: Context, kind: CdkErrorKind): String =
    context.getString(
        when (kind) {
            CdkErrorKind.UNAUTHENTICATED -> R.string.cdk_redeem_not_logged_in
            CdkErrorKind.INVALID -> R.string.cdk_redeem_invalid
            CdkErrorKind.ALREADY_REDEEMED -> R.string.cdk_redeem_already_redeemed
            CdkErrorKind.REVOKED -> R.string.cdk_redeem_revoked
            CdkErrorKind.NETWORK -> R.string.cdk_redeem_network_error
            CdkErrorKind.UNKNOWN -> R.string.cdk_redeem_unknown_error
        },
    )

/** Closes the redeem panel and clears its fields, unless a redeem is in flight. */
internal fun closeRedeemPanel(
    isRedeeming: MutableState<Boolean>,
    showRedeemPanel: MutableState<Boolean>,
    redeemError: MutableState<String?>,
    redeemSuccess: MutableState<CdkRedeemResult?>,
    redeemCode: MutableState<String>,
) {
    if (isRedeeming.value) return
    showRedeemPanel.value = false
    redeemError.value = null
    redeemSuccess.value = null
    redeemCode.value = ""
}

/**
 * Writes the reward QR to the gallery (Pictures/GridOne) and returns whether it worked, the way
 * saveCommunityQrCodes does for the community codes.
 */
internal fun saveShareRewardQr(context: Context): Boolean =
    runCatching {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_reward_qr)
            ?: error("Missing share reward QR resource")
        val resolver = context.contentResolver
        val destinationUri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "GridOne_Share_Reward_QR_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GridOne")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            },
        ) ?: error("Unable to create MediaStore asset")
        try {
            resolver.openOutputStream(destinationUri)?.use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) error("Check failed.")
            } ?: error("Unable to open MediaStore output")
            resolver.update(
                destinationUri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (error: Throwable) {
            resolver.delete(destinationUri, null, null)
            throw error
        } finally {
            bitmap.recycle()
        }
        true
    }.getOrDefault(false)
