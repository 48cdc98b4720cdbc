/*
 * Four fixed categories for a result's status, with no logic.
 */
package com.daltavan.f1.data.repository

enum class ResultStatusCategory {
    Classified,
    Dnf,
    Dns,
    Dsq,
}
