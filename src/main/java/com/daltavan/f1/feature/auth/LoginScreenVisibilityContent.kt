/*
 * Draws a dimmed full-screen overlay that hosts the login terms sheet, which slides in from and
 * out to the bottom edge. LoginScreenPrompt packs its arguments into LoginScreenVisibilityContent
 * and calls Content inside the caller's AnimatedVisibilityScope. Sheet visibility, the agreement
 * flag and the web URL are caller-owned MutableState objects passed through unchanged, so the
 * caller and the sheet share them.
 */
package com.daltavan.f1.feature.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** 表示制御付きログイン画面コンテンツ */
internal class LoginScreenVisibilityContent(
    private val showTermsSheetState: MutableState<Boolean>,
    private val isLoading: Boolean,
    private val onLoginAction: () -> Unit,
    private val termsUrl: String,
    private val privacyUrl: String,
    private val webUrlState: MutableState<String?>,
    private val agreedState: MutableState<Boolean>,
) {
    /**
     * Declared as an AnimatedVisibilityScope extension; the body never uses that receiver, but
     * callers must be inside an AnimatedVisibility block to reach it.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A tap on the 70%-opaque black backdrop sets showTermsSheetState to false and hides the
        // sheet; BottomCenter pins the sheet to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .clickable { showTermsSheetState.value = false },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The slide lambdas return the sheet's full height, so a 600px-tall sheet starts 600px
            // down, slides to 0, and leaves the same way.
            AnimatedVisibility(
                visible = showTermsSheetState.value,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                // Gets the state objects themselves rather than their values, so the sheet can
                // read and change visibility, agreement and web URL directly.
                LoginScreenSheetContent(
                    isLoading = isLoading,
                    onLoginAction = onLoginAction,
                    termsUrl = termsUrl,
                    privacyUrl = privacyUrl,
                    webUrlState = webUrlState,
                    agreedState = agreedState,
                    showTermsSheetState = showTermsSheetState,
                )
            }
        }
    }
}

/**
 * Builds a new LoginScreenVisibilityContent on each recomposition; it holds only the passed
 * references.
 */
@Composable
internal fun AnimatedVisibilityScope.LoginScreenPrompt(
    showTermsSheetState: MutableState<Boolean>,
    isLoading: Boolean,
    onLoginAction: () -> Unit,
    termsUrl: String,
    privacyUrl: String,
    webUrlState: MutableState<String?>,
    agreedState: MutableState<Boolean>,
) {
    // with makes the instance the dispatch receiver, so the member extension Content can run on
    // the implicit AnimatedVisibilityScope.
    with(
        LoginScreenVisibilityContent(
            showTermsSheetState, isLoading, onLoginAction, termsUrl, privacyUrl, webUrlState, agreedState,
        ),
    ) { Content() }
}
