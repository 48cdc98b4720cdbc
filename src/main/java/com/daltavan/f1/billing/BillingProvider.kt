/*
 * Factory that always returns ChinaBillingService as the app's BillingService.
 */
package com.daltavan.f1.billing

import android.content.Context

fun createBillingService(context: Context): BillingService = ChinaBillingService(context)
