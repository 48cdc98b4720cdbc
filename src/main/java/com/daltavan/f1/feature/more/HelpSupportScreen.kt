/*
 * A help and support page that shows a WeChat support QR code with a button to store that image in
 * the device gallery, together with the MediaStore code that writes it. The screen remembers two
 * states, the alert text and whether the alert is shown. The button launches a coroutine that
 * hands both states to WechatSaveAlertAction, and the AlertDialog at the end renders whenever the
 * shown flag is true. saveWechatSupportQRCode decodes the drawable on the caller's dispatcher and
 * then switches to Dispatchers.IO for the insert, write and publish steps in saveBitmapToPictures.
 */
package com.daltavan.f1.feature.more

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HelpSupportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a save still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Holds the text for the alert body. It starts empty and is read only while the dialog is
    // shown.
    val wechatSaveAlertMessage = remember { mutableStateOf("") }
    val showingWechatSaveAlert = remember { mutableStateOf(false) }

    HeroVideoDetailContainer(
        title = stringResource(R.string.personal_center_help_support),
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read once, so the same string feeds the heading, its font choice and the QR image's
            // content description.
            val title = stringResource(R.string.wechat_support_title)
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.montserratOrMiSans(title),
            )
            Text(
                text = stringResource(R.string.wechat_support_hint),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Image(
                painter = painterResource(R.drawable.wechat_support_qr),
                contentDescription = title,
                modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable {
                        // WechatSaveAlertAction is called with the context and both alert states.
                        // The value it returns is invoked with the launched coroutine's scope as
                        // its receiver.
                        scope.launch { WechatSaveAlertAction(context, wechatSaveAlertMessage, showingWechatSaveAlert)(this) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.wechat_support_save),
                    color = Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }

    // Both dismissal and the OK button only clear the flag. The message state keeps its last text
    // until something sets it again.
    if (showingWechatSaveAlert.value) {
        AlertDialog(
            onDismissRequest = { showingWechatSaveAlert.value = false },
            confirmButton = {
                TextButton(onClick = { showingWechatSaveAlert.value = false }) {
                    Text(stringResource(R.string.wechat_save_alert_ok))
                }
            },
            title = { Text(stringResource(R.string.wechat_save_alert_title)) },
            text = { Text(wechatSaveAlertMessage.value) },
        )
    }
}

/**
 * Saves the WeChat support QR code to Pictures/GridOne. The row stays pending until the PNG is
 * written; any failure removes it and gives false.
 */
internal suspend fun saveWechatSupportQRCode(context: Context): Boolean {
    // Decoding happens before the switch to IO. A null bitmap means the resource could not be
    // decoded, and the save ends with false before anything is inserted into MediaStore.
    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.wechat_support_qr)
        ?: return false
    return withContext(Dispatchers.IO) { saveBitmapToPictures(context, bitmap) }
}

/**
 * Inserts a MediaStore image row, writes the PNG into it and then publishes it. The row is created
 * with IS_PENDING = 1, so the gallery does not list a half-written file. The millisecond timestamp
 * in the display name gives each save its own name, such as gridone_wechat_support_<millis>.png.
 */
private fun saveBitmapToPictures(context: Context, bitmap: Bitmap): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "gridone_wechat_support_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GridOne")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    // A null uri means no row was created, so there is nothing to clean up and false is returned
    // directly.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return false
    return runCatching {
        // use closes the stream on every path. check turns a failed compress into an exception,
        // and a null stream becomes one through error, so both land in getOrElse. PNG is lossless,
        // so the encoder ignores the quality value of 100.
        resolver.openOutputStream(uri)?.use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        } ?: error("no output stream")
        // The same ContentValues object is reused, so it is cleared first; otherwise the update
        // would send the name, type and path again.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        // Setting IS_PENDING to 0 is what makes the finished image visible to other apps.
        resolver.update(uri, values, null, null)
        true
    }.getOrElse {
        // Any exception thrown above, including one from the update, deletes the pending row, so
        // no empty or partial entry is left behind.
        resolver.delete(uri, null, null)
        false
    }
}
