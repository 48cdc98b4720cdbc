/*
 * Defines the billing contract that the UI observes through StateFlows for plans, plan-load
 * errors, subscription status and member access, alongside lifecycle and purchase actions.
 * Purchases go through launchPurchase, which uses WeChat pay unless another PayMethod is given.
 * planLoadError and refreshPlans have default bodies: a flow holding null and a no-op. An
 * implementation that does not override them therefore never reports a load error and never
 * reloads plans.
 */
package com.daltavan.f1.billing

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over the app's payment flow.
 */
interface BillingService {

    // ── Observable state ──────────────────────────────────────────────────────

    /** All available plans. */
    val products: StateFlow<List<ProductInfo>>

    /** Last plan-load error; null if there is none. */
    val planLoadError: StateFlow<String?>
        get() = MutableStateFlow<String?>(null)

    /** Computed subscription status (see [SubscriptionState]). */
    val subscriptionState: StateFlow<SubscriptionState>

    /** Member access state (see [MemberState]). */
    val memberState: StateFlow<MemberState>

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Start the billing connection. */
    fun startConnection()

    /** Clean up. */
    fun endConnection()

    // ── Actions ───────────────────────────────────────────────────────────────

    /**
     * Launch the purchase flow for [product] in [activity].
     * Defaults to WeChat as the payment method.
     */
    fun launchPurchase(activity: Activity, product: ProductInfo, payMethod: PayMethod = PayMethod.WECHAT)

    /** Re-query active purchases. */
    fun queryActivePurchases()

    /** Re-fetch the member state. */
    fun refreshMemberState()

    /** Re-fetch the plan list; does nothing by default. */
    fun refreshPlans() = Unit

    /** Restore previous purchases. */
    fun restorePurchases()

    /**
     * Fixed product IDs and base-plan IDs. They are compile-time constants, so callers can compare
     * them directly in when branches and equality checks.
     */
    companion object {
        const val PRODUCT_ID_MEMBER   = "go_member"
        const val PRODUCT_ID_LIFETIME = "lifetime"

        // Base plan IDs
        const val BASE_PLAN_MONTHLY = "monthly"
        const val BASE_PLAN_YEARLY  = "yearly"
    }
}
