package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCustomWidgetConfig(
    store: CustomWidgetStore,
    size: CustomWidgetSize,
    initialConfig: CustomWidgetConfig?,
    context: android.content.Context,
    currentBg: Bitmap,
    selectedElement: MutableState<CustomWidgetElement?>,
    onSaved: ((CustomWidgetConfig) -> Unit)?,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>
) {
    val n = store.nextWidgetIndex(size)
    // Edited widgets keep their name; new ones get the size's default name plus the next index.
    val name = initialConfig?.name ?: "${size.defaultNameZh} $n"

    val image = CustomWidgetBitmapGenerator.generateCompositeBitmap(
        context, currentBg, selectedElement.value, size.exportWidth, size.exportHeight
    )
    // On an existing config, only the selected element changes.
    val cfg = (initialConfig ?: CustomWidgetConfig(
        size = size,
        name = name
    )).copy(
        selectedElement = selectedElement.value
    )

    store.save(cfg, currentBg, image)

    // Runs only after save returns, and on the main thread.
    withContext(Dispatchers.Main) {
        isSaving.value = false
        onSaved?.invoke(cfg)
        onDismiss()
    }
}
