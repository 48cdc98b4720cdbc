/*
 * Two product kinds, SUBS and INAPP, stored in ProductInfo.type.
 */
package com.daltavan.f1.billing

enum class ProductType {
    SUBS,
    INAPP,
}
