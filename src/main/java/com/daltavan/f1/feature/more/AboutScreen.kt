/*
 * Shows the about page with the app logo, name and installed version, plus the result of an
 * optional update check. When a version-check URL is configured, a launched effect fetches the
 * latest release on the IO dispatcher. It then compares that release with the installed version
 * name and stores the result in a state holder that AboutVersionStatusContent reads. The fetch
 * reduces every failure to null, which the comparison turns into Unknown, so a failed request
 * shows the unknown message. With no URL configured, the status stays Disabled and nothing is
 * fetched.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.BuildConfig
import com.daltavan.f1.R
import com.daltavan.f1.config.DistributionFeatures
import com.daltavan.f1.data.remote.HttpClientProvider
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val languageCode = GridOnePreferences.appLanguage(context)
    // Starts as Disabled when no check URL is set, otherwise as Unknown until the fetch returns.
    // It is remembered so recomposition keeps the result.
    val versionStatus = remember {
        mutableStateOf<VersionUpdateStatus>(
            if (DistributionFeatures.versionCheckUrl.isBlank()) VersionUpdateStatus.Disabled else VersionUpdateStatus.Unknown,
        )
    }
    // Runs once when the screen enters composition; a Disabled status skips the network call.
    LaunchedEffect(Unit) {
        if (versionStatus.value != VersionUpdateStatus.Disabled) {
            versionStatus.value = resolveVersionUpdateStatus(BuildConfig.VERSION_NAME, fetchRemoteVersionInfo())
        }
    }

    HeroVideoDetailContainer(
        title = stringResource(R.string.about_title),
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
            Image(
                painter = painterResource(R.drawable.pc_gridone_logo),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Text(
                text = "GridOne",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                fontFamily = GridOneFonts.celebes,
            )
            Text(
                text = stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            AboutVersionStatusContent(languageCode, versionStatus)()
        }
    }
}

/** Shows the outcome of the update check; an available update links to the download page. */
@Composable
internal fun VersionStatus(status: VersionUpdateStatus, languageCode: String) {
    val context = LocalContext.current
    // The code "en" uses the montserrat font; every other language code uses miSans.
    val fontFamily = if (languageCode == "en") GridOneFonts.montserrat else GridOneFonts.miSans
    when (status) {
        // Disabled renders nothing.
        VersionUpdateStatus.Disabled -> Unit
        VersionUpdateStatus.Unknown -> Text(
            stringResource(R.string.about_version_unknown),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontFamily = fontFamily,
        )
        VersionUpdateStatus.UpToDate -> Text(
            stringResource(R.string.about_version_up_to_date),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontFamily = fontFamily,
        )
        is VersionUpdateStatus.UpdateAvailable -> {
            // Prefers the download link from the server and falls back to the distribution's store
            // URL.
            val url = status.downloadUrl ?: DistributionFeatures.versionStoreUrl
            // The label is tappable only when the distribution supports a store link; otherwise it
            // is shown as a plain label.
            Text(
                text = stringResource(R.string.about_version_update_available, status.remoteVersion),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(enabled = DistributionFeatures.supportsVersionStoreLink) {
                        openExternalUrl(context, url)
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            )
        }
    }
}

/** Asks the version endpoint for the latest release; null when it cannot be read. */
internal suspend fun fetchRemoteVersionInfo(): RemoteVersionInfo? = withContext(Dispatchers.IO) {
    // Any exception from the request or the JSON parsing is caught here and becomes null.
    runCatching {
        val request = Request.Builder()
            .url(DistributionFeatures.versionCheckUrl)
            .addHeader("Accept", "application/json")
            .get()
            .build()
        // use closes the response after it is read, and a non-2xx status gives null.
        HttpClientProvider.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // A body without a data object gives null.
            val data = JSONObject(response.body?.string().orEmpty()).optJSONObject("data") ?: return@use null
            // Rejects blank values and the literal text "null", which org.json's optString returns
            // for a JSON null. The download URL is filtered the same way but stays optional.
            val version = data.optString("latest_version").takeIf { it.isNotBlank() && it != "null" } ?: return@use null
            RemoteVersionInfo(version, data.optString("download_url").takeIf { it.isNotBlank() && it != "null" })
        }
    }.getOrNull()
}

/** A remote version above [localVersion], compared number by number, is an update. */
internal fun resolveVersionUpdateStatus(localVersion: String, remote: RemoteVersionInfo?): VersionUpdateStatus {
    if (remote == null) return VersionUpdateStatus.Unknown
    // Non-numeric parts count as 0, so "2.1-beta" compares as 2.0.
    val local = localVersion.split('.').map { it.toIntOrNull() ?: 0 }
    val other = remote.version.split('.').map { it.toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros, so "1.2" equals "1.2.0". The first differing part
    // decides: local "1.2" against remote "1.10" compares 2 with 10 and reports an update, while a
    // lower remote version reports UpToDate.
    for (i in 0 until maxOf(local.size, other.size)) {
        val a = local.getOrElse(i) { 0 }
        val b = other.getOrElse(i) { 0 }
        if (b != a) {
            return if (b > a) VersionUpdateStatus.UpdateAvailable(remote.version, remote.downloadUrl) else VersionUpdateStatus.UpToDate
        }
    }
    // Equal versions count as up to date.
    return VersionUpdateStatus.UpToDate
}
