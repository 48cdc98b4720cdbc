/*
 * Activity the WeChat SDK opens to deliver a payment result. Its SDK setup matches the login entry
 * activity. onResp sorts the error code into success, user cancel or failure, and reports it to
 * the application's billing service only when that service is a ChinaBillingService. Any other
 * billing service gets no callback.
 */
package com.daltavan.f1.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.GridOneApplication
import com.daltavan.f1.billing.ChinaBillingService
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Receives the WeChat Pay SDK response and forwards the result to
 * [ChinaBillingService] via the application-level billing service.
 */
internal class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Logs every response before the billing-service check, so results that are dropped still
        // show up.
        Log.d(TAG, "onResp errCode=${resp.errCode} type=${resp.type}")
        val billingService = (application as GridOneApplication).billingService
        if (billingService is ChinaBillingService) {
            // Any code other than OK or user cancel, such as an auth denial, counts as a failure.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Log.d(TAG, "WeChat Pay success")
                    billingService.onPaymentSuccess()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.d(TAG, "WeChat Pay cancelled by user")
                    billingService.onPaymentCancelled()
                }
                else -> {
                    Log.w(TAG, "WeChat Pay failed errCode=${resp.errCode}")
                    billingService.onPaymentFailed()
                }
            }
        }
        // Runs whatever the outcome, so the activity returns control to the payment flow.
        finish()
    }

    companion object {
        /**
         * Log tag shared by all the Log calls above.
         */
        private const val TAG = "GridOneWXPay"
    }
}
