/*
 * Five subscription states, covering loading, purchasing, active, inactive and unsupported.
 */
package com.daltavan.f1.billing

enum class SubscriptionState {
    LOADING,
    PURCHASING,
    ACTIVE,
    INACTIVE,
    NOT_SUPPORTED,
}
