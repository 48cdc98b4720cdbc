/*
 * Holds one store product's details for billing; displayName and displayPrice simply return title
 * and price unchanged.
 */
package com.daltavan.f1.billing

data class ProductInfo(
    val productId: String,
    val basePlanId: String?,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val currencyCode: String,
    val type: ProductType,
    val offerToken: String?,
    val billingPeriod: String? = null,
) {
    val displayName: String
        get() = title

    val displayPrice: String
        get() = price
}
