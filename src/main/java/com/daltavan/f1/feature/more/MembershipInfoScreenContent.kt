/*
 * Renders the membership info screen: a lit animated background, a scrollable centre column with
 * the logo, plan text, an optional validity pill and the benefits card, then a bottom action bar
 * and a back button that stay above the scrolled content. MembershipInfoScreenContent takes every
 * value and callback from its caller and holds no state of its own, except that it writes
 * showRedeemDialog to open the redeem dialog. The caller must give invoke a
 * BoxWithConstraintsScope, because the action width depends on maxWidth and the overlays use Box
 * alignment.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.openPlayCdkRedeemPage
import com.daltavan.f1.design.CircuitLightingBackground
import com.daltavan.f1.feature.news.NewsTopBarBackButton
import com.daltavan.f1.ui.theme.GridOneTypography

/**
 * Plain holder of screen inputs; showRedeemDialog is the only field this class writes, and reading
 * it also pauses the background and logo animations while the dialog is up.
 */
internal class MembershipInfoScreenContent(
    private val showsPlayMembershipManagement: Boolean,
    private val onBack: () -> Unit,
    private val showRedeemDialog: MutableState<Boolean>,
    private val validityLabel: String?,
    private val isLifetimeMember: Boolean,
    private val heroPrefix: String,
    private val planTitle: String,
    private val loginService: LoginService?,
    private val onLoginClick: () -> Unit,
    private val context: Context,
    private val localizedRedeemCode: String,
    private val isChinaChannel: Boolean,
) {

    @Composable
    fun invoke(boxScope: BoxWithConstraintsScope) {
        with(boxScope) {
            // The available width in dp is turned into the fixed width that both action buttons
            // share, so they line up on the left edge.
            val actionWidth = membershipInfoActionWidthDp(maxWidth.value).dp
            // The bottom action bar overlays the scroll column, so the column needs extra bottom
            // padding to scroll its last item clear of the bar; 184dp leaves room for two buttons
            // and 120dp for one.
            val bottomContentPadding = if (showsPlayMembershipManagement) 184.dp else 120.dp
            // On the China channel, redeeming needs a signed-in user: a null loginService or a
            // null login state counts as logged out and sends the user to login rather than
            // opening the dialog. Every other channel skips the dialog and hands the code to the
            // Play redeem page.
            val redeemOrLogin = {
                if (isChinaChannel) {
                    val loggedIn = loginService?.loginState?.value?.isLoggedIn ?: false
                    if (loggedIn) {
                        showRedeemDialog.value = true
                    } else {
                        onLoginClick()
                    }
                } else {
                    openPlayCdkRedeemPage(context, localizedRedeemCode)
                }
            }

            // The background is drawn first so every later child of the box paints over it; its
            // animation stops while the redeem dialog is open.
            CircuitLightingBackground(AustraliaLightingTheme, Modifier.fillMaxSize(), animate = !showRedeemDialog.value)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn(max = 480) before fillMaxWidth caps the content width on wide screens,
                // so it fills the width up to 480dp and stays centred. The 56dp top padding, added
                // below the status-bar inset, keeps the logo under the back button, which sits at
                // that same inset.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(top = 56.dp, bottom = bottomContentPadding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The logo intro plays only while the redeem dialog is closed, in the same way
                    // as the background animation.
                    VipMemberLogo(playIntro = !showRedeemDialog.value)
                    Spacer(Modifier.height(36.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = heroPrefix,
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = GridOneTypography.montserratOrMiSans(heroPrefix),
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = planTitle,
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = GridOneTypography.montserratOrMiSans(planTitle),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The validity pill appears only when a label is given, for example a date for
                    // a timed plan; if it is null, no spacer or pill is added.
                    validityLabel?.let { label ->
                        Spacer(Modifier.height(16.dp))
                        Box(
                            modifier = Modifier
                                .widthIn(min = 146.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.10f))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = GridOneTypography.montserratOrMiSans(label),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // With the pill shown, the gap to the benefits card drops from 68dp to 56dp,
                    // which partly offsets the height the pill adds above it.
                    Spacer(Modifier.height(if (validityLabel == null) 68.dp else 56.dp))
                    BenefitsCard()
                    // The auto-renewal note is shown only for Play-managed plans that are not
                    // lifetime, because a lifetime plan has nothing to renew.
                    if (showsPlayMembershipManagement && !isLifetimeMember) {
                        val autoRenewalText = stringResource(R.string.membership_info_auto_renewal)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = autoRenewalText,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = GridOneTypography.montserratOrMiSans(autoRenewalText),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // This bar is declared after the scroll column, so it draws on top of it. The gradient
            // is clear at the top edge and fully black from 45% of its height down, so scrolled
            // content fades out under the buttons.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.45f to Color.Black,
                            1f to Color.Black,
                        ),
                    )
                    .navigationBarsPadding()
                    .padding(top = 16.dp, bottom = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.width(actionWidth),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Redeem is always offered and goes through redeemOrLogin, so the channel and
                    // login checks happen when it is tapped, not when the screen is composed.
                    MemberActionButton(
                        title = stringResource(R.string.membership_info_exchange),
                        onClick = redeemOrLogin,
                    )
                    // The second button, which opens Play subscription management, appears under
                    // the same flag that set the larger bottom padding above.
                    if (showsPlayMembershipManagement) {
                        MemberActionButton(
                            title = stringResource(R.string.membership_info_management),
                            secondary = true,
                            onClick = { openPlaySubscriptionManagement(context) },
                        )
                    }
                }
            }
            // The back button is declared last, so it draws above both the scroll content and the
            // bottom bar. It uses the same status-bar inset as the content column.
            NewsTopBarBackButton(
                contentDescription = stringResource(R.string.community_back),
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(start = 16.dp, top = 4.dp),
            )
        }
    }
}
