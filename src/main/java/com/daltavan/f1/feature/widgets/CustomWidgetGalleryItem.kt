/*
 * Renders the custom widget section of a lazy gallery list and routes its add and edit actions.
 * Reading customWidgets.value during composition makes this item recompose whenever that list
 * changes. Each action goes to the caller's callback when one is supplied; otherwise the chosen
 * value is written into the matching MutableState for its owner to observe.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfig
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.feature.widgets.custom.CustomWidgetStore

/** Custom widgets (member / free) */
@Composable
internal fun LazyItemScope.CustomWidgetGalleryItem(
    isMember: Boolean,
    customWidgetStore: CustomWidgetStore,
    onAddCustomWidget: ((CustomWidgetSize) -> Unit)?,
    onEditCustomWidget: ((CustomWidgetConfig) -> Unit)?,
    onGoPlusUnlockClick: () -> Unit,
    customWidgets: State<List<CustomWidgetConfig>>,
    creatingCustomWidgetSize: MutableState<CustomWidgetSize?>,
    editingCustomWidgetConfig: MutableState<CustomWidgetConfig?>,
) {
    // With a null onAddCustomWidget, picking a size only stores it in creatingCustomWidgetSize,
    // and a null onEditCustomWidget likewise stores the config in editingCustomWidgetConfig.
    CustomWidgetGallerySection(
    widgets = customWidgets.value,
    isMember = isMember,
    store = customWidgetStore,
    onAddWidget = { size ->
        if (onAddCustomWidget != null) onAddCustomWidget(size) else creatingCustomWidgetSize.value = size
    },
    onEditWidget = { cfg ->
        if (onEditCustomWidget != null) onEditCustomWidget(cfg) else editingCustomWidgetConfig.value = cfg
    },
    onGoPlusUnlockClick = onGoPlusUnlockClick
    )
}
