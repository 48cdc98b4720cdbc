package com.daltavan.f1.feature.widgets.config

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.feature.widgets.DriverTimelineAppWidgetProvider
import com.daltavan.f1.feature.widgets.DriverWidgetTheme
import com.daltavan.f1.feature.widgets.FavoriteDriverPickerScreen
import com.daltavan.f1.feature.widgets.FavoriteTeamPickerScreen
import com.daltavan.f1.feature.widgets.RaceCountdownWidgetTheme
import com.daltavan.f1.feature.widgets.ScheduleWidgetTheme
import com.daltavan.f1.feature.widgets.SeasonProgressWidgetTheme
import com.daltavan.f1.feature.widgets.TeamBattleWidgetTheme
import com.daltavan.f1.feature.widgets.TeamWidgetTheme
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences

/**
 * Builds the settings page for one home-screen widget instance, picking its sections from the
 * provider class name. While a driver or team picker is open it replaces the whole page. Theme
 * choices stay in local state until the Done action writes them to WidgetFavoriteStore under
 * appWidgetId and calls onDone. The back arrow calls onBack without saving them, but picks made in
 * the pickers for non-timeline widgets are already stored by then.
 */
@Composable
fun UnifiedWidgetConfigScreen(
    appWidgetId: Int,
    providerClassName: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context      = LocalContext.current
    // Keyed on context, so the same store instance is reused across recompositions and rebuilt
    // only if the context changes.
    val favoriteStore = remember(context) { WidgetFavoriteStore(context) }
    // Membership is read once per context and not re-read while the screen stays open, so every
    // theme row and the notice at the bottom use this snapshot.
    val hasMemberAccess       = remember(context) { GridOnePreferences.hasActiveMemberAccess(context) }

    // These flags can overlap rather than exclude each other. DriverTimelineAppWidgetProvider
    // contains "Driver", so both isDriverWidget and isTimelineWidgetProvider are true for it.
    // Later code therefore tests the timeline flag first or excludes it explicitly.
    val isDriverWidget = providerClassName.isDriverProvider()
    val isTimelineWidgetProvider = providerClassName == DriverTimelineAppWidgetProvider::class.java.name
    val isTeamWidget   = providerClassName.isTeamProvider()
    val isTeamBattle   = providerClassName.isTeamBattleProvider()
    val isScheduleWidget = providerClassName.isScheduleProvider()
    val isProgressWidget = providerClassName.isProgressProvider()
    val isCountdownWidget = providerClassName.isCountdownProvider()

    // When either flag is true, the matching picker screen takes over the whole composition until
    // it reports a selection or a back press.
    var showDriverPicker by remember { mutableStateOf(false) }
    var showTeamPicker by remember { mutableStateOf(false) }

    // The stored selections are loaded only on first composition, because remember has no key.
    // They then change only through the picker callbacks.
    var selectedDriverId by remember { mutableStateOf(favoriteStore.loadDriverId(appWidgetId)) }
    // Set to true only when a driver is picked for the timeline widget. It tells the Done handler
    // that the timeline's driver id needs writing, since that write is deferred.
    var timelineDriverIdPending by remember { mutableStateOf(false) }
    var selectedTeamId   by remember { mutableStateOf(favoriteStore.loadTeamId(appWidgetId)) }

    // Each theme is seeded from the store and edited by the gallery rows. Nothing reaches the
    // store until Done, and only the theme matching the detected widget kind is written.
    var driverTheme by remember { mutableStateOf(favoriteStore.loadDriverTheme(appWidgetId)) }
    var teamTheme by remember { mutableStateOf(favoriteStore.loadTeamTheme(appWidgetId)) }
    var teamBattleTheme by remember { mutableStateOf(favoriteStore.loadTeamBattleTheme(appWidgetId)) }
    var scheduleTheme by remember { mutableStateOf(favoriteStore.loadScheduleTheme(appWidgetId)) }
    var progressTheme by remember { mutableStateOf(favoriteStore.loadProgressTheme(appWidgetId)) }
    var countdownTheme by remember { mutableStateOf(favoriteStore.loadCountdownTheme(appWidgetId)) }

    // Both lists start empty, so the name labels below fall back to the prompt strings until
    // standings arrive.
    var driverStandings by remember { mutableStateOf<List<DriverStanding>>(emptyList()) }
    var constructorStandings by remember { mutableStateOf<List<ConstructorStanding>>(emptyList()) }

    // Runs once per context. Cached standings are shown first for a quick label, and a network
    // load then overwrites them. If the cache returns null, the lists stay empty. If the fresh
    // load throws, runCatching swallows the error and the cached (or empty) lists remain.
    LaunchedEffect(context) {
        val lang = GridOneLocale.currentBackendLocaleKey(context)
        val repo = StandingsRepository(context, true)
        repo.loadCachedStandings(localeKey = lang)?.let { 
            driverStandings = it.drivers
            constructorStandings = it.constructors
        }
        runCatching { repo.loadStandings(localeKey = lang) }.onSuccess { fresh ->
            driverStandings = fresh.drivers
            constructorStandings = fresh.constructors
        }
    }

    // Picker branch: it composes only the picker and returns. The state and effect declared above
    // stay in the composition, so selections survive closing the picker.
    if (showDriverPicker) {
        FavoriteDriverPickerScreen(
            appWidgetId = appWidgetId,
            initialDriverId = selectedDriverId,
            onDriverSelected = { id, _ ->
                selectedDriverId = id
                if (isTimelineWidgetProvider) {
                    // The timeline widget does not write yet. Its driver is stored only when Done
                    // is pressed with this flag set.
                    timelineDriverIdPending = true
                } else {
                    // Every other driver widget persists the pick at once, so leaving with the
                    // back arrow still keeps the new driver.
                    favoriteStore.saveDriverId(appWidgetId, id)
                }
                showDriverPicker = false
            },
            onBack = { showDriverPicker = false }
        )
        // Returning here skips the title bar and gallery for this composition. The early return
        // sits after all remember calls, so no state is lost.
        return
    }

    // The team picker always saves immediately, whatever the widget kind, including the
    // team-battle widget.
    if (showTeamPicker) {
        FavoriteTeamPickerScreen(
            appWidgetId = appWidgetId,
            initialTeamId = selectedTeamId,
            onTeamSelected = { id, _ ->
                selectedTeamId = id
                favoriteStore.saveTeamId(appWidgetId, id)
                showTeamPicker = false
            },
            onBack = { showTeamPicker = false }
        )
        return
    }

    // The first matching case wins, so timeline comes before driver because a timeline name also
    // passes the driver test. There is no case for team battle, so that widget gets whichever
    // title its name matches first, or the generic settings title.
    val titleRes = when {
        isTimelineWidgetProvider -> R.string.widget_gallery_timeline_title
        isDriverWidget     -> R.string.widget_group_favorite_driver_title
        isTeamWidget       -> R.string.widget_group_favorite_team_title
        isScheduleWidget   -> R.string.widget_group_race_schedule_title
        isProgressWidget   -> R.string.widget_group_season_progress_title
        isCountdownWidget  -> R.string.widget_group_race_countdown_title
        else               -> R.string.personal_center_widget_settings
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Dynamic Title Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The back arrow leaves without running any of the Done writes.
            IconButton(onClick = onBack) { 
                Icon(Icons.Default.ArrowBack, null, tint = Color.White) 
            }
            Text(
                text = stringResource(titleRes),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.miSans,
            )
            // The Done action is where deferred choices are persisted. It then calls onDone in
            // every case, including when no widget kind matched.
            Text(
                text = stringResource(R.string.common_done),
                color = Color(0xFFFF1801),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.miSans,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { 
                    // For the timeline widget only the driver id is written, and only if a driver
                    // was picked during this session. No theme is stored for it.
                    if (isTimelineWidgetProvider) {
                        if (timelineDriverIdPending) {
                            favoriteStore.saveDriverId(appWidgetId, selectedDriverId)
                        }
                    } else if (isDriverWidget) {
                        // A null selection skips the id write, leaving any stored driver
                        // untouched. The theme is always written.
                        selectedDriverId?.let { favoriteStore.saveDriverId(appWidgetId, it) }
                        favoriteStore.saveDriverTheme(appWidgetId, driverTheme)
                    } else if (isTeamWidget) {
                        selectedTeamId?.let { favoriteStore.saveTeamId(appWidgetId, it) }
                        favoriteStore.saveTeamTheme(appWidgetId, teamTheme)
                    } else if (isTeamBattle) {
                        // The team-battle widget stores the team id together with its own theme
                        // type, separate from the plain team widget's theme.
                        selectedTeamId?.let { favoriteStore.saveTeamId(appWidgetId, it) }
                        favoriteStore.saveTeamBattleTheme(appWidgetId, teamBattleTheme)
                    } else if (isScheduleWidget) {
                        // The schedule, progress and countdown widgets have no target selection,
                        // so only their theme is written.
                        favoriteStore.saveScheduleTheme(appWidgetId, scheduleTheme)
                    } else if (isProgressWidget) {
                        favoriteStore.saveProgressTheme(appWidgetId, progressTheme)
                    } else if (isCountdownWidget) {
                        favoriteStore.saveCountdownTheme(appWidgetId, countdownTheme)
                    }
                    onDone() 
                }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }

        // The content column scrolls because a theme list plus the picker rows and notices can
        // exceed the screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // 1. Target Selection Area
            if (isDriverWidget) {
                // The driver picker row appears for every name matching the driver test, including
                // the timeline widget.
                Text(
                    stringResource(R.string.widgets_choose_driver),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontFamily = GridOneFonts.miSans,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1C1C1E))
                        .clickable { showDriverPicker = true }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The label falls back in steps: the name of the standing whose driverId
                    // matches, else the first driver in the list, else the prompt text. With no
                    // stored driver but loaded standings, the first driver's name is shown even
                    // though nothing is saved for it.
                    val selectedName = driverStandings.find { it.driverId == selectedDriverId }?.driverName
                        ?: driverStandings.firstOrNull()?.driverName
                        ?: stringResource(R.string.widgets_choose_driver)
                    Text(selectedName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = GridOneFonts.miSans)
                    Icon(Icons.Default.KeyboardArrowRight, null, tint = Color.White.copy(alpha = 0.4f))
                }
                Spacer(Modifier.height(24.dp))
            }

            // The team-battle widget reuses the team picker row alongside the plain team widget.
            if (isTeamWidget || isTeamBattle) {
                Text(
                    stringResource(R.string.widgets_choose_team),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontFamily = GridOneFonts.miSans,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1C1C1E))
                        .clickable { showTeamPicker = true }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The same three-step fallback as the driver label, using teamId and teamName
                    // from the constructor standings.
                    val selectedName = constructorStandings.find { it.teamId == selectedTeamId }?.teamName
                        ?: constructorStandings.firstOrNull()?.teamName
                        ?: stringResource(R.string.widgets_choose_team)
                    Text(selectedName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = GridOneFonts.miSans)
                    Icon(Icons.Default.KeyboardArrowRight, null, tint = Color.White.copy(alpha = 0.4f))
                }
                Spacer(Modifier.height(24.dp))
            }

            // 2. Unified Style Gallery
            if (!isTimelineWidgetProvider) {
                Text(
                    stringResource(R.string.desktop_widget_tab_multiple_drivers_themes),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontFamily = GridOneFonts.miSans,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            when {
                // Only the first matching branch renders a gallery. The timeline is excluded
                // explicitly because its name also satisfies the driver test. Schedule is tested
                // before team battle, so a name matching both shows schedule themes.
                isDriverWidget && !isTimelineWidgetProvider -> {
                    // Every enum entry is listed, including those that require membership. The
                    // click handler sets the theme without checking hasMemberAccess, so any theme
                    // can be chosen and later saved by Done.
                    DriverWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = driverTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { driverTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                isTeamWidget -> {
                    // The plain team gallery does not render for team-battle names, because
                    // isTeamProvider rejects anything containing "Battle".
                    TeamWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = teamTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { teamTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                isScheduleWidget -> {
                    ScheduleWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = scheduleTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { scheduleTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                isProgressWidget -> {
                    SeasonProgressWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = progressTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { progressTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                isTeamBattle -> {
                    // The team-battle gallery edits teamBattleTheme, which Done saves with
                    // saveTeamBattleTheme.
                    TeamBattleWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = teamBattleTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { teamBattleTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                isCountdownWidget -> {
                    RaceCountdownWidgetTheme.entries.forEach { theme ->
                        ThemeOptionRow(
                            label = stringResource(theme.titleResId),
                            selected = countdownTheme == theme,
                            isPlus = theme.requiresMembership,
                            hasMemberAccess = hasMemberAccess,
                            onClick = { countdownTheme = theme }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            
            // Non-members see the resource-based membership notice. The timeline is excluded, and
            // team battle gets its own text below instead.
            if (!hasMemberAccess && !isTimelineWidgetProvider && !isTeamBattle) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.widget_theme_membership_gate_notice),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    fontFamily = GridOneFonts.miSans,
                    lineHeight = 16.sp
                )
            } else if (!hasMemberAccess && isTeamBattle) {
                Spacer(Modifier.height(16.dp))
                // This notice is a string literal rather than a string resource, so it does not
                // follow the app's locale.
                Text(
                    text = "注：双车贡献为 Go+ 会员专属小组件，非会员或未登录时将展示 Go+ 解锁引导卡片。",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    fontFamily = GridOneFonts.miSans,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/**
 * Draws one selectable theme row with a dark rounded background. The whole row is the click target
 * for onClick.
 */
@Composable
private fun ThemeOptionRow(
    label: String,
    selected: Boolean,
    isPlus: Boolean,
    hasMemberAccess: Boolean,
    onClick: () -> Unit,
) {
    // An unselected row still gets a border, at zero width and transparent, so the modifier chain
    // stays the same and only width and colour change on selection.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1C1C1E))
            .border(
                width = if (selected) 1.5.dp else 0.dp,
                color = if (selected) Color(0xFFFF1801) else Color.Transparent,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection is also shown by bolding the label, in addition to the border and badge.
            Text(
                text = label,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = GridOneFonts.miSans,
            )
        }

        // The circular check badge appears only on the selected row, at the end of the row because
        // of SpaceBetween.
        if (selected) {
            Box(
                modifier = Modifier.size(22.dp).clip(CircleShape).background(Color(0xFFFF1801)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Check, null, modifier = Modifier.size(14.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Any name containing "Driver" qualifies, so the suffix test is already covered by the contains
 * test. For example, DriverTimelineAppWidgetProvider returns true here.
 */
private fun String.isDriverProvider(): Boolean =
    endsWith("FavoriteDriverAppWidgetProvider") || contains("Driver")

/**
 * Names containing "Team" count only if they contain neither "Driver" nor "Battle". A team-battle
 * provider therefore fails this test and is handled by isTeamBattleProvider.
 */
private fun String.isTeamProvider(): Boolean =
    endsWith("FavoriteTeamAppWidgetProvider") || (contains("Team") && !contains("Driver") && !contains("Battle"))

/**
 * Matches only the exact substring "TeamBattle", so a name containing "Battle" without "Team"
 * directly before it is not treated as team battle.
 */
private fun String.isTeamBattleProvider(): Boolean =
    contains("TeamBattle")

/**
 * This is the broadest test: any "Schedule" or "Scenery", or "Race" without "Countdown" or "Hero".
 * For example, RaceCountdownAppWidgetProvider contains "Race" but also "Countdown", so it returns
 * false. The title and gallery ordering rely on that exclusion.
 */
private fun String.isScheduleProvider(): Boolean =
    endsWith("RaceScheduleAppWidgetProvider") || contains("Schedule") || contains("Scenery") || (contains("Race") && !contains("Countdown") && !contains("Hero"))

/**
 * Matches any name containing "SeasonProgress", so the suffix test is already covered by the
 * contains test.
 */
private fun String.isProgressProvider(): Boolean =
    endsWith("SeasonProgressAppWidgetProvider") || contains("SeasonProgress")

/**
 * "Countdown" or "Hero" anywhere marks a countdown widget. These are the same two words
 * isScheduleProvider excludes from its "Race" rule.
 */
private fun String.isCountdownProvider(): Boolean =
    endsWith("RaceCountdownAppWidgetProvider") || contains("Countdown") || contains("Hero")
