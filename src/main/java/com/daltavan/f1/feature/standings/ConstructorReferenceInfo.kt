/*
 * Reference facts for a constructor: two championship counts as integers, five fields as text.
 */
package com.daltavan.f1.feature.standings

internal data class ConstructorReferenceInfo(
    val chassis: String,
    val powerUnit: String,
    val principal: String,
    val debut: String,
    val constructorChampionships: Int,
    val driverChampionships: Int,
    val headquarters: String,
)
