/*
 * Renders the more-settings screen as a hero container with an optional logout button and the
 * settings content, followed by up to four overlays: the language dialog, the redeem panel, the
 * terms/privacy dialog and the logout dialog. Each overlay's visibility lives in a remembered
 * MutableState. Several of these state objects are passed whole into MoreSettingsContent, so that
 * content can open dialogs, while this function reads them through delegated vars to decide what
 * to draw. Login state comes from the service's flow when a LoginService is supplied; otherwise
 * the screen behaves as logged out.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.widgets.refreshLocalizedWidgets
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.LocaleHelper
import kotlinx.coroutines.delay

@Composable
fun MoreSettingsScreen(
    onBack: () -> Unit,
    loginService: LoginService? = null,
    cdkRedeemService: CdkRedeemService? = null,
    onRedeemSuccess: () -> Unit = {},
    onLogin: () -> Unit = {},
) {
    val context = LocalContext.current
    // When loginService is null, collectAsState is never called and a remembered state holding
    // null is read instead, so loginState is null.
    val loginState = (loginService?.loginState?.collectAsState() ?: remember { mutableStateOf<LoginState?>(null) }).value
    // Comparing with true maps both a null state and a logged-out state to false.
    val isLoggedIn = loginState?.isLoggedIn == true

    // Keyed on context, so the preference is re-read only when the context changes. It is passed
    // as a state object so MoreSettingsContent can read and write it directly.
    val detailModeState = remember(context) { mutableStateOf(GridOnePreferences.isDetailModeEnabled(context)) }
    val showLanguageDialogState = remember { mutableStateOf(false) }
    // The delegated var and the state object share one value, so a write through either is seen by
    // both this function and MoreSettingsContent.
    var showLanguageDialog by showLanguageDialogState
    val languageOverrideState = remember(context) {
        mutableStateOf(GridOnePreferences.languageOverride(context))
    }
    var languageOverride by languageOverrideState
    val showRedeemDialogState = remember { mutableStateOf(false) }
    var showRedeemDialog by showRedeemDialogState
    // This flag decides whether the panel is composed at all, while showRedeemDialog only drives
    // its visible flag. Keeping them apart lets the panel stay composed while it is hidden.
    var isRedeemDialogMounted by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    val showTermsPrivacyDialogState = remember { mutableStateOf(false) }
    var showTermsPrivacyDialog by showTermsPrivacyDialogState

    // Keep the redeem panel mounted for a short while after hiding it so it can finish closing.
    LaunchedEffect(showRedeemDialog, true) {
        if (showRedeemDialog) {
            isRedeemDialogMounted = true
        } else if (isRedeemDialogMounted) {
            // If showRedeemDialog turns true again within these 220 ms, the effect restarts and
            // this delay is cancelled, so the flag is not cleared while the panel is showing. The
            // constant true key means only showRedeemDialog restarts the effect.
            delay(220)
            isRedeemDialogMounted = false
        }
    }

    // This is read on every recomposition rather than remembered. Only the exact code "zh" selects
    // the first pair of documents; any other value selects the English ones.
    val appLanguage = GridOnePreferences.appLanguage(context)
    val termsUrl = if (appLanguage == "zh") {
        "https://api.docs-host.example/terms.html"
    } else {
        "https://api.docs-host.example/terms-en.html"
    }
    val privacyUrl = if (appLanguage == "zh") {
        "https://api.docs-host.example/privacy.html"
    } else {
        "https://api.docs-host.example/privacy-en.html"
    }

    // heroDetail is a composable only while logged in and null otherwise, so the logout button
    // exists only for a signed-in user.
    HeroVideoDetailContainer(
        title = stringResource(R.string.personal_center_more_settings),
        onBack = onBack,
        heroDetail = if (isLoggedIn) {
            {
                // A tap opens the confirmation dialog instead of logging out. Passing a null
                // indication draws no press feedback.
                Box(
                    modifier = Modifier
                        .size(164.dp, 48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showLogoutDialog = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is held in a val so the same text both displays and picks its
                    // font, because montserratOrMiSans chooses the font from the string itself.
                    val logoutLabel = stringResource(R.string.personal_center_logout)
                    Text(
                        text = logoutLabel,
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneTypography.montserratOrMiSans(logoutLabel),
                    )
                }
            }
        } else {
            null
        },
    ) {
        // cdkRedeemEnabled is always true here, yet the redeem panel below still appears only when
        // cdkRedeemService is non-null.
        MoreSettingsContent(
            context = context,
            detailMode = detailModeState,
            cdkRedeemEnabled = true,
            showRedeemDialog = showRedeemDialogState,
            showLanguageDialog = showLanguageDialogState,
            languageOverride = languageOverrideState,
            showTermsPrivacyDialog = showTermsPrivacyDialogState,
        )
    }

    if (showLanguageDialog) {
        // On selection, the local state is updated and the choice is saved before the widgets are
        // refreshed and the app restarts. This order lets the restarted app read the new override
        // from preferences.
        LanguageSelectDialog(
            selectedCode = languageOverride,
            onSelected = { selected ->
                languageOverride = selected
                GridOnePreferences.setLanguageOverride(context, selected)
                showLanguageDialog = false
                val appContext = context.applicationContext
                refreshLocalizedWidgets(appContext)
                LocaleHelper.restartApp(context)
            },
            onDismiss = { showLanguageDialog = false },
        )
    }

    // The panel needs both conditions: the mount flag keeps it composed through its 220 ms close,
    // and a null service suppresses it even when showRedeemDialog is true. On a successful redeem,
    // the panel is hidden first, then onRedeemSuccess runs, and the effect unmounts the panel
    // later.
    if (isRedeemDialogMounted && cdkRedeemService != null) {
        ChinaCdkRedeemPanel(
            visible = showRedeemDialog,
            cdkRedeemService = cdkRedeemService,
            loginService = loginService,
            onClose = { showRedeemDialog = false },
            onRedeemed = {
                showRedeemDialog = false
                onRedeemSuccess()
            },
            onLoginClick = onLogin,
        )
    }

    if (showTermsPrivacyDialog) {
        AlertDialog(
            onDismissRequest = { showTermsPrivacyDialog = false },
            confirmButton = {
                TextButton(onClick = { showTermsPrivacyDialog = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = {
                Text(stringResource(R.string.about_terms_privacy))
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = stringResource(R.string.about_terms),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The dialog closes before the browser opens, so it is not still
                                // showing when the user returns.
                                showTermsPrivacyDialog = false
                                openExternalUrl(context, termsUrl)
                            }
                            .padding(vertical = 8.dp),
                        color = Color(0xFF1D6BFF),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                    )
                    Text(
                        text = stringResource(R.string.about_privacy),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showTermsPrivacyDialog = false
                                openExternalUrl(context, privacyUrl)
                            }
                            .padding(vertical = 8.dp),
                        color = Color(0xFF1D6BFF),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                    )
                }
            },
        )
    }

    if (showLogoutDialog) {
        // Confirming closes the dialog, then calls logout if a service exists; with no service,
        // the safe call skips it. onBack runs in both cases and leaves the screen.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    loginService?.logout()
                    onBack()
                }) {
                    Text(stringResource(R.string.personal_center_logout))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.personal_center_logout))
            },
            text = {
                Text(stringResource(R.string.personal_center_logout_confirm))
            },
        )
    }
}
