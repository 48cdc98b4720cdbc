/*
 * Renders one item of a lazy list: a promotion page that explains share rules and rewards, then
 * offers actions chosen by language and distribution channel. SharePromotionItem gets its insets,
 * locale flags, scope, context and MutableState holders from the caller and writes into those
 * holders rather than owning state, so the caller sees saving progress and redeem-panel changes.
 * Chinese users get a QR image, a save button that runs on the supplied scope and a redeem button.
 * Everyone else gets a single email action instead.
 */
package com.daltavan.f1.feature.schedule

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.openPlayCdkRedeemPage
import com.daltavan.f1.feature.more.openExternalUrl
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content reads isSaving and writes isSaving, showRedeemPanel, redeemError and redeemSuccess, so
 * the caller must keep the same holders across recompositions for those changes to be seen.
 */
internal class SharePromotionItem(
    private val safeTop: Dp,
    private val safeBottom: Dp,
    private val isChinese: Boolean,
    private val isEnglish: Boolean,
    private val screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loginState: State<LoginState?>?,
    private val onLoginClick: () -> Unit,
    private val localizedRedeemCode: String,
    private val isSaving: MutableState<Boolean>,
    private val isChinaChannel: Boolean,
    private val showRedeemPanel: MutableState<Boolean>,
    private val redeemError: MutableState<String?>,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The width is capped at 520dp before filling, so wide screens keep a narrow column. Top
        // padding adds 62dp to the inset (safeTop 24dp gives 86dp). Bottom padding is never under
        // 36dp: safeBottom 20dp gives 36dp, 48dp gives 48dp.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = safeTop + 62.dp,
                    end = 16.dp,
                    bottom = maxOf(safeBottom, 36.dp),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val heroTitle = stringResource(R.string.share_home_title)
                // Chinese titles use a fixed heavy serif. Otherwise the font is picked from the
                // resolved title string itself, so heroTitle is read before Text to pass the same
                // text to both.
                Text(
                    text = heroTitle,
                    color = Color.White,
                    fontSize = if (isChinese) 32.sp else 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (isChinese) GridOneFonts.sourceHanSerifScHeavy else GridOneTypography.montserratOrMiSans(heroTitle),
                    lineHeight = if (isChinese) 46.sp else 29.sp,
                )
                SharePromotionText(
                    text = stringResource(R.string.share_home_intro),
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                )
            }
            // The gap before the cards is 48dp for Chinese and 36dp otherwise, matching the larger
            // Chinese title size.
            Spacer(modifier = Modifier.height(if (isChinese) 48.dp else 36.dp))
            Column(verticalArrangement = Arrangement.spacedBy(48.dp)) {
                ShareRulesCard(isChinese = isChinese)
                ShareRewardsCard(isChinese = isChinese)
                ShareInformationSection(
                    iconRes = R.drawable.share_promotion_likes,
                    title = stringResource(R.string.share_home_more_rewards),
                    body = stringResource(R.string.share_home_reward_rules),
                    isChinese = isChinese,
                )
                // actionText is non-null only when the locale is neither Chinese nor English. The
                // email address is formatted into the string resource as its argument.
                ShareInformationSection(
                    iconRes = R.drawable.share_promotion_notice,
                    title = stringResource(R.string.share_home_claim_heading),
                    body = stringResource(R.string.share_home_claim_details),
                    isChinese = isChinese,
                    actionText = if (!isChinese && !isEnglish) {
                        stringResource(R.string.share_home_email_details, "rewards@promo.example")
                    } else {
                        null
                    },
                    actionUnderline = isEnglish,
                )
            }
            // This 16dp horizontal padding stacks on the outer column's 16dp, so the buttons sit
            // 32dp in from the item edges.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = if (isChinese) 36.dp else 46.dp, end = 16.dp, bottom = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (isChinese) {
                    Image(
                        painter = painterResource(R.drawable.share_reward_qr),
                        contentDescription = stringResource(R.string.share_promotion_qr_description),
                        modifier = Modifier.size(124.dp),
                    )
                    Spacer(modifier = Modifier.height(36.dp))
                    // isSaving is set on the click before the coroutine starts, so the button
                    // reflects the in-progress state at once. Capture suppression is requested
                    // first, before the save runs asynchronously. The save receives the same
                    // isSaving holder.
                    SharePromotionActionButton(
                        text = stringResource(R.string.share_home_submit_wechat),
                        isSaving = isSaving.value,
                        onClick = {
                            isSaving.value = true
                            screenshotCaptureCoordinator.suppressMediaStoreCapture(
                                "share reward QR save started"
                            )
                            scope.launch {
                                saveShareRewardQrToast(screenshotCaptureCoordinator, context, isSaving)
                            }
                        },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    SharePromotionActionButton(
                        text = stringResource(R.string.share_home_redeem),
                        enabled = true,
                        onClick = {
                            if (isChinaChannel) {
                                // Redeeming in the China channel needs a signed-in user
                                if (loginState?.value?.isLoggedIn == true) {
                                    // Opening the panel also clears any earlier error or success
                                    // result, so stale output from a previous attempt is not
                                    // shown.
                                    showRedeemPanel.value = true
                                    redeemError.value = null
                                    redeemSuccess.value = null
                                } else {
                                    // This branch covers both a null loginState and a signed-out
                                    // user.
                                    onLoginClick()
                                }
                            } else {
                                // Outside the China channel the Play redeem page opens with the
                                // localized code, and no login check applies.
                                openPlayCdkRedeemPage(context, localizedRedeemCode)
                            }
                        },
                    )
                } else {
                    // Non-Chinese users claim by opening a mailto link to the same address that
                    // may appear in the claim section text.
                    SharePromotionActionButton(
                        text = stringResource(R.string.share_home_email_to_claim),
                        onClick = {
                            openExternalUrl(context, "mailto:rewards@promo.example")
                        },
                    )
                }
            }
        }
    }
}
