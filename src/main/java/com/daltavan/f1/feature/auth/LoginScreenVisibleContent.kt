/*
 * Renders a login consent card inside an animated-visibility scope. It shows a title, two
 * underlined links for the terms and privacy pages, an agree-and-continue button and a close icon.
 * The card opens nothing itself: it writes into MutableState holders the caller owns. Tapping a
 * link puts that URL into webUrlState. Agreeing sets agreedState to true and showTermsSheetState
 * to false, then calls onLoginAction. LoginScreenSheetContent is the entry point: it wraps its
 * arguments in a LoginScreenVisibleContent and runs that object's invoke extension in the caller's
 * scope.
 */
package com.daltavan.f1.feature.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneFonts

/**
 * Holds the composable's inputs as fields so the body can read them directly. The three
 * MutableState fields are shared with the caller, so every write here is seen by whoever created
 * them.
 */
private class LoginScreenVisibleContent(
    private val isLoading: Boolean,
    private val onLoginAction: () -> Unit,
    private val termsUrl: String,
    private val privacyUrl: String,
    private val webUrlState: MutableState<String?>,
    private val agreedState: MutableState<Boolean>,
    private val showTermsSheetState: MutableState<Boolean>,
) {

    /**
     * An operator extension on AnimatedVisibilityScope, so it can only be invoked with such a
     * scope as receiver, as done through with in LoginScreenSheetContent.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Width is 95% of the parent but capped at 370dp: a 400dp parent gives 380dp, which is
        // capped to 370dp. The first padding sits outside the clip and leaves 40dp below the card,
        // while the last padding insets the content inside the clickable area.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .widthIn(max = 370.dp)
                .padding(bottom = 40.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(Color(0xFF111111))
                // Absorbs taps on the card
                .clickable(onClick = {})
                .padding(start = 23.dp, top = 19.dp, end = 23.dp, bottom = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.login_terms_title),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.miSans,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only stores termsUrl in webUrlState; observers of that state decide what a
                    // non-null URL leads to.
                    Text(
                        text = stringResource(R.string.login_user_agreement),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = GridOneFonts.miSans,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { webUrlState.value = termsUrl }
                    )
                    // A normal-weight separator between the two bold, underlined link texts.
                    Text(
                        text = " 和 ",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.miSans
                    )
                    // Mirrors the terms link but writes privacyUrl into the same shared state, so
                    // the later tap replaces the earlier URL.
                    Text(
                        text = stringResource(R.string.login_privacy_policy),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = GridOneFonts.miSans,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { webUrlState.value = privacyUrl }
                    )
                }

                Spacer(modifier = Modifier.height(32.dp))

                // Disabled while isLoading, so repeated taps cannot call onLoginAction again
                // during a login in progress.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(32.dp))
                        .background(Color(0xFFFDD619))
                        .clickable(enabled = !isLoading) {
                            // Consent is recorded and the sheet is hidden before onLoginAction
                            // runs, so both states already hold their new values when the callback
                            // executes.
                            agreedState.value = true
                            showTermsSheetState.value = false
                            onLoginAction()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The box keeps its fixed 56dp height, so swapping the label for the 24dp
                    // spinner does not resize the button.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF020003),
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.login_agree_continue),
                            color = Color(0xFF020003),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = GridOneFonts.miSans
                        )
                    }
                }
            }

            // Aligned to the outer Box's top-end and shifted 7dp right and 3dp up into its 23dp
            // end and 19dp top padding. It only hides the sheet and leaves agreedState unchanged.
            // RoundedCornerShape(50) is a 50-percent corner radius, which clips the 24dp box to a
            // circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 7.dp, y = (-3).dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable { showTermsSheetState.value = false },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = "close",
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}

/**
 * The public entry point. Each call builds a new LoginScreenVisibleContent from the current
 * arguments, so changed values take effect on recomposition.
 */
@Composable
internal fun AnimatedVisibilityScope.LoginScreenSheetContent(
    isLoading: Boolean,
    onLoginAction: () -> Unit,
    termsUrl: String,
    privacyUrl: String,
    webUrlState: MutableState<String?>,
    agreedState: MutableState<Boolean>,
    showTermsSheetState: MutableState<Boolean>,
) {
    // with makes the new object the dispatch receiver while the caller's AnimatedVisibilityScope
    // stays the extension receiver that invoke requires.
    with(
        LoginScreenVisibleContent(
            isLoading, onLoginAction, termsUrl, privacyUrl, webUrlState, agreedState, showTermsSheetState,
        ),
    ) { invoke() }
}
