/*
 * Draws the detail settings block of the More screen by placing MoreSettingsDetailContent inside a
 * DetailCardGroup. It adds no logic: the context, the channel flag and every state holder are
 * passed through unchanged.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MoreSettingsDetailGroup(
    private val context: Context,
    private val detailModeEnabled: MutableState<Boolean>,
    private val isChinaChannel: Boolean,
    private val showRedeemDialog: MutableState<Boolean>,
    private val showingLanguageDialog: MutableState<Boolean>,
    private val currentLanguageOverride: MutableState<String?>,
    private val showTermsPrivacyDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DetailCardGroup {
            // The same MutableState objects are handed on, so any flag the content sets, such as a
            // dialog flag, is seen by whoever owns that state.
            MoreSettingsDetailContent(
                context = context,
                detailModeEnabled = detailModeEnabled,
                isChinaChannel = isChinaChannel,
                showRedeemDialog = showRedeemDialog,
                showingLanguageDialog = showingLanguageDialog,
                currentLanguageOverride = currentLanguageOverride,
                showTermsPrivacyDialog = showTermsPrivacyDialog,
            )
        }
    }
}
