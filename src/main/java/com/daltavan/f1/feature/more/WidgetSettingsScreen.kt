/*
 * Shows the home-screen widget settings: a favorite-driver card and a favorite-team card side by
 * side, then a banner that opens custom widgets and a banner that opens an add-to-home tutorial.
 * WidgetSettingsScreen creates the favorite store and the standings repository. It fills its lists
 * from cached standings first, then replaces them with freshly loaded ones. It resolves each
 * favorite id against those lists and hands the resulting standing, or null, to the card
 * composables. Both cards share one rounded, clickable shell, and both fall back to a common
 * two-line placeholder when there is nothing to show. Taps leave the screen through the caller's
 * callbacks or a published deep link, except the tutorial sheet, which is toggled by local state.
 */
package com.daltavan.f1.feature.more

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.WidgetDeepLinkRouter
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.feature.widgets.AndroidWidgetTutorialKind
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.feature.widgets.WidgetTutorialSheet
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale

@Composable
fun WidgetSettingsScreen(
    onBack: () -> Unit,
    onFavoriteDriver: () -> Unit,
    onFavoriteTeam: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so the store and repository are rebuilt only when the context instance
    // changes, not on every recomposition.
    val widgetFavoriteStore = remember(context) { WidgetFavoriteStore(context) }
    val repository = remember(context) { StandingsRepository(context, true) }

    // The driver id comes from a shared flow on the store type, so a change made on another screen
    // recomposes this one. The team id below is only plain local state.
    val favoriteDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    // Seeded once from the store. Later changes to the stored team show only when the effect below
    // re-reads it, not automatically.
    var favoriteTeamId by remember { mutableStateOf(widgetFavoriteStore.loadTeamId()) }
    var drivers by remember { mutableStateOf(listOf<DriverStanding>()) }
    var constructors by remember { mutableStateOf(listOf<ConstructorStanding>()) }
    var showHowToSheet by remember { mutableStateOf(false) }

    // Runs once per context. Cached standings are applied first so the cards can render without
    // waiting for the network. A successful fresh load then overwrites them.
    LaunchedEffect(context) {
        val locale = GridOneLocale.currentBackendLocaleKey(context)
        repository.loadCachedStandings(localeKey = locale)?.let { snap ->
            drivers = snap.drivers
            constructors = snap.constructors
        }
        // Re-read after the cache step so the team shown matches the store at that moment, not
        // only the value captured at first composition.
        favoriteTeamId = widgetFavoriteStore.loadTeamId()
        // A failed load is absorbed here. The lists then keep whatever the cache provided, or stay
        // empty if there was no cache.
        runCatching {
            repository.loadStandings(localeKey = locale)
        }.onSuccess { snap ->
            drivers = snap.drivers
            constructors = snap.constructors
            favoriteTeamId = widgetFavoriteStore.loadTeamId()
        }
    }

    // Falls back to the first standing when the stored id is missing from the list. For example,
    // id "x" with drivers [a, b] yields a. An empty list yields null, and the card then shows its
    // placeholder.
    val favoriteDriver = remember(drivers, favoriteDriverId) {
        drivers.firstOrNull { it.driverId == favoriteDriverId } ?: drivers.firstOrNull()
    }
    // Same resolution as for the driver, matched on teamId. It recomputes whenever the
    // constructors list or the team id changes.
    val favoriteTeam = remember(constructors, favoriteTeamId) {
        constructors.firstOrNull { it.teamId == favoriteTeamId } ?: constructors.firstOrNull()
    }
    // Read on every recomposition, unlike the locale captured once inside the effect. The cards
    // may therefore localize names with a newer key than the one the data was fetched with.
    val currentLocale = GridOneLocale.currentBackendLocaleKey(context)

    HeroVideoDetailContainer(
        title = stringResource(R.string.personal_center_widget_settings),
        onBack = onBack,
    ) {
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.widget_settings_favorite_title),
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.montserratOrMiSans(stringResource(R.string.widget_settings_favorite_title)),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both cards take weight 1f, so each gets half of the row width left after the
                // 16dp gap.
                WidgetSettingsFavoriteDriverCard(
                    standing = favoriteDriver,
                    localeKey = currentLocale,
                    onClick = onFavoriteDriver,
                    modifier = Modifier.weight(1f),
                )
                WidgetSettingsFavoriteTeamCard(
                    standing = favoriteTeam,
                    localeKey = currentLocale,
                    onClick = onFavoriteTeam,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(32.dp))
            // The tap does not navigate directly. It publishes the URI to WidgetDeepLinkRouter,
            // and whatever listens to that router decides where to go.
            CustomWidgetBanner(
                onClick = {
                    WidgetDeepLinkRouter.publish(Uri.parse("gridone://widgets"))
                },
            )
            Spacer(Modifier.height(32.dp))
            HowToAddWidgetBanner(
                onClick = { showHowToSheet = true },
            )
            Spacer(Modifier.navigationBarsPadding())
        }

    // Drawn outside the container so the sheet overlays the whole screen. Dismissing it clears the
    // flag and removes it from composition.
    if (showHowToSheet) {
        WidgetTutorialSheet(
            kind = AndroidWidgetTutorialKind.ADD_HOME,
            onDismiss = { showHowToSheet = false },
        )
    }
}

/**
 * Fixed 132dp height. The clip is applied before the background and click handling, so the fill,
 * the press ripple and any oversized content are all cut to the 32dp rounded corners. The caller's
 * modifier comes first, so the weight from the row still applies.
 */
@Composable
private fun WidgetSettingsFavoriteCardShell(
    backgroundColor: Color,
    showArrows: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .height(132.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is emitted before the arrow icon, so the icon always draws on top of
        // portraits or hero images.
        content()
        // Arrows appear only when a standing is present. The 32dp end padding used by the name
        // texts leaves room for this 16dp icon plus its 11.5dp inset.
        if (showArrows) {
            Icon(
                painter = painterResource(R.drawable.ic_arrows_up_down),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 11.5.dp)
                    .size(16.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun WidgetSettingsFavoriteDriverCard(
    standing: DriverStanding?,
    localeKey: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Color resolution tries three sources in order: the catalog surface color for the team id and
    // name, then the standing's own hex, then the catalog entry for "mclaren". With a null
    // standing the first two give null, so the third is used. colorFromHex applies the literal
    // fallback, and the result is drawn at 80% opacity. The key is only standing, so a locale
    // change does not recompute the color.
    val driverCardColor = remember(standing) {
        val hex = F1EntityCatalog.teamSurfaceHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex
            ?: F1EntityCatalog.teamSurfaceHexFor("mclaren")
        TeamPalette.colorFromHex(hex, Color(0xFF804000)).copy(alpha = 0.8f)
    }
    // Null when there is no standing. The resource lookup may also return null, and in that case
    // no portrait is drawn.
    val portraitResId = remember(context, standing) {
        standing?.let {
            DesignAssets.driverHalfBodyResourceId(context, it.driverId, it.driverName, it.driverCode)
        }
    }
    // Returns a pair. When the second part is non-empty, the card renders two lines: the first
    // part in regular weight and the second in bold. Otherwise it renders only the first part, in
    // bold.
    val nameParts = remember(standing, localeKey) {
        standing?.let {
            F1EntityCatalog.driverDisplayNameParts(it.driverCode, it.driverName, null, it.driverName, localeKey)
        }
    }
    WidgetSettingsFavoriteCardShell(
        backgroundColor = driverCardColor,
        showArrows = standing != null,
        onClick = onClick,
        modifier = modifier,
    ) {
        // The image is 142dp tall inside a 132dp card. Its bottom is therefore cut off by the
        // shell's clip.
        if (standing != null && portraitResId != null) {
            // The driver_unknow drawable is shifted 12dp lower than a real portrait. Every other
            // resource sits flush at the top.
            Image(
                painter = painterResource(portraitResId),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .width(94.dp)
                    .height(142.dp)
                    .offset(
                        y = if (portraitResId != R.drawable.driver_unknow) 0.dp else 12.dp,
                    ),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Fit,
            )
        }
        // The else branch also runs when a standing exists but its name parts are null. In that
        // case the placeholder draws over the portrait.
        if (standing != null && nameParts != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 16.dp, end = 32.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (nameParts.second.isNotEmpty()) {
                    Text(
                        text = nameParts.first,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneTypography.montserratOrMiSans(nameParts.first),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = nameParts.second,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneTypography.montserratOrMiSans(nameParts.second),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Text(
                        text = nameParts.first,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneTypography.montserratOrMiSans(nameParts.first),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        } else {
            WidgetSettingsEmptyPlaceholder(
                title = stringResource(R.string.widgets_favorite_driver),
                subtitle = stringResource(R.string.widgets_choose_driver),
            )
        }
    }
}

/**
 * Uses 12dp end padding rather than the 32dp used by the name texts. In the usual case, when
 * standing is null, the shell shows no arrow icon to avoid. The subtitle is dimmed to 60% alpha
 * under the bold title.
 */
@Composable
private fun WidgetSettingsEmptyPlaceholder(
    title: String,
    subtitle: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 16.dp, end = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = subtitle,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = GridOneTypography.montserratOrMiSans(subtitle),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun WidgetSettingsFavoriteTeamCard(
    standing: ConstructorStanding?,
    localeKey: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Same three-step color chain as the driver card, with "mercedes" as the catalog fallback and
    // its own literal default color.
    val teamCardColor = remember(standing) {
        val hex = F1EntityCatalog.teamSurfaceHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex
            ?: F1EntityCatalog.teamSurfaceHexFor("mercedes")
        TeamPalette.colorFromHex(hex, Color(0xFF008069)).copy(alpha = 0.8f)
    }
    // The hero image takes priority. The logo is looked up as well, but it is drawn only when no
    // hero resource exists.
    val heroResId = remember(context, standing) {
        standing?.let {
            DesignAssets.teamHeroResourceId(context, it.teamId, it.teamName)
        }
    }
    val logoResId = remember(context, standing) {
        standing?.let { DesignAssets.teamLogoResourceId(context, it.teamId, it.teamName) }
    }
    val localizedName = remember(standing, localeKey) {
        standing?.let {
            F1EntityCatalog.teamLocalizedDisplayName(it.teamId, it.teamName, localeKey)
        }
    }
    WidgetSettingsFavoriteCardShell(
        backgroundColor = teamCardColor,
        showArrows = standing != null,
        onClick = onClick,
        modifier = modifier,
    ) {
        if (standing != null) {
            if (heroResId != null) {
                // requiredHeight ignores the card's 132dp limit. The 201dp image is pushed 46dp
                // down, so only its upper part stays visible inside the clip.
                Image(
                    painter = painterResource(heroResId),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 46.dp)
                        .requiredHeight(201.dp),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.FillHeight,
                )
            } else if (logoResId != null) {
                // The 84dp box has 14dp padding inside the size, so the logo itself fits in 56dp.
                // It is placed 24dp below the center.
                Image(
                    painter = painterResource(logoResId),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = 24.dp)
                        .size(84.dp)
                        .padding(14.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // After isNullOrBlank is checked, localizedName is smart-cast to a non-null String for the
        // Text below. A blank or null name shows the placeholder instead.
        if (standing != null && !localizedName.isNullOrBlank()) {
            Text(
                text = localizedName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 16.dp, end = 32.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.montserratOrMiSans(localizedName),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            WidgetSettingsEmptyPlaceholder(
                title = stringResource(R.string.widgets_favorite_team),
                subtitle = stringResource(R.string.widgets_choose_team),
            )
        }
    }
}

/**
 * Setting indication to null removes the visual press feedback, while taps still fire. The padding
 * comes after clickable, so the padded area is tappable too.
 */
@Composable
private fun CustomWidgetBanner(
    onClick: () -> Unit,
) {
    val title = stringResource(R.string.widget_settings_custom_widget)
    val description = stringResource(R.string.widget_settings_custom_widget_desc)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xFF0D52E6))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.pc_icon_custom_widget),
                contentDescription = null,
                modifier = Modifier.size(width = 25.dp, height = 20.dp),
                contentScale = ContentScale.Fit,
            )
            // With weight 1f, the text column takes all the width left after the fixed 25x20dp
            // icon, so long descriptions wrap rather than push the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.montserratOrMiSans(title),
                )
                Text(
                    text = description,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneTypography.montserratOrMiSans(description),
                )
            }
        }
    }
}

/**
 * Internal rather than private, so other screens in the module can reuse the same banner. It uses
 * dark text on its bright fill, unlike the white text of the custom-widget banner.
 */
@Composable
internal fun HowToAddWidgetBanner(
    onClick: () -> Unit,
) {
    val title = stringResource(R.string.widget_settings_how_to_add)
    val description = stringResource(R.string.widget_settings_how_to_add_desc)
    val textColor = Color(0xFF111111)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xFF26FFA4))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weighted column fills the row before the arrow is measured. This keeps the 21dp
            // arrow pinned at the end edge whatever the text length.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.montserratOrMiSans(title),
                )
                Text(
                    text = description,
                    color = textColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneTypography.montserratOrMiSans(description),
                )
            }
            Image(
                painter = painterResource(R.drawable.pc_icon_how_to_add_arrow),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
