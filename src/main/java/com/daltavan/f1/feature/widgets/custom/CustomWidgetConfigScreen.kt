/*
 * Lets the user edit one custom photo widget. A picked image is decoded off the main thread into
 * rawPickedBitmap, which opens the crop screen. The cropped result becomes selectedBgBitmap,
 * which, together with the chosen element, drives a remembered composite preview. Save composes
 * the export bitmap on IO, stores the config, background and image, then returns to the main
 * thread to clear isSaving and close. State flows only through the MutableState holders passed
 * into the private helpers; none of them return values.
 */
package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor for one custom photo widget: pick a photo, crop it to the widget's aspect, add one
 * element (team logo, driver number, or a member-only driver signature) and save. A new widget
 * needs a free slot (CustomWidgetStore.canAdd); without one the membership action runs instead.
 */
@Composable
fun CustomWidgetConfigScreen(
    size: CustomWidgetSize,
    savedWidget: CustomWidgetConfig?,
    member: Boolean,
    signedIn: Boolean,
    onLogin: () -> Unit,
    onBack: () -> Unit,
    onMembership: () -> Unit
) {
    val context = LocalContext.current
    // The store is fetched once per Context and reused across recompositions.
    val store = remember(context) { CustomWidgetStore.getInstance(context) }
    val scope = rememberCoroutineScope()
    // selectedBgBitmap holds the cropped background used for the preview and for saving;
    // rawPickedBitmap holds the uncropped decode that only the crop screen reads.
    val selectedBgBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val rawPickedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showCropScreen = remember { mutableStateOf(false) }
    // Keyed on savedWidget, so opening a different widget resets the element to that widget's
    // saved one.
    val selectedElement = remember(savedWidget) { mutableStateOf(savedWidget?.element) }
    val showElementPicker = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }

    // Reruns whenever savedWidget changes, loading that widget's stored background off the main
    // thread; with no saved widget it clears the background.
    LaunchedEffect(savedWidget) {
        withContext(Dispatchers.IO) { loadSelectedBgBitmap(store, savedWidget, selectedBgBitmap) }
    }
    // GetContent gives null when the user cancels, and then nothing happens.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { decodePickedPhoto(context, uri, rawPickedBitmap, showCropScreen) }
    }

    val raw = rawPickedBitmap.value
    // While cropping, the crop screen replaces the whole editor; the early return keeps everything
    // below from composing. Cancel leaves the background unchanged, and confirm replaces it.
    if (showCropScreen.value && raw != null) {
        CustomWidgetCropScreen(
            rawBitmap = raw,
            size = size,
            onCancel = { showCropScreen.value = false },
            onConfirm = { cropped ->
                selectedBgBitmap.value = cropped
                showCropScreen.value = false
            }
        )
        return
    }

    val bg = selectedBgBitmap.value
    // The composite is rebuilt only when the background or the element changes, and stays null
    // until a background exists, which shows the size's placeholder.
    val preview = remember(bg, selectedElement.value) {
        bg?.let { CustomWidgetBitmapGenerator.generateCompositeBitmap(context, it, selectedElement.value, size.exportWidth, size.exportHeight) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back), tint = Color.White)
                }
                Text(
                    text = savedWidget?.name ?: stringResource(R.string.custom_widget_picker_title),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
            }
            Box(
                Modifier.fillMaxWidth().aspectRatio(size.aspectRatio).clip(RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (preview != null) {
                    Image(preview.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Image(painterResource(size.placeholderRes), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.custom_widget_choose_photo), color = Color.White)
            }
            OutlinedButton(onClick = { showElementPicker.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.custom_widget_choose_element), color = Color.White)
            }
            // The Save button needs a background. Only a new widget is checked for a free slot;
            // editing an existing one skips that check. isSaving is set before the launch, which
            // disables the button and blocks a second save while one runs. onBack is passed as the
            // dismiss callback, so the screen closes once saving finishes.
            Button(
                onClick = {
                    val current = bg ?: return@Button
                    if (savedWidget == null && !store.canAdd(size, member)) {
                        onMembership()
                        return@Button
                    }
                    isSaving.value = true
                    scope.launch(Dispatchers.IO) {
                        saveCustomWidgetConfig(store, size, savedWidget, context, current, selectedElement, null, onBack, isSaving)
                    }
                },
                enabled = bg != null && !isSaving.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.custom_widget_save))
            }
        }
        // The picker is drawn over the editor inside the same Box, so it covers the column while
        // visible; the picker itself receives and sets showElementPicker.
        AnimatedVisibility(visible = showElementPicker.value) {
            ElementPickerSheetContent(member, signedIn, onLogin, onMembership, selectedElement, showElementPicker)
        }
    }
}

/**
 * Decodes the picked image with a power-of-two sample size so its longer side is at most
 * maxSide pixels. Null when the stream cannot be opened or decoded.
 */
internal fun decodeSampledBitmapFromUri(context: android.content.Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
    // The first pass reads only the image bounds and allocates no pixels. The stream is opened
    // again below because this pass consumes the first one.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Worked case: a 4000x3000 image with maxSide 2048 gives 4000/1 > 2048, so sample becomes 2,
    // then 4000/2 = 2000 stops the loop, decoding about 2000x1500. Unread bounds stay
    // non-positive, leaving sample at 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // Any exception from either pass becomes null through runCatching, as does a null stream from
    // the resolver.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
}.getOrNull()

/**
 * 选图后解码，成功时在主线程更新状态并打开裁剪页。
 */
private suspend fun decodePickedPhoto(
    context: android.content.Context,
    uri: Uri,
    rawPickedBitmap: MutableState<Bitmap?>,
    showCropScreen: MutableState<Boolean>
) {
    // Decode at reduced size
    val bmp = decodeSampledBitmapFromUri(context, uri, 2048)
    // If the decode returns null, nothing changes and the crop screen stays closed.
    if (bmp != null) {
        // The bitmap is set before the crop flag.
        withContext(Dispatchers.Main) {
            // Both values are set in one main-thread block, so the crop screen's check sees the
            // new bitmap and the open flag together.
            rawPickedBitmap.value = bmp
            showCropScreen.value = true
        }
    }
}

/**
 * Loads the saved widget's uncropped background into the editor state; a null config sets the
 * state to null.
 */
private suspend fun loadSelectedBgBitmap(
    store: CustomWidgetStore,
    initialConfig: CustomWidgetConfig?,
    selectedBgBitmap: MutableState<Bitmap?>
) {
    // Assigns whatever the store returns, including null, replacing any earlier bitmap.
    selectedBgBitmap.value = initialConfig?.let { store.loadRawBgBitmap(it) }
}

/**
 * Runs on an IO coroutine: it names the widget, renders the export composite, saves everything,
 * then finishes on the main thread. The caller has already set isSaving to true.
 */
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
    // The index is read even when editing, but only a new widget uses it. With n = 3, the name is
    // the size's default name followed by " 3".
    val n = store.nextWidgetIndex(size)
    // Edited widgets keep their name; new ones get the size's default name plus the next index.
    val name = initialConfig?.name ?: "${size.defaultNameZh} $n"

    // The composite is drawn at the size's export dimensions from the current background and
    // element, the same call the on-screen preview uses.
    val image = CustomWidgetBitmapGenerator.generateCompositeBitmap(
        context, currentBg, selectedElement.value, size.exportWidth, size.exportHeight
    )
    // On an existing config, only the selected element changes.
    val cfg = (initialConfig ?: CustomWidgetConfig(
        size = size,
        name = name
    )).copy(
        element = selectedElement.value
    )

    // The store receives the config together with both bitmaps: the background on its own and the
    // finished composite.
    store.save(cfg, currentBg, image)

    // Runs only after save returns, and on the main thread.
    withContext(Dispatchers.Main) {
        isSaving.value = false
        onSaved?.invoke(cfg)
        // onSaved is null from this screen, so after saving only isSaving is cleared and onDismiss
        // (the screen's onBack) closes the editor.
        onDismiss()
    }
}
