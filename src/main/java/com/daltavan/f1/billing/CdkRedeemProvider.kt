/*
 * Factory returning the ChinaCdkRedeemService implementation for a given Context.
 */
package com.daltavan.f1.billing

import android.content.Context

fun createCdkRedeemService(context: Context): CdkRedeemService = ChinaCdkRedeemService(context)
