/*
 * Builds the profile screen: avatar, sign-in name or prompt, membership state, a plan card or
 * upgrade banner, and rows that hand navigation to the caller's callbacks. Sign-in and membership
 * come from two StateFlows, LoginService.loginState and BillingService.memberState, collected as
 * Compose state so the screen recomposes when either changes. A new avatar comes from the camera
 * preview or the photo picker, and the result is passed on the IO dispatcher to an update object
 * together with the avatar state the Image reads. Code redeem runs through RedeemPanelHost, which
 * keeps its panel composed for 220 ms after closing and asks BillingService to refresh membership
 * after a redeem.
 */
package com.daltavan.f1.feature.more

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Profile, membership status and the entries to settings, help, about, community and code redeem.
 * The avatar is replaced from the camera or the photo picker and kept on the device only.
 */
@Composable
fun PersonalCenterScreen(
    onBack: () -> Unit,
    onAbout: () -> Unit,
    onWidgetSettings: () -> Unit,
    onSettings: () -> Unit,
    onHelpSupport: () -> Unit,
    loginService: LoginService,
    billingService: BillingService,
    cdkRedeemService: CdkRedeemService,
    onLogin: () -> Unit,
    onMembership: () -> Unit,
    onMembershipInfo: () -> Unit,
    onCommunity: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loginState by loginService.loginState.collectAsState()
    val memberState by billingService.memberState.collectAsState()
    // Membership counts only for a signed-in user, as everywhere else in the app.
    val isMember = loginState.isLoggedIn && (loginState.isMember || memberState.isMember)
    // Loaded once per context from AvatarLocalStore and kept in a MutableState. The state object
    // itself, not its value, is handed to the avatar updates, so they can write a new bitmap and
    // the Image recomposes.
    val localAvatar = remember(context) { mutableStateOf(AvatarLocalStore.load(context)) }
    var showAvatarDialog by remember { mutableStateOf(false) }
    var showRedeemDialog by remember { mutableStateOf(false) }

    // TakePicturePreview returns a Bitmap, or null when the user backs out, and in that case
    // nothing runs. The update is launched on Dispatchers.IO in the screen's scope and invoked
    // with that CoroutineScope as its argument.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) scope.launch(Dispatchers.IO) { CameraAvatarUpdate(context, bitmap, localAvatar)(this) }
    }
    // The picker yields a content Uri, or null on cancel; as with the camera, only a non-null
    // result starts an update.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { PhotoPickerAvatarUpdate(context, uri, localAvatar)(this) }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // statusBarsPadding comes after verticalScroll, so the status bar inset is part of the
        // scrolled content rather than a fixed margin.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DetailBackButton(onBack)
                Spacer(Modifier.width(12.dp))
                // Read into a value first so the font helper picks its family from the same string
                // that is displayed.
                val title = stringResource(R.string.personal_center_title)
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.montserratOrMiSans(title),
                )
            }

            // Profile: avatar, name (or the sign-in prompt) and membership status.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shared by both Image branches, so the stored and the default avatar get the same
                // 72 dp circle and the same tap that opens the camera/album dialog. clip precedes
                // clickable, which keeps the ripple inside the circle.
                val avatarModifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .clickable { showAvatarDialog = true }
                // A null value means no local avatar is stored, so the bundled pc_avatar drawable
                // is shown instead.
                val bitmap = localAvatar.value
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.personal_center_avatar_change),
                        modifier = avatarModifier,
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.pc_avatar),
                        contentDescription = stringResource(R.string.personal_center_avatar_change),
                        modifier = avatarModifier,
                        contentScale = ContentScale.Crop,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (loginState.isLoggedIn) {
                        // A signed-in user without a nickname gets the default nickname string.
                        val name = loginState.nickname ?: stringResource(R.string.personal_center_default_nickname)
                        Text(
                            text = name,
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = GridOneTypography.montserratOrMiSans(name),
                        )
                    } else {
                        // Only the signed-out prompt is clickable, and it leads to onLogin.
                        Text(
                            text = stringResource(R.string.personal_center_login_prompt),
                            modifier = Modifier.clickable(onClick = onLogin),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Uses the combined isMember, so a signed-out user is shown as a non-member
                    // even when memberState.isMember is true.
                    Text(
                        text = stringResource(
                            if (isMember) R.string.personal_center_member_active else R.string.personal_center_member_none,
                        ),
                        color = if (isMember) MemberBadgeGold else Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                    )
                }
            }

            // Membership: members see their plan, everyone else the Go+ banner.
            if (isMember) {
                // The whole plan card is one tap target leading to onMembershipInfo.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF1E1A12))
                        .clickable(onClick = onMembershipInfo)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.personal_center_membership_info),
                        color = MemberBadgeGold,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // memberState's text is preferred over loginState's, and a blank result counts
                    // as none. The Elvis only falls back on null, so memberState = " " with a date
                    // in loginState shows no expiry line.
                    val expiry = (memberState.expiryDateText ?: loginState.expiryDateText)?.takeIf { it.isNotBlank() }
                    if (expiry != null) {
                        // The label comes from membershipExpiryTitle using the stored app
                        // language. It is followed by two spaces and the date as
                        // formatMembershipInfoExpiryDate renders it.
                        Text(
                            "${membershipExpiryTitle(GridOnePreferences.appLanguage(context), false)}  ${formatMembershipInfoExpiryDate(expiry)}",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                    }
                }
            } else {
                // Non-members, which includes every signed-out user, get a tappable banner leading
                // to onMembership. The Text is drawn over the image at its start edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .clickable(onClick = onMembership),
                ) {
                    // Only the exact language value "zh" selects the Chinese artwork. Any other
                    // value, such as "zh-CN", gets the English banner.
                    Image(
                        painter = painterResource(
                            if (GridOnePreferences.appLanguage(context) == "zh") R.drawable.pc_go_banner_zh else R.drawable.pc_go_banner_en,
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(96.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Text(
                        stringResource(R.string.personal_center_go_plus),
                        modifier = Modifier.align(Alignment.CenterStart).padding(start = 20.dp),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
            ) {
                // PersonalCenterSettingsRows is invoked with this ColumnScope as its argument, so
                // its rows are laid out inside this rounded column.
                PersonalCenterSettingsRows(onWidgetSettings, onSettings, onHelpSupport)(this)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
            ) {
                // The redeem row only flips a flag, which RedeemPanelHost below reads.
                SettingsRowChevron(
                    title = stringResource(R.string.cdk_redeem_title),
                    iconRes = R.drawable.pc_icon_cdk,
                    onClick = { showRedeemDialog = true },
                )
                RowDivider()
                SettingsRowChevron(
                    title = stringResource(R.string.personal_center_community),
                    iconRes = R.drawable.pc_icon_wechat,
                    onClick = onCommunity,
                )
                RowDivider()
                SettingsRowChevron(
                    title = stringResource(R.string.about_title),
                    iconRes = R.drawable.pc_icon_about,
                    onClick = onAbout,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // confirmButton opens the camera and dismissButton the photo album. Both clear the flag before
    // launching, so the dialog is already gone when the system UI returns. Tapping outside only
    // closes the dialog.
    if (showAvatarDialog) {
        AlertDialog(
            onDismissRequest = { showAvatarDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showAvatarDialog = false
                    takePicture.launch(null)
                }) { Text(stringResource(R.string.personal_center_avatar_camera)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showAvatarDialog = false
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text(stringResource(R.string.personal_center_avatar_album)) }
            },
            title = { Text(stringResource(R.string.personal_center_avatar_change)) },
        )
    }

    // Always composed, with visibility decided inside. onRedeemed asks BillingService to refresh
    // membership, and this screen already collects the memberState flow that reflects the refresh.
    RedeemPanelHost(
        visible = showRedeemDialog,
        cdkRedeemService = cdkRedeemService,
        loginService = loginService,
        onClose = { showRedeemDialog = false },
        onLoginClick = onLogin,
        onRedeemed = { billingService.refreshMemberState() },
    )
}

/** The redeem panel, kept mounted while it animates out. */
@Composable
internal fun RedeemPanelHost(
    visible: Boolean,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService?,
    onClose: () -> Unit,
    onLoginClick: () -> Unit,
    onRedeemed: () -> Unit,
) {
    // mounted lags behind visible on the way out. visible drives the panel's own show/hide, while
    // mounted decides whether the panel is composed at all.
    var mounted by remember { mutableStateOf(false) }
    // Keyed on visible, so each change restarts the effect and cancels a pending delay. Example:
    // visible goes false and the delay starts, then visible turns true 100 ms later. The delay is
    // cancelled, mounted is set true again, and the panel never leaves composition.
    LaunchedEffect(visible) {
        if (visible) {
            mounted = true
        } else if (mounted) {
            // The 220 ms keeps the panel composed with visible = false while it plays its exit.
            // The else-if skips this on first composition, when visible starts false and nothing
            // is mounted yet.
            delay(220)
            mounted = false
        }
    }
    if (mounted) ChinaCdkRedeemPanel(visible, cdkRedeemService, loginService, onClose, onLoginClick, onRedeemed)
}
