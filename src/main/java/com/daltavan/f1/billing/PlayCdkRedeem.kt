/*
 * Opens the Google Play code redemption page for a code, preferring the Play Store app and falling
 * back to any handler of the same web URL.
 */
package com.daltavan.f1.billing

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun openPlayCdkRedeemPage(context: Context, code: String) {
    val redeemUri = playCdkRedeemUri(code)
    val appIntent =
        Intent(Intent.ACTION_VIEW, redeemUri).apply {
            setPackage("com.android.vending")
            // NEW_TASK allows starting from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    try {
        context.startActivity(appIntent)
    } catch (_: ActivityNotFoundException) {
        try {
            val webIntent = Intent(Intent.ACTION_VIEW, redeemUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If nothing handles the URL either, the error is swallowed and nothing opens.
            context.startActivity(webIntent)
        } catch (_: ActivityNotFoundException) {
        }
    }
}

/**
 * URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace only rewrites
 * spaces: "AB C+1" becomes "AB%20C%2B1".
 */
fun playCdkRedeemUrl(code: String): String =
    "https://play.google.com/redeem?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8.name())
        .replace("+", "%20")

fun playCdkRedeemUri(code: String): Uri = Uri.parse(playCdkRedeemUrl(code))
