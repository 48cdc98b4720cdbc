/*
 * Connects the app's billing screens to WeChat Pay and Alipay through the app's own backend. Plans
 * are loaded from the server into `products`. A purchase creates a server order, then passes the
 * returned prepay data to the WeChat SDK or an order string to Alipay's `PayTask`. `memberState`
 * starts from `GridOnePreferences`, is rebuilt from `/auth/me` and written back there. While
 * `subscriptionState` is PURCHASING, plan refreshes and new purchases are refused; failure paths
 * and the `onPayment*` methods are the only places that move it off PURCHASING.
 */
package com.daltavan.f1.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.daltavan.f1.data.auth.AuthedApiClient
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.data.remote.HttpClientProvider
import com.daltavan.f1.feature.widgets.refreshMembershipGatedWidgets
import com.daltavan.f1.util.GridOnePreferences
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import org.json.JSONObject

class ChinaBillingService(context: Context) : BillingService {

    companion object {
        private const val TAG = "GridOneChinaBilling"
    }

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest, and IO suits the blocking
     * `execute()` in fetchPlans. endConnection never cancels this scope, so it lives as long as
     * the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stays LOADING until the first fetchPlans finishes; afterwards it moves between INACTIVE,
     * ACTIVE and PURCHASING.
     */
    private val _subscriptionState = MutableStateFlow(SubscriptionState.LOADING)
    override val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    private val _products = MutableStateFlow<List<ProductInfo>>(emptyList())
    override val products: StateFlow<List<ProductInfo>> = _products.asStateFlow()

    // Network/load error for plans (null = no error).
    private val _planLoadError = MutableStateFlow<String?>(null)
    override val planLoadError: StateFlow<String?> = _planLoadError.asStateFlow()

    /**
     * Seeded synchronously from preferences, so the last saved membership is visible before any
     * network call completes.
     */
    private val _memberState = MutableStateFlow(
        MemberState(
            isMember = GridOnePreferences.isMember(appContext),
            productId = GridOnePreferences.memberProductId(appContext),
            isLifetime = GridOnePreferences.isLifetimeMember(appContext),
            expiryDateText = GridOnePreferences.memberExpiryText(appContext),
        )
    )
    override val memberState: StateFlow<MemberState> = _memberState.asStateFlow()

    /**
     * Kept so refreshPlans can tell whether a fetch is still running and skip starting a second
     * one.
     */
    private var plansJob: Job? = null

    override fun startConnection() {
        Log.d(TAG, "startConnection: fetching subscription plans")
        refreshPlans()
    }

    override fun endConnection() {
        // no-op
    }

    /**
     * Both guards matter because fetchPlans rewrites subscriptionState; running it mid-purchase
     * would drop the PURCHASING lock, and a parallel fetch would race on products.
     */
    override fun refreshPlans() {
        if (_subscriptionState.value == SubscriptionState.PURCHASING) return
        val job = plansJob
        if (job != null && job.isActive) return
        plansJob = scope.launch {
            fetchPlans()
        }
    }

    override fun launchPurchase(activity: Activity, product: ProductInfo, payMethod: PayMethod) {
        // Check-then-set makes a second tap return at once while an order is in progress.
        if (_subscriptionState.value == SubscriptionState.PURCHASING) return
        _subscriptionState.value = SubscriptionState.PURCHASING

        scope.launch {
            try {
                when (payMethod) {
                    PayMethod.WECHAT -> createWechatOrder(activity, product)
                    PayMethod.ALIPAY -> createAlipayOrder(activity, product)
                }
            } catch (e: Exception) {
                Log.e(TAG, "launchPurchase failed", e)
                // Falls back on cached membership, so an existing member still sees ACTIVE after a
                // failed attempt.
                _subscriptionState.value = if (_memberState.value.isMember) SubscriptionState.ACTIVE else SubscriptionState.INACTIVE
            }
        }
    }

    override fun queryActivePurchases() {
        // no-op for China
    }

    /**
     * Restoring means re-reading membership from the server; any error is only logged and
     * memberState is left as it was.
     */
    override fun restorePurchases() {
        Log.d(TAG, "restorePurchases: refreshing member state from server")
        scope.launch {
            try {
                refreshMemberFromServer()
            } catch (e: Exception) {
                Log.e(TAG, "restorePurchases failed", e)
            }
        }
    }

    /**
     * Re-reads only local preferences, so it reflects whatever refreshMemberFromServer last saved,
     * with no network call.
     */
    override fun refreshMemberState() {
        _memberState.value = MemberState(
            isMember = GridOnePreferences.isMember(appContext),
            productId = GridOnePreferences.memberProductId(appContext),
            isLifetime = GridOnePreferences.isLifetimeMember(appContext),
            expiryDateText = GridOnePreferences.memberExpiryText(appContext),
        )
    }

    /**
     * Marks ACTIVE at once, before the server has confirmed; the membership refresh then runs in
     * the background and can correct memberState.
     */
    fun onPaymentSuccess() {
        Log.d(TAG, "onPaymentSuccess: refreshing member state")
        _subscriptionState.value = SubscriptionState.ACTIVE
        scope.launch {
            try {
                refreshMemberFromServer()
            } catch (e: Exception) {
                Log.e(TAG, "onPaymentSuccess refresh failed", e)
            }
        }
    }

    fun onPaymentFailed() {
        Log.w(TAG, "onPaymentFailed")
        _subscriptionState.value = SubscriptionState.INACTIVE
    }

    fun onPaymentCancelled() {
        Log.d(TAG, "onPaymentCancelled")
        _subscriptionState.value = SubscriptionState.INACTIVE
    }

    /**
     * A non-success response or a missing data object returns early, leaving both memberState and
     * preferences untouched. productId is always null here because the server reply carries no
     * product id.
     */
    private suspend fun refreshMemberFromServer() {
        val resp = AuthedApiClient.getAuthed("/auth/me")
        if (!resp.isSuccess) {
            Log.w(TAG, "refresh member state failed code=${resp.httpCode}")
            return
        }
        val data = resp.dataObject() ?: return
        val isPremium = data.optBoolean("is_premium", false)
        // Lifetime membership is recognized by plan_name containing "终身".
        val rawPlanName = data.optString("plan_name")
        // The takeIf rejects both an empty value and the literal text "null" that optString gives
        // for a JSON null.
        val planName = rawPlanName.takeIf { it.isNotEmpty() && it != "null" }
        // A missing plan name counts as not lifetime.
        val isLifetime = planName?.contains("终身") == true
        val rawExpiresAt = data.optString("premium_expires_at")
        val expiresAtText = rawExpiresAt.takeIf { it.isNotEmpty() && it != "null" }

        _memberState.value = MemberState(
            isMember = isPremium,
            productId = null,
            isLifetime = isLifetime,
            expiryDateText = expiresAtText,
        )
        // Saving here is what lets a later instance's initial memberState and refreshMemberState
        // see this result.
        GridOnePreferences.saveMemberState(
            context = appContext,
            isMember = isPremium,
            productId = null,
            isLifetime = isLifetime,
            expiryText = expiresAtText,
        )
        refreshMembershipGatedWidgets(appContext)
    }

    /**
     * Blocking; it runs only inside the coroutine launched by refreshPlans.
     */
    private fun fetchPlans() {
        try {
            // Clears any previous error before the request, so a successful retry removes the old
            // message.
            _subscriptionState.value = SubscriptionState.LOADING
            _planLoadError.value = null
            val request = Request.Builder()
                .url("https://api.app.example/api/v1/auth/subscription/plans")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            HttpClientProvider.client.newCall(request).execute().use { response ->
                TokenCoordinators.default.updateServerTime(response.header("Date"))
                val bodyString = response.body?.string().orEmpty()
                Log.d(TAG, "/auth/subscription/plans response code=${response.code} body=$bodyString")

                if (!response.isSuccessful) {
                    val msg = "套餐网络请求失败: HTTP ${response.code}"
                    Log.e(TAG, msg)
                    _planLoadError.value = msg
                    // Keep existing products; don't overwrite with empty. UI should show error for the tab.
                    _subscriptionState.value = SubscriptionState.INACTIVE
                    return
                }

                // Any missing or mistyped field (data, id, name, price, duration_days) throws into
                // the catch below. One bad item therefore discards the whole new list and keeps
                // the old products.
                val json = JSONObject(bodyString)
                val dataArray = json.getJSONArray("data")

                val plans = mutableListOf<ProductInfo>()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // The integer id becomes the string productId; the purchase methods convert it
                    // back with toIntOrNull.
                    val id = item.getInt("id").toString()
                    val name = item.getString("name")
                    val price = item.getDouble("price")
                    val durationDays = item.getInt("duration_days")
                    val rawDesc = item.optString("description").takeIf { it.isNotEmpty() && it != "null" }

                    // Price is stored in micros by truncation: 12.5 becomes 12_500_000.
                    plans.add(
                        ProductInfo(
                            id,
                            when {
                                // The monthly test runs first. A 30-day plan is "monthly" even if
                                // its name matches a yearly marker, a 365-day plan is "yearly",
                                // and a 90-day plan with no marker in its name gets null.
                                durationDays == 30 || name.contains("月") || name.lowercase().contains("month") -> "monthly"
                                durationDays == 365 || name.contains("年") || name.lowercase().contains("year") -> "yearly"
                                else -> null
                            },
                            name,
                            rawDesc ?: "",
                            formatChinaSubscriptionPrice(price),
                            (price * 1_000_000).toLong(),
                            "CNY",
                            if (durationDays == 0 || name.contains("终身") || name.lowercase().contains("lifetime")) {
                                // Zero days or a lifetime marker in the name makes a one-time
                                // INAPP product; everything else is SUBS. This is checked
                                // separately from the period, so a 0-day plan named as monthly is
                                // still INAPP.
                                ProductType.INAPP
                            } else {
                                ProductType.SUBS
                            },
                            null,
                        )
                    )
                }

                Log.d(TAG, "fetchPlans: loaded ${plans.size} plans")
                _products.value = plans
                // On success the state follows the cached membership, not the plan list.
                _subscriptionState.value = if (_memberState.value.isMember) SubscriptionState.ACTIVE else SubscriptionState.INACTIVE
            }
        } catch (e: Exception) {
            // When the exception has no message, its class name is used instead.
            val msg = "套餐网络请求失败: ${e.message ?: e.javaClass.simpleName}"
            Log.e(TAG, msg, e)
            _planLoadError.value = msg
            // Don't clear existing products so the selected tab can still show prices if it has cached plans.
            _subscriptionState.value = SubscriptionState.INACTIVE
        }
    }

    /**
     * Creates a server order, builds a PayReq from prepay_data and hands it to the WeChat app; the
     * outcome is not awaited here.
     */
    private suspend fun createWechatOrder(activity: Activity, product: ProductInfo) {
        try {
            // A fresh key is made on every call, so two separate purchase attempts never share
            // one.
            val idempotencyKey = UUID.randomUUID().toString()
            // Falls back to plan id 2 when the productId is not an integer.
            val planId = product.productId.toIntOrNull() ?: 2

            val body = JSONObject()
                .put("pay_method", "wechat")
                .put("plan_id", planId)

            val response = AuthedApiClient.postJsonAuthed(
                "/auth/subscription/create",
                body,
                mapOf("Idempotency-Key" to idempotencyKey),
            )

            if (!response.isSuccess) {
                Log.e(TAG, "/auth/subscription/create (wechat) failed code=${response.httpCode}")
                _subscriptionState.value = SubscriptionState.INACTIVE
                return
            }

            val data = response.dataObject() ?: throw IllegalStateException("Missing subscription data")
            // Each getJSONObject or getString throws if its field is absent, which ends in the
            // catch below with INACTIVE.
            val prepayData = data.getJSONObject("prepay_data")

            val req = PayReq().apply {
                appId = prepayData.getString("appId")
                partnerId = prepayData.getString("partnerId")
                prepayId = prepayData.getString("prepayId")
                packageValue = prepayData.getString("package")
                nonceStr = prepayData.getString("nonceStr")
                timeStamp = prepayData.getString("timeStamp")
                sign = prepayData.getString("sign")
            }

            // Uses the appId returned by the server, not one built into the app.
            val wxapi = WXAPIFactory.createWXAPI(activity, req.appId, true)
            val accepted = wxapi.sendReq(req)

            Log.d(TAG, "createWechatOrder: WeChat Pay sendReq result=$accepted")
            // True only means WeChat accepted the request. The state then stays PURCHASING until
            // onPaymentSuccess, onPaymentFailed or onPaymentCancelled is called.
            if (!accepted) {
                Log.e(TAG, "createWechatOrder: WeChat Pay sendReq failed")
                _subscriptionState.value = SubscriptionState.INACTIVE
            }
        } catch (e: Exception) {
            Log.e(TAG, "createWechatOrder failed", e)
            _subscriptionState.value = SubscriptionState.INACTIVE
        }
    }

    /**
     * Unlike WeChat, the Alipay result comes back inline, so this method itself settles the state
     * through the onPayment methods.
     */
    private suspend fun createAlipayOrder(activity: Activity, product: ProductInfo) {
        try {
            val idempotencyKey = UUID.randomUUID().toString()
            val planId = product.productId.toIntOrNull() ?: 2

            val body = JSONObject()
                .put("pay_method", "alipay")
                .put("plan_id", planId)

            val response = AuthedApiClient.postJsonAuthed(
                "/auth/subscription/create",
                body,
                mapOf("Idempotency-Key" to idempotencyKey),
            )

            if (!response.isSuccess) {
                Log.e(TAG, "/auth/subscription/create (alipay) failed code=${response.httpCode}")
                _subscriptionState.value = SubscriptionState.INACTIVE
                return
            }

            val data = response.dataObject() ?: throw IllegalStateException("Missing subscription data")
            // Prefer pay_url; otherwise fall back to prepay_data.order_string.
            val payUrl = data.optString("pay_url").takeIf { it.isNotEmpty() && it != "null" }
            // An empty order_string counts as missing; with no pay_url either, the throw ends in
            // the catch and resets the state to INACTIVE.
            val orderInfo = payUrl
                ?: data.optJSONObject("prepay_data")?.optString("order_string")?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("Missing alipay order string from server")
            // order_no is required before payment starts; without it getString throws and PayTask
            // is never opened.
            val orderNo = data.getString("order_no")

            // payV2 blocks until the user leaves the Alipay flow, so it runs on IO; the true
            // argument asks Alipay to show its loading indicator.
            val result = withContext(Dispatchers.IO) {
                val task = PayTask(activity)
                task.payV2(orderInfo, true)  // `payV2` returns Map<String, String>
            }

            // payV2 result map; resultStatus "9000" = success
            val resultStatus = result["resultStatus"]
            Log.d(TAG, "createAlipayOrder: resultStatus=$resultStatus, orderNo=$orderNo")

            when {
                // The sync call's response is ignored and any exception from it is only logged, so
                // onPaymentSuccess runs either way.
                resultStatus == "9000" -> {
                    // Payment succeeded – sync once, then refresh member state.
                    try {
                        val syncBody = JSONObject().put("order_no", orderNo)
                        AuthedApiClient.postJsonAuthed("/auth/subscription/query", syncBody)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to sync order $orderNo: ${e.message}")
                    }
                    onPaymentSuccess()
                }
                resultStatus == "6001" -> {
                    Log.d(TAG, "User cancelled Alipay payment")
                    onPaymentCancelled()
                }
                else -> {
                    // Every other status, including null when the key is missing, counts as a
                    // failure and sets INACTIVE.
                    Log.w(TAG, "Alipay payment failed or pending: $resultStatus")
                    onPaymentFailed()
                }
            }
        } catch (e: Exception) {
            // The exception is caught here and not passed to launchPurchase's catch, so the result
            // is always INACTIVE, even for existing members.
            Log.e(TAG, "createAlipayOrder failed", e)
            _subscriptionState.value = SubscriptionState.INACTIVE
        }
    }
}
