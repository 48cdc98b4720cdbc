/*
 * Builds the widgets tab from several observed sources: login and billing state, the custom widget
 * store, and favourite ids resolved against cached standings. It lays them out in one LazyColumn
 * whose middle section is chosen by the saved segment. Taps are forwarded to the caller's
 * callbacks, except the tutorial sheet, whose visibility flag is owned here and which is composed
 * after the list.
 */
package com.daltavan.f1.feature.widgets

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.design.GoPlusTipBadge
import com.daltavan.f1.design.shouldShowGoPlusTipBadge
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfig
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.feature.widgets.custom.CustomWidgetStore
import com.daltavan.f1.util.GridOneLocale

/**
 * The widgets tab: how-to-add banner, the GO+ / free / custom switch and the carousels of the
 * picked segment (a tap opens the detail page through onSystemWidgetSelected), the live-notification
 * previews and the widget settings banner.
 */
@Composable
fun WidgetGalleryScreen(
    onDriverSelected: () -> Unit,
    onTeamSelected: () -> Unit,
    onPersonalCenter: () -> Unit,
    onMembership: () -> Unit,
    onMembershipInfo: () -> Unit,
    onLogin: () -> Unit,
    onCreateWidget: () -> Unit,
    onCreateCustomWidget: (CustomWidgetSize) -> Unit,
    onEditCustomWidget: (CustomWidgetConfig) -> Unit,
    onSystemWidgetSelected: (Int) -> Unit,
    billingService: BillingService,
    loginService: LoginService,
) {
    // The context keys both the store lookup and the standings load below.
    val context = LocalContext.current
    val loginState by loginService.loginState.collectAsState()
    val memberState by billingService.memberState.collectAsState()
    // Membership counts only while logged in. For example, memberState.isMember = true while
    // logged out gives false, so the custom section takes its non-member path.
    val isMember = memberState.isMember && loginState.isLoggedIn
    // Keyed on context, so getInstance runs again only when the context changes, not on every
    // recomposition.
    val customWidgetStore = remember(context) { CustomWidgetStore.getInstance(context) }
    // This is kept as a State rather than unwrapped with by, and passed as-is to
    // CustomWidgetGalleryItem, which reads its value there.
    val customWidgets = customWidgetStore.widgetsFlow.collectAsState()
    // These two use plain remember, not rememberSaveable, so unlike the selected segment they
    // reset to null after a configuration change.
    val creatingCustomWidgetSize = remember { mutableStateOf<CustomWidgetSize?>(null) }
    val editingCustomWidgetConfig = remember { mutableStateOf<CustomWidgetConfig?>(null) }
    // Flipped to true by the how-to-add banner, which receives this state. It is read after the
    // list to show the tutorial sheet.
    val showTutorialSheet = remember { mutableStateOf(false) }
    // Starts null and is only passed to the avatar item; nothing in this function writes it.
    val localAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val subscriptionState by billingService.subscriptionState.collectAsState()
    // Survives configuration changes and starts on GO_PLUS.
    val selectedSubsegment = rememberSaveable { mutableStateOf(DesktopWidgetSubsegment.GO_PLUS) }
    val favoriteDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    val favoriteTeamId by WidgetFavoriteStore.favoriteTeamId.collectAsState()
    // The favourite ids are remember keys even though they are not passed to the load. Changing
    // either favourite therefore re-reads the cache, which happens synchronously during
    // composition.
    val standings = remember(context, favoriteDriverId, favoriteTeamId) {
        StandingsRepository(context, true)
            .loadCachedStandings(localeKey = GridOneLocale.currentBackendLocaleKey(context))
    }
    // If there is no cached standings or no entry matches the id, favoriteDriver is null. The same
    // holds for favoriteTeam, and the cards below receive null.
    val favoriteDriver = standings?.drivers.orEmpty().firstOrNull { it.driverId == favoriteDriverId }
    val favoriteTeam = standings?.constructors.orEmpty().firstOrNull { it.teamId == favoriteTeamId }
    val listState = rememberLazyListState()
    // Runs once when the screen enters composition, and again only if a different loginService
    // instance is passed.
    LaunchedEffect(loginService) { prefetchProfile(loginService) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // statusBarsPadding keeps the header clear of the status bar. The 120dp bottom padding
        // leaves empty space after the last item.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(bottom = 120.dp),
        ) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(stringResource(R.string.tab_widgets), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // When the badge shows, a tap opens membership for logged-in users and
                        // login otherwise.
                        if (shouldShowGoPlusTipBadge(memberState, subscriptionState)) {
                            GoPlusTipBadge(onClick = if (loginState.isLoggedIn) onMembership else onLogin)
                        }
                        // The helper returns a composable lambda, which the trailing () invokes at
                        // once. The same pattern is used for the other ...Item(...)() calls below.
                        WidgetGalleryTopBarAvatarItem(loginState.isLoggedIn, loginState.avatarUrl, onPersonalCenter, localAvatar)()
                    }
                }
            }
            item { Box(Modifier.padding(horizontal = 16.dp)) { WidgetGalleryHowToAddBannerItem(showTutorialSheet)() } }
            // The row receives the MutableState itself. Any write it makes to it re-runs this list
            // content and swaps the sections below.
            item { with(DesktopWidgetSegmentedRow(selectedSubsegment)) { Item() } }
            // GO+ holds the carousels whose widgets require membership, free the others.
            val (segmentTitle, segmentDesc) = when (selectedSubsegment.value) {
                // Only resource ids are picked here, because this block is LazyListScope code, not
                // composable. stringResource runs inside the item below. Because this when is an
                // expression, it must cover every DesktopWidgetSubsegment constant.
                DesktopWidgetSubsegment.GO_PLUS -> R.string.widgets_goplus_title to R.string.widgets_goplus_desc
                DesktopWidgetSubsegment.FREE -> R.string.widgets_free_title to R.string.widgets_free_desc
                DesktopWidgetSubsegment.CUSTOM -> R.string.widgets_custom_title to R.string.widgets_custom_desc
            }
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(segmentTitle), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(segmentDesc), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
            // Items carry no keys, so switching segment changes which content sits at each index,
            // while listState keeps its scroll index.
            when (selectedSubsegment.value) {
                DesktopWidgetSubsegment.GO_PLUS -> {
                    // The favourite driver is passed here so its standing line can show under the
                    // driver carousel.
                    item { WidgetGalleryDriverCarouselItem(onSystemWidgetSelected, favoriteDriver)() }
                    item { DesktopWidgetDriverItem(favoriteDriver, onDriverSelected) }
                    item { WidgetGalleryTeamCarouselItem(onSystemWidgetSelected)() }
                    item { DesktopWidgetTeamItem(favoriteTeam, onTeamSelected) }
                    item { with(BattleCarouselCardItem(onSystemWidgetSelected)) { Item() } }
                    item { ScheduleWidgetGalleryItem(onSystemWidgetSelected) }
                    item { CountdownWidgetGalleryItem(onSystemWidgetSelected) }
                    item { with(ProgressCarouselCardItem(onSystemWidgetSelected)) { Item() } }
                    item { WidgetGalleryTimelineCarouselItem(onSystemWidgetSelected)() }
                }
                // The free segment emits six items and the GO+ segment nine, so the list length
                // changes with the segment.
                DesktopWidgetSubsegment.FREE -> {
                    item { with(ScheduleCarouselCardItem(onSystemWidgetSelected)) { Item() } }
                    item { with(CountdownCarouselCardItem(onSystemWidgetSelected)) { Item() } }
                    item { WidgetGalleryProgressCarouselItem(onSystemWidgetSelected)() }
                    item { DriverWidgetGalleryItem(onSystemWidgetSelected) }
                    item { TeamWidgetGalleryItem(onSystemWidgetSelected) }
                    item { NewsWidgetGalleryItem(onSystemWidgetSelected) }
                }
                // The whole custom section is a single item. The unlock callback is picked in
                // order: member info for members, membership for logged-in non-members, and login
                // for everyone else.
                DesktopWidgetSubsegment.CUSTOM -> item {
                    CustomWidgetGalleryItem(
                        isMember = isMember,
                        customWidgetStore = customWidgetStore,
                        onAddCustomWidget = onCreateCustomWidget,
                        onEditCustomWidget = onEditCustomWidget,
                        onGoPlusUnlockClick = if (isMember) onMembershipInfo else if (loginState.isLoggedIn) onMembership else onLogin,
                        customWidgets = customWidgets,
                        creatingCustomWidgetSize = creatingCustomWidgetSize,
                        editingCustomWidgetConfig = editingCustomWidgetConfig,
                    )
                }
            }
            // The live-notification previews, then the widget settings banner.
            livingGalleryPreviewItems(onWidgetSettingsClick = onCreateWidget)
        }
    }
    // onDismiss clears the flag, which removes the sheet on the next recomposition; the banner can
    // set the flag again.
    if (showTutorialSheet.value) {
        WidgetTutorialSheet(kind = AndroidWidgetTutorialKind.ADD_HOME, onDismiss = { showTutorialSheet.value = false })
    }
}
