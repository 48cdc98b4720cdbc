/*
 * The settings rows for the more page, plus the language picker. MoreSettingsContent is the entry
 * point inside a ColumnScope: it adds a top spacer and forwards its states to
 * MoreSettingsDetailGroup, passing cdkRedeemEnabled as isChinaChannel. Each row writes straight
 * through to state. The detail-mode switch updates both its MutableState and the preferences. The
 * track row writes only the preferences and relies on the collected flow to redraw. The language,
 * redeem and terms rows only set the dialog flags the screen watches. One language table serves
 * both the row's value and the dialog.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.RaceTrackPresentation

/** The languages the app offers, by override code, each named in its own language. */
private val languageOptions = listOf("zh" to "简体中文", "ja" to "日本語", "en" to "English")

/**
 * Unknown codes fall back to the raw code, so "fr" would show as fr. Each of the three listed
 * codes shows its native name.
 */
private fun languageDisplayName(code: String): String =
    languageOptions.firstOrNull { it.first == code }?.second ?: code

/** Body of the more-settings page; the dialogs it opens are drawn by the screen. */
@Composable
internal fun ColumnScope.MoreSettingsContent(
    context: Context,
    detailMode: MutableState<Boolean>,
    cdkRedeemEnabled: Boolean,
    showRedeemDialog: MutableState<Boolean>,
    showLanguageDialog: MutableState<Boolean>,
    languageOverride: MutableState<String?>,
    showTermsPrivacyDialog: MutableState<Boolean>,
) {
    // MoreSettingsDetailGroup is called with the states, and its result is invoked on this
    // ColumnScope. Its rows therefore join the caller's column after an 8 dp gap.
    Spacer(Modifier.height(8.dp))
    MoreSettingsDetailGroup(
        context = context,
        detailModeEnabled = detailMode,
        isChinaChannel = cdkRedeemEnabled,
        showRedeemDialog = showRedeemDialog,
        showingLanguageDialog = showLanguageDialog,
        currentLanguageOverride = languageOverride,
        showTermsPrivacyDialog = showTermsPrivacyDialog,
    )(this)
}

/**
 * A rounded translucent card. The content goes into a plain Column with no spacing, so items sit
 * flush unless they add their own gaps.
 */
@Composable
internal fun DetailCardGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White.copy(alpha = 0.06f)),
        content = content,
    )
}

/**
 * The rows have a divider between neighbours. The divider before the redeem row is added only when
 * that row is shown, so no doubled or dangling divider appears when it is hidden.
 */
@Composable
internal fun MoreSettingsDetailContent(
    context: Context,
    detailModeEnabled: MutableState<Boolean>,
    isChinaChannel: Boolean,
    showRedeemDialog: MutableState<Boolean>,
    showingLanguageDialog: MutableState<Boolean>,
    currentLanguageOverride: MutableState<String?>,
    showTermsPrivacyDialog: MutableState<Boolean>,
) {
    // remember is keyed on context, so the flow is built once per context. Building it inline
    // would hand collectAsState a new flow on every recomposition and restart collection each
    // time.
    val trackPresentationFlow = remember(context) { GridOnePreferences.raceTrackPresentationFlow(context) }
    // The initial value is read synchronously, so the first frame shows the stored choice instead
    // of waiting for the flow's first emission.
    val trackPresentation by trackPresentationFlow.collectAsState(
        initial = GridOnePreferences.raceTrackPresentation(context),
    )
    // A pending override in the shared state wins. With none set, the stored app language is
    // shown, mapped to its native name.
    SettingsRowChevron(
        title = stringResource(R.string.settings_language),
        iconRes = R.drawable.pc_icon_language,
        value = languageDisplayName(currentLanguageOverride.value ?: GridOnePreferences.appLanguage(context)),
        onClick = { showingLanguageDialog.value = true },
    )
    RowDivider()
    // Both the shared state and the preferences are written, so the page's detail mode and the
    // stored setting stay in step.
    SettingsSwitchRow(
        title = stringResource(R.string.settings_detail_mode),
        iconRes = R.drawable.pc_icon_detail_mode,
        checked = detailModeEnabled.value,
        onCheckedChange = {
            detailModeEnabled.value = it
            GridOnePreferences.setDetailModeEnabled(context, it)
        },
    )
    RowDivider()
    // A two-way toggle: ThreeD goes to StaticMap, and any other value goes to ThreeD. Anything
    // that is not ThreeD is labelled 2D. The row only writes the preferences, and its label
    // changes once the flow emits the new value.
    SettingsRowChevron(
        title = stringResource(R.string.settings_track_presentation),
        iconRes = R.drawable.pc_icon_detail_mode,
        value = stringResource(
            if (trackPresentation == RaceTrackPresentation.ThreeD) {
                R.string.settings_track_presentation_3d
            } else {
                R.string.settings_track_presentation_2d
            },
        ),
        onClick = {
            GridOnePreferences.setRaceTrackPresentation(
                context,
                if (trackPresentation == RaceTrackPresentation.ThreeD) {
                    RaceTrackPresentation.StaticMap
                } else {
                    RaceTrackPresentation.ThreeD
                },
            )
        },
    )
    // The redeem row and its leading divider appear only when isChinaChannel is true.
    if (isChinaChannel) {
        RowDivider()
        SettingsRowChevron(
            title = stringResource(R.string.cdk_redeem_title),
            iconRes = R.drawable.pc_icon_cdk,
            onClick = { showRedeemDialog.value = true },
        )
    }
    RowDivider()
    SettingsRowChevron(
        title = stringResource(R.string.about_terms_privacy),
        iconRes = R.drawable.pc_icon_about,
        onClick = { showTermsPrivacyDialog.value = true },
    )
}

/**
 * Both the row click and the Switch call onCheckedChange; the row passes the negation of the
 * current value. The whole 56 dp row therefore toggles, not just the switch.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    iconRes: Int,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(title),
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Lists the three languages; the chosen one is passed on by its override code. */
@Composable
internal fun LanguageSelectDialog(
    selectedCode: String?,
    onSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button is cancel. Picking a language calls onSelected with its code but does not
    // dismiss the dialog, so closing it after a choice is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.settings_language)) },
        text = {
            Column {
                // A null selectedCode matches no entry, so no row gets the check mark or bold
                // weight.
                languageOptions.forEach { (code, name) ->
                    Text(
                        text = if (code == selectedCode) "✓ $name" else name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelected(code) }
                            .padding(vertical = 12.dp),
                        fontWeight = if (code == selectedCode) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        },
    )
}
