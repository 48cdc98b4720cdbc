/*
 * Decides whether to offer the Go+ subscription and draws its badge: shouldShowGoPlusTipBadge
 * turns member and subscription state into a show flag, and GoPlusTipBadge, which holds no state,
 * layers a locale-picked one-line label over a fixed drawable and sends taps to onClick.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.billing.SubscriptionState
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale

/**
 * Go+ 订阅入口 badge。
 *
 * 资产：drawable/ad_tip_go_plus。
 *
 * 行为：
 *   - 整张 badge = 1 个点击目标（onClick）
 *   - 文案按后端 locale 切换：zh / ja / 其它
 *
 * 本组件只做 render，是否显示由 caller 通过 [shouldShowGoPlusTipBadge] 决定。
 */

/**
 * 决策 helper。
 *
 *   member OR ACTIVE 订阅 → false
 *   LOADING → false
 *   其它一律 true（含 null）
 */
fun shouldShowGoPlusTipBadge(
    memberState: com.daltavan.f1.billing.MemberState?,
    subscriptionState: com.daltavan.f1.billing.SubscriptionState?,
): Boolean {
    // A null memberState counts as not a member, so the subscription state alone decides.
    if (memberState?.isMember == true) return false
    if (subscriptionState == SubscriptionState.ACTIVE) return false
    // Once ACTIVE is excluded, this is true for null and for any state other than LOADING.
    return subscriptionState == null || subscriptionState != SubscriptionState.LOADING
}

@Composable
fun GoPlusTipBadge(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The backend locale key is read on each composition, and any key other than zh or ja falls
    // back to the English label.
    val label = when (GridOneLocale.currentBackendLocaleKey()) {
        "zh" -> "订阅Go+"
        "ja" -> "Go+に登録"
        else -> "Join Go+"
    }
    // The caller's modifier comes first, so outer padding or placement wraps the fixed 84×26 dp
    // box, and the whole box is the tap target.
    Box(
        modifier = modifier
            .width(84.dp)
            .height(26.dp)
            .clickable(onClick = onClick),
    ) {
        // contentDescription is null, so only the Text below carries the badge's meaning for
        // accessibility.
        Image(
            painter = painterResource(id = R.drawable.ad_tip_go_plus),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // The label runs from 29 dp to 79 dp inside the 84 dp box; anything longer than 50 dp ends
        // in an ellipsis on one line.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.CenterStart)
                // label 推到 PNG 内的文案区
                .offset(x = 29.dp)
                .width(50.dp),
            color = Color(0xFF783806),
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            fontFamily = GridOneTypography.familyFor(label),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
