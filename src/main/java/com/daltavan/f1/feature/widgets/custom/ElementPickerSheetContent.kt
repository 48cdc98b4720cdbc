/*
 * Adapts the custom widget element picker sheet to two caller-owned MutableState holders, with the
 * login and membership navigation supplied by the caller.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 元素选择面板：选中元素或关闭时收起面板；登录、会员入口先收起面板再跳转。
 */
@Composable
fun AnimatedVisibilityScope.ElementPickerSheetContent(
    isMember: Boolean,
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onMembershipClick: () -> Unit,
    selectedElement: MutableState<CustomWidgetElement?>,
    showElementPicker: MutableState<Boolean>
) {
    // The four lambdas are positional, so their order must match the sheet's parameter order:
    // pick, dismiss, login, membership.
    CustomWidgetElementPickerSheet(
        isMember,
        isLoggedIn,
        { elem: CustomWidgetElement ->
            selectedElement.value = elem
            showElementPicker.value = false
        },
        {
            showElementPicker.value = false
        },
        {
            showElementPicker.value = false
            onLoginClick()
        },
        {
            showElementPicker.value = false
            onMembershipClick()
        }
    )
}
