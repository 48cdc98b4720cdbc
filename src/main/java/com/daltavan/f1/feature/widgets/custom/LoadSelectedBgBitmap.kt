package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

private suspend fun loadSelectedBgBitmap(
    store: CustomWidgetStore,
    initialConfig: CustomWidgetConfig?,
    selectedBgBitmap: MutableState<Bitmap?>
) {
    // Assigns whatever the store returns, including null, replacing any earlier bitmap.
    selectedBgBitmap.value = store.loadRawBgBitmap(initialConfig)
}
