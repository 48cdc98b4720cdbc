/*
 * Draws the login page: a cropped background image with a gradient over it, a close button, a logo
 * block, one login button and a consent checkbox with two tappable policy links. Three remembered
 * states connect the parts. agreed gates the login button. showUnchecked shows the consent prompt
 * when the button is tapped before agreeing. webViewUrl, when non-null, opens a full-screen
 * WebView dialog on that page. The button calls one of the two login callbacks, chosen by
 * DistributionFeatures.isGoogleLogin. It is disabled while isLoading is true.
 */
package com.daltavan.f1.feature.auth

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.daltavan.f1.R
import com.daltavan.f1.config.DistributionFeatures
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOnePreferences
import kotlin.math.roundToInt

// 模块：auth
// 职责：LoginScreen Compose 页面。

// 横向居中；若原图中艺术图底边（artworkBottomPx / totalHeightPx 处）超出可用高度，
// 则整体上移使其贴齐底部，否则贴顶
fun calculateLoginBgOffset(
    size: IntSize,
    space: IntSize,
    artworkBottomPx: Float = 1171f,
    totalHeightPx: Float = 1674f,
): IntOffset {
    // Integer division centres the image horizontally and truncates toward zero, e.g. space 1080
    // and size 1201 give -121 / 2 = -60.
    val x = (space.width - size.width) / 2
    // Scales the artwork's bottom edge, as a fraction of the source height, to the drawn height:
    // with size.height 1674 and the default ratio, the artwork bottom is at 1171.
    val artworkBottom = size.height * (artworkBottomPx / totalHeightPx)
    // Vertical offset: with space.height 1000, 1171 > 1000 gives y = 1000 - 1171 = -171, so the
    // image moves up until the artwork's bottom meets the box bottom. With space.height 1500 it
    // gives y = 0, so the image stays pinned to the top.
    return IntOffset(
        x,
        if (artworkBottom > space.height) (space.height - artworkBottom).roundToInt() else 0,
    )
}

/**
 * Custom Alignment that ignores the layout direction and always uses the default ratio arguments,
 * so the horizontal centring is the same in right-to-left layouts.
 */
val LoginBgArtworkBottomAlignment: Alignment = Alignment { size, space, _ ->
    calculateLoginBgOffset(size, space)
}

/**
 * Hosts the page and keeps all of its interaction state locally. The caller supplies only the
 * loading flag and the callbacks, and onBack is the only one without a default.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean = false,
    onWeChatLogin: () -> Unit = {},
    onGoogleLogin: () -> Unit = {},
    onBack: () -> Unit,
) {
    val loading = isLoading
    // The single login button signs in with the channel's provider.
    val onLoginClick = if (DistributionFeatures.isGoogleLogin) onGoogleLogin else onWeChatLogin
    // Starts unchecked, so the first button tap always opens the prompt instead of logging in.
    // Plain remember keeps these values across recompositions but not across activity recreation.
    val agreed = remember { mutableStateOf(false) }
    // Null means no policy page is open; any non-null value is the page the dialog loads.
    val webViewUrl = remember { mutableStateOf<String?>(null) }
    val showUnchecked = remember { mutableStateOf(false) } // 未勾选协议提示弹窗
    val context = LocalContext.current
    // Only the exact value "zh" selects the first pair of policy pages; every other value,
    // including null, selects the second pair.
    val language = GridOnePreferences.appLanguage(context)
    val termsUrl = if (language == "zh") "https://legal.example/terms.html" else "https://legal.example/terms-en.html"
    val privacyUrl = if (language == "zh") "https://legal.example/privacy.html" else "https://legal.example/privacy-en.html"

    // Children of this Box draw in order, so the background comes first and the close button and
    // main column are painted over it.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {

        // 整页背景：login_bg 顶部 558dp，其余黑色
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // ContentScale.Crop scales the image to cover the 558dp strip in both directions.
            // Because of that, the custom alignment can only produce offsets of zero or less,
            // cropping the sides and, when needed, the bottom.
            Image(
                painter = painterResource(R.drawable.login_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(558.dp),
                alignment = LoginBgArtworkBottomAlignment,
                contentScale = ContentScale.Crop,
            )
            // Overlay of the same height as the image, drawn over it, that adds a light highlight
            // from the top centre.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(558.dp)
                    .background(
                        object : ShaderBrush() {
                            // The shader is rebuilt from the actual box size. Its centre sits at
                            // the top edge and its radius is half the smaller side, e.g. a 400×558
                            // box gives radius 200, fading from opaque grey to fully transparent.
                            override fun createShader(size: Size): Shader = RadialGradientShader(
                                colors = listOf(
                                    Color(0xFFD9D9D9).copy(alpha = 1f),
                                    Color(0xFF737373).copy(alpha = 0f),
                                ),
                                center = Offset(size.width / 2f, 0f),
                                radius = size.minDimension / 2f,
                            )
                        }
                    )
            )
        }

        // Darkens the top 80dp, from 55% black to transparent, so the status bar and close button
        // stay readable over the artwork.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0f))
                    )
                )
        )

        // 右上角关闭按钮
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 8.dp, end = 16.dp)
                .size(36.dp)
                .border(0.5.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) {
            // No contentDescription is given, so accessibility services get no label for the close
            // action.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }

        // 主体内容
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 顶部留白，按权重把 logo 区放在偏下位置
            Spacer(Modifier.fillMaxWidth().weight(0.58f))

            // === Logo 区 ===
            // 1) Logo（90×90）
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "logo",
                modifier = Modifier.size(90.dp),
            )
            Spacer(Modifier.height(16.dp))

            // 2) GridOne：48sp 斜体加粗 Celebes
            Text(
                text = "GridOne",
                modifier = Modifier.widthIn(max = 210.dp),
                color = Color.White,
                fontSize = 48.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black,
                fontFamily = GridOneFonts.celebes,
                textAlign = TextAlign.Center,
            )
            // The two weighted spacers split the leftover column height 58:38. For example, 192dp
            // spare gives 116dp above the logo and 76dp between the tagline and the button.
            Spacer(Modifier.height(4.dp))

            // 3) 标语：13sp 白色 MiSans
            Text(
                text = stringResource(R.string.login_tagline),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = GridOneFonts.miSans,
                textAlign = TextAlign.Center,
            )
            // Logo 到按钮的空白
            Spacer(Modifier.weight(0.38f))

            // === 微信登录按钮（56dp 圆角胶囊：白底 + 微信图标 + 深色文字）===
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 380.dp)
                    .height(56.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .clickable(enabled = !loading) { if (agreed.value) onLoginClick() else showUnchecked.value = true },
            ) {
                // The clickable above is disabled while loading, and the spinner replaces the icon
                // and label. When enabled, a tap calls onLoginClick only if agreed is true;
                // otherwise it sets showUnchecked.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp).align(Alignment.Center),
                        strokeWidth = 2.5.dp,
                        color = Color(0xFF020003),
                    )
                } else {
                    // The icon is aligned to the start edge and then shifted 20dp inward, while
                    // the label stays centred on the whole button independent of the icon.
                    Image(
                        painter = painterResource(R.drawable.ic_wechat),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                            .align(Alignment.CenterStart)
                            .offset(x = 20.dp),
                    )
                    Text(
                        text = stringResource(R.string.login_wechat),
                        color = Color(0xFF020003),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }

            Spacer(Modifier.height(32.dp)) // 按钮→复选框

            // === 协议复选框 ===
            Row(
                modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Only the 16dp checkbox image toggles agreed; taps on the text beside it are
                // handled separately as link taps.
                Image(
                    painter = painterResource(
                        if (agreed.value) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { agreed.value = !agreed.value },
                )
                Spacer(Modifier.width(8.dp))
                // 协议文案 11sp，可点击的用户协议和隐私协议
                val annotated = buildAnnotatedString {
                    // stringResource can be called here because buildAnnotatedString is inline and
                    // runs inside this composable.
                    withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(stringResource(R.string.login_agree_prefix)) }
                    // The "url" annotation covers everything appended until the matching pop, so
                    // only the bold, underlined agreement title maps to termsUrl.
                    pushStringAnnotation(tag = "url", annotation = termsUrl)
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Black,
                            textDecoration = TextDecoration.Underline,
                        )
                    ) {
                        append(stringResource(R.string.login_user_agreement))
                    }
                    // Without this pop, the separator and the next title would still be covered by
                    // the terms annotation.
                    pop()
                    // The separator is appended outside any annotation, so tapping it opens
                    // nothing.
                    withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(" 和 ") }
                    // Second annotated range, mapping the privacy title to privacyUrl in the same
                    // way.
                    pushStringAnnotation(tag = "url", annotation = privacyUrl)
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Black,
                            textDecoration = TextDecoration.Underline,
                        )
                    ) {
                        append(stringResource(R.string.login_privacy_policy))
                    }
                    pop()
                }
                // onClick receives the character offset of the tap, and the zero-width query
                // returns annotations covering that character. A tap on the prefix or the
                // separator finds none, so firstOrNull leaves webViewUrl unchanged. A tap on a
                // title sets it and triggers the dialog below.
                ClickableText(
                    text = annotated,
                    style = androidx.compose.ui.text.TextStyle(
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.miSans,
                        textAlign = TextAlign.Center,
                    ),
                    onClick = { offset ->
                        annotated.getStringAnnotations(tag = "url", start = offset, end = offset)
                            .firstOrNull()
                            ?.let { webViewUrl.value = it.item }
                    },
                )
            }

            // The prompt below fades in and out with showUnchecked. It receives the same state
            // holders, callback and page addresses the page uses, and it is composed after the
            // Box, so it draws on top.
            Spacer(Modifier.height(56.dp))
        }
    }
    // 未勾选协议时的提示弹窗
    androidx.compose.animation.AnimatedVisibility(
        visible = showUnchecked.value,
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut(),
    ) { LoginScreenPrompt(showUnchecked, loading, onLoginClick, termsUrl, privacyUrl, webViewUrl, agreed) }

    // 用 WebView 弹窗展示用户协议/隐私协议（带关闭按钮）
    val url = webViewUrl.value
    // The dialog exists in composition only while a URL is set. Setting webViewUrl back to null
    // removes it, and the next link tap builds a fresh dialog and WebView.
    if (url != null) {
        WebViewDialog(url, onClose = { webViewUrl.value = null })
    }
}

/**
 * Shows one web page in a full-screen dialog. Both the system dismiss request and the close button
 * report through onClose, which leaves clearing the URL to the caller.
 */
@Composable
private fun WebViewDialog(url: String, onClose: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog content span the full screen width instead
    // of the platform's narrower default.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
        ) {
            // The factory runs once when this view enters composition. The URL is therefore loaded
            // once, and a later change to url while the dialog is showing would not reload it.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Setting a WebViewClient keeps navigation from the loaded page inside
                        // this WebView instead of handing links to another app.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Composed after the WebView, so the button is drawn on top of the page, 48dp down
            // from the top edge.
            TextButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 16.dp),
            ) {
                WebViewCloseLabel()
            }
        }
    }
}
