/*
 * Renders the news tab as a pull-to-refresh, paged list drawn beneath a frosted title overlay that
 * holds the filter row, plus full-screen driver and team picker dialogs. NewsScreen reads one
 * state object from NewsViewModel and sends user actions back through refresh, loadMore, setFilter
 * and loadInitialIfNeeded. A single LazyListState drives three things: the fading glass overlay,
 * the scroll-to-top token and the load-more check in shouldLoadMore. NewsList emits the optional
 * hero, the regular rows and the footer items into the LazyColumn. Picker flags and the local
 * avatar are held as MutableState objects, and those same objects are passed to NewsFilterRow so
 * that it can change them.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.data.remote.NewsFilterType
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.design.GridOneTitleTopOverlay
import com.daltavan.f1.design.PullRefreshLottieIndicator
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.feature.more.AvatarLocalStore
import com.daltavan.f1.feature.widgets.FavoriteDriverPickerScreen
import com.daltavan.f1.feature.widgets.FavoriteTeamPickerScreen
import com.daltavan.f1.ui.floatingTabBarBottomContentPadding
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NewsScreen(
    onNewsClick: (Int) -> Unit,
    onProfileClick: () -> Unit = {},
    loginService: LoginService? = null,
    viewModel: NewsViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    // When loginService is null, this falls back to a remembered state that holds null, so the
    // delegate keeps one type; isLoggedIn then evaluates to false and avatarUrl to null.
    val loginState by (loginService?.loginState?.collectAsState()
        ?: remember { mutableStateOf<LoginState?>(null) })
    val isLoggedIn = loginState?.isLoggedIn == true
    val avatarUrl = loginState?.avatarUrl
    // The holder object, not just its value, is passed to NewsFilterRow, so a write there or in
    // the effect below recomposes both places.
    val localAvatarState = remember { mutableStateOf(AvatarLocalStore.load(ctx)) }
    var localAvatar by localAvatarState

    // 筛选 picker 弹窗开关：复用 widgets 两个 picker（再把选中的 id+name 透给 VM）
    val showDriverPickerState = remember { mutableStateOf(false) }
    // These are kept as state holders rather than plain vars so NewsFilterRow shares them and can
    // open the dialogs declared at the end of this function.
    val showTeamPickerState = remember { mutableStateOf(false) }
    var showDriverPicker by showDriverPickerState
    var showTeamPicker by showTeamPickerState

    // 进入页面时刷新一次本地头像缓存
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, not on recomposition, and rereads the
        // store after the initial read done in remember.
        localAvatar = AvatarLocalStore.load(ctx)
    }

    // The raw State is kept next to the delegated value so NewsFilterRow can receive it and read
    // current values itself.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val listState = rememberLazyListState()
    // The flag derived from the list's scroll position goes both to the list's glass source and to
    // the title overlay, so the two switch together.
    val topGlassActiveTarget by rememberFadingTopGlassActive(listState = listState)
    // This single HazeState links the list, which is the blurred source, with the overlay drawn
    // over it.
    val hazeState = remember { HazeState() }
    // Pull-to-refresh calls refresh() with its defaults, whereas the full-screen error retry
    // passes true.
    val pullState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = { viewModel.refresh() },
    )

    // Keyed on Unit, so the call is made once per entry into composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadInitialIfNeeded() }

    // scrollResetToken 变大时列表归顶；consumedResetToken 防同一 token 重复消费。
    var consumedResetToken by rememberSaveable { mutableStateOf(0L) }
    // Restarts whenever the token changes. Because consumedResetToken is saveable, the same token
    // does not scroll twice. Example: the token goes from 0 to 3, so the list scrolls and consumed
    // becomes 3; after a configuration change the effect runs again with 3, 3 > 3 is false, and
    // the list does not jump. A token of 0 never scrolls.
    LaunchedEffect(state.scrollResetToken) {
        val token = state.scrollResetToken
        if (token > 0L && token > consumedResetToken) {
            consumedResetToken = token
            // Jumps without animation to index 0, which is the hero item when one exists.
            listState.scrollToItem(0)
        }
    }

    // 无限滚动：可见底部接近 list 末尾时拉下一页
    LaunchedEffect(listState) {
        // snapshotFlow rereads layoutInfo on each layout change. Reducing it to the pair of last
        // visible index and total, then passing it through distinctUntilChanged, makes collect
        // fire only when one of those two numbers changes, not on every scrolled pixel.
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            // The value is -1 when nothing is visible; shouldLoadMore still passes that when the
            // total is 5 or fewer.
            Pair(last?.index ?: -1, info.totalItemsCount)
        }.distinctUntilChanged().collect { (lastIdx, total) ->
            if (shouldLoadMore(lastIdx, total, hasItems = state.listItems.isNotEmpty())) {
                viewModel.loadMore()
            }
        }
    }

    val loading = state.isLoading
    val error = state.error
    val hero = state.heroItem
    val items = state.listItems
    val active = state.activeFilter
    // A hero alone counts as data, so the list is shown even when listItems is empty.
    val hasData = hero != null || items.isNotEmpty()

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pullRefresh(pullState),
        contentAlignment = Alignment.TopStart,
    ) {
        // 内容（背景层，在玻璃之下作为被采样源）
        when {
            // Branch order matters: the spinner, error and empty views appear only while nothing
            // is loaded. Once data exists, state.error is not shown here, and only the in-list
            // footers report loading or pagination failure.
            loading && !hasData -> {
                CircularProgressIndicator(
                    Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            }
            !hasData && error != null -> {
                Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        stringResource(R.string.news_load_failed),
                        color = Color.White.copy(alpha = 0.8f),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry passes true to refresh, unlike the pull gesture.
                    Text(
                        stringResource(R.string.common_retry),
                        color = Color.White,
                        modifier = Modifier.clickable { viewModel.refresh(true) },
                    )
                }
            }
            !hasData -> {
                Text(
                    stringResource(R.string.news_empty),
                    Modifier.align(Alignment.Center),
                    color = Color.White.copy(alpha = 0.7f),
                )
            }
            else -> {
                // 内容顶部让出一个"玻璃 bar"空间（约 44dp 为标题高度 + 状态栏）
                val statusBarTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                // Example: a 24dp status-bar inset gives a 68dp top padding, so the first item
                // starts below the overlay and can still scroll under it.
                val contentTopPadding: Dp = statusBarTopDp + 44.dp

                val padding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = contentTopPadding,
                    bottom = floatingTabBarBottomContentPadding(),
                )
                // The list is the source that the overlay blurs. The overlay is composed later in
                // the same Box, so it draws on top.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .fadingTopGlassSource(hazeState, topGlassActiveTarget),
                    state = listState,
                    contentPadding = padding,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // NewsList extends LazyListScope, so it emits items straight into this
                    // LazyColumn.
                    NewsList(
                        listItems = items,
                        heroItem = state.heroItem,
                        isLoadingMore = state.isLoadingMore,
                        paginationError = state.paginationError,
                        onNewsClick = onNewsClick,
                        onRetryPagination = { viewModel.loadMore() },
                    )
                }
            }
        }

        // 下拉刷新 Lottie 指示器
        PullRefreshLottieIndicator(
            refreshing = state.isRefreshing,
            state = pullState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
        )

        // Composed after the list and the refresh indicator, so it sits above both; the filter row
        // is passed in as trailing content.
        GridOneTitleTopOverlay(
            title = stringResource(R.string.news_title),
            fading = topGlassActiveTarget,
            hazeState = hazeState,
            titleColor = Color(0xFFFFDA26),
            titleSize = 18.sp,
        ) {
            // Receives the state holders themselves, so it can set the picker flags and read the
            // ui state and avatar directly.
            NewsFilterRow(
                viewModel = viewModel,
                isLoggedIn = isLoggedIn,
                avatarUrl = avatarUrl,
                onPersonalCenterClick = onProfileClick,
                state = uiState,
                showDriverPicker = showDriverPickerState,
                showTeamPicker = showTeamPickerState,
                localAvatar = localAvatarState,
            )
        }
    }

    // 选 Driver → FavoriteDriverPickerScreen；选 Team → FavoriteTeamPickerScreen，均以全屏 Dialog 展示。
    // 确认后调 viewModel.setFilter(type, id, name)。
    if (showDriverPicker) {
        // Turning off the platform default width and decorFitsSystemWindows makes the dialog
        // full-screen and edge to edge.
        Dialog(
            onDismissRequest = { showDriverPicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // The preselection comes from the active filter's id. The flag is cleared before
            // setFilter, so the dialog leaves composition on the next frame.
            FavoriteDriverPickerScreen(
                initialDriverId = state.activeFilter?.id,
                onDriverSelected = { id, name ->
                    showDriverPicker = false
                    viewModel.setFilter(NewsFilterType.Driver, id, name)
                },
                onBack = { showDriverPicker = false },
            )
        }
    }
    if (showTeamPicker) {
        Dialog(
            onDismissRequest = { showTeamPicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // Teams are sent as the Constructor filter type, and a null name is replaced by the
            // id.
            FavoriteTeamPickerScreen(
                initialTeamId = state.activeFilter?.id,
                onTeamSelected = { id, name ->
                    showTeamPicker = false
                    viewModel.setFilter(NewsFilterType.Constructor, id, name ?: id)
                },
                onBack = { showTeamPicker = false },
            )
        }
    }
}

/**
 * 无限滚动触发判断：有数据且最后可见项离末尾 6 项以内时视为“应取下一页”。
 */
fun shouldLoadMore(lastVisibleIndex: Int, totalItems: Int, hasItems: Boolean): Boolean {
    // Example: with 20 items the check is true once the last visible index is 14 or more; with 3
    // items the threshold is -3, so any index passes. A list with only a hero never pages, because
    // hasItems comes from listItems.
    return hasItems && totalItems > 0 && lastVisibleIndex >= totalItems - 6
}

/**
 * LazyColumn needs unique keys. Rows use their raw Int id, so duplicate ids in listItems are not
 * allowed, while the hero and footer items use string keys.
 */
private fun LazyListScope.NewsList(
    listItems: List<NewsItemDto>,
    heroItem: NewsItemDto?,
    isLoadingMore: Boolean,
    paginationError: Any?,
    onNewsClick: (Int) -> Unit,
    onRetryPagination: () -> Unit,
) {
    // 大图一条
    if (heroItem != null) {
        // The string prefix keeps the hero's key distinct from the Int key of a row that has the
        // same id.
        item(key = "news_hero_${heroItem.id}") {
            NewsHero(heroItem, onNewsClick)
        }
    }
    // Each index is read from the captured listItems, so the key and the content always refer to
    // the same item.
    items(
        count = listItems.size,
        key = { listItems[it].id },
    ) { idx ->
        NewsRow(listItems[idx], onNewsClick)
    }
    // The spinner and retry footers each have a fixed key and can both appear if both flags are
    // set.
    if (isLoadingMore) {
        item(key = "news_loading_more") {
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
            }
        }
    }
    // Only nullness is checked, and the error's contents are never shown; tapping calls loadMore
    // again.
    if (paginationError != null) {
        item(key = "news_pagination_error") {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .clickable(onClick = onRetryPagination),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.common_retry),
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * 筛选按钮 + 下拉菜单。
 * 点击展开 dropdown → 选 Driver / Team / 清除筛选(仅激活态)
 */
@Composable
internal fun NewsFilterButton(
    isActive: Boolean,
    onClickDriver: () -> Unit,
    onClickTeam: () -> Unit,
    onClearFilter: () -> Unit,
) {
    // The expanded flag is local to this button. Each menu action closes the menu before calling
    // its callback.
    var expanded by remember { mutableStateOf(false) }
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // 漏斗图标：根据 isActive 切正常/激活态
        val iconRes = if (isActive) R.drawable.news_filter_active else R.drawable.news_filter_normal
        // The whole 36dp icon is the tap target.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(36.dp)
                .clickable { expanded = true },
            contentScale = ContentScale.Fit,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color(0xFF222222)),
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.news_filter_driver), color = Color.White) },
                onClick = { expanded = false; onClickDriver() },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.news_filter_team), color = Color.White) },
                onClick = { expanded = false; onClickTeam() },
            )
            // The divider and the clear option appear only while a filter is active.
            if (isActive) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.news_filter_clear), color = Color(0xFFFFD36E)) },
                    onClick = { expanded = false; onClearFilter() },
                )
            }
        }
    }
}

/**
 * 大图条目（列表第一条，全宽）。
 *
 * 高度按可用宽度的固定比例计算，外框尺寸固定，图片按 Crop 裁切填满。
 */
@Composable
internal fun NewsHero(item: NewsItemDto, onClick: (Int) -> Unit) {
    // BoxWithConstraints supplies the measured maxWidth, and newsHeroHeight turns it into a fixed
    // height using NewsListHeroAspectRatio.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val heroHeight = newsHeroHeight(maxWidth, NewsListHeroAspectRatio)
        // clip comes before clickable, so the ripple follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onClick(item.id) },
            contentAlignment = Alignment.TopStart,
        ) {
            // 背景图：填满并裁切
            NewsImage(item.imageUrl, Modifier.fillMaxSize())
            // 底渐变 + 标题
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.80f),
                            ),
                        ),
                    ),
            )
            // Drawn over the gradient, whose evenly spaced stops keep the image clear down to
            // mid-height and darken it to 80% black at the bottom edge.
            Text(
                item.title,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * 常规条目：左 106×76 卡片封面 + 右标题两行 + 🔥 (+ 热门 top reaction)。
 */
@Composable
internal fun NewsRow(dto: NewsItemDto, onClick: (Int) -> Unit) {
    // A null isHot counts as not hot, but a non-blank hotTag alone makes the row hot.
    val isHot = dto.isHot == true || !dto.hotTag.isNullOrBlank()
    // Used as a pair: first is the emoji and second is its count.
    val reaction = dto.topReaction
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick(dto.id) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 封面 106×76 RC8
        NewsImage(
            url = dto.imageUrl,
            modifier = Modifier
                .size(width = 106.dp, height = 76.dp)
                .clip(RoundedCornerShape(8.dp)),
        )

        Column(
            modifier = Modifier.weight(1f).padding(start = 14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                dto.title,
                color = Color(0xFFEEEEEE),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer and meta row are added only when there is something to show, which keeps
            // title-only rows compact.
            if (isHot || reaction != null) {
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (isHot) {
                        Image(
                            painter = painterResource(R.drawable.news_hot_fire),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    if (reaction != null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // 热门时 🔥 emoji 隐藏（已有火焰图标）；其他情况显示 top emoji
                            if (!isHot || reaction.first != "🔥") {
                                // If the row is hot, the top emoji is 🔥 and the count is 1, this
                                // inner Row renders nothing.
                                Text(reaction.first, fontSize = 13.sp)
                            }
                            // Example: a count of 1 shows only the emoji, and a count of 4 shows
                            // the emoji followed by 4.
                            if (reaction.second > 1) {
                                Text(
                                    reaction.second.toString(),
                                    color = Color.White.copy(alpha = 0.65f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NewsImage(url: String?, modifier: Modifier) {
    // Keyed on url, so a new url clears an earlier load failure.
    var failed by remember(url) { mutableStateOf(false) }
    // The placeholder uses the caller's modifier, so it keeps the same size and clip as the image
    // would.
    if (url.isNullOrBlank() || failed) {
        // 兜底占位：深色块
        Box(modifier.background(Color.White.copy(alpha = 0.08f)))
    } else {
        // onError sets failed, which recomposes this slot into the placeholder; Crop fills the box
        // and trims the overflow.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            onError = { failed = true },
        )
    }
}
