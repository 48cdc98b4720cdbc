/*
 * Compose building blocks for the code-redeem panel. There is a header row and a body for the
 * success state and for the signed-out state, plus the code input, the action button and a help
 * note. The header pieces extend RowScope, so they only compile inside a Row; in each, the title
 * takes the weighted slot and the action sits at the trailing edge. None of these pieces holds
 * state. The caller owns the typed code, the enabled and loading flags and every callback; the
 * pieces only read those values and report taps or edits back.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.CdkRedeemResult

/** Gold used for redeem errors and member accents. */
internal val MemberBadgeGold = Color(0xFFE7C27D)

/** True while the login service holds a signed-in user. */
internal val LoginService.isAuthenticated: Boolean
    get() = loginState.value.isLoggedIn

@Composable
internal fun RowScope.CdkSuccessSection(result: CdkRedeemResult, context: Context, onDone: () -> Unit) {
    // Weight 1f makes the title fill the row's free width, so the done action stays at the row's
    // end whatever the title's length.
    Text(
        stringResource(R.string.cdk_redeem_success),
        modifier = Modifier.weight(1f),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
    // A tap only calls onDone; what happens to the panel afterwards is up to the caller.
    Text(
        context.getString(R.string.cdk_redeem_done),
        modifier = Modifier.clickable(onClick = onDone),
        color = MemberBadgeGold,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun RowScope.CdkLoginRequiredSection(onLoginClick: () -> Unit) {
    // Weighted like the success title, so the login pill is pushed to the trailing edge.
    Text(
        stringResource(R.string.cdk_redeem_title),
        modifier = Modifier.weight(1f),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
    // Modifier order matters here. Clip comes before background, so the fill takes the circle
    // shape. Padding comes after clickable, so the whole padded pill is the touch target, not just
    // the text.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White)
            .clickable(onClick = onLoginClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
    ) {
        Text(stringResource(R.string.cdk_redeem_login), color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CdkSuccessBody(result: CdkRedeemResult) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The reward string takes two format arguments in this order: the reward label, then the
        // day count. For example, a result with durationDays = 30 fills the second placeholder
        // with 30.
        Text(
            stringResource(R.string.cdk_redeem_success_reward, result.rewardLabel, result.durationDays),
            color = Color.White,
            fontSize = 14.sp,
        )
        // The expiry line appears only when the result carries an expiry; a null value leaves the
        // reward line alone.
        result.premiumExpiresAt?.let {
            Text(
                stringResource(R.string.cdk_redeem_success_expiry, formatMembershipInfoExpiryDate(it)),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun CdkLoginRequiredBody() {
    Text(
        stringResource(R.string.cdk_redeem_not_logged_in),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

/**
 * A single-line code entry with a hand-drawn hint. The field is fully controlled: onValueChange
 * receives each edit, and the caller must pass the new text back as value, or typing shows
 * nothing. The hint is drawn only while value is empty, so it vanishes on the first character and
 * returns when the field is cleared.
 */
@Composable
internal fun CdkCodeInputField(value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    val hint = stringResource(R.string.cdk_redeem_hint)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) {
            Text(hint, color = Color.White.copy(alpha = 0.35f), fontSize = 15.sp)
        }
        // Drawn after the hint, so the text field lies on top in the Box and gets the taps. Both
        // are aligned CenterStart, so the cursor begins where the hint text does.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A full-width pill button. Clicks follow enabled only; isLoading changes the look but not whether
 * a tap goes through. The background stays solid white when either flag is true, so enabled =
 * false with isLoading = true gives a white, unclickable button with a spinner. Only enabled =
 * false with isLoading = false dims it to 30% alpha.
 */
@Composable
internal fun CdkCsButton(text: String, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(CircleShape)
            .background(if (enabled || isLoading) Color.White else Color.White.copy(alpha = 0.3f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label entirely rather than sitting beside it.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun CdkHelpSection() {
    Row(verticalAlignment = Alignment.Top) {
        // A 4 dp gold dot pushed down 6 dp, so its centre (6 + 2 = 8 dp) lines up with about the
        // middle of the first 17 sp text line rather than the top of the block.
        Box(Modifier.padding(top = 6.dp).size(4.dp).clip(CircleShape).background(MemberBadgeGold))
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.cdk_redeem_help),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
