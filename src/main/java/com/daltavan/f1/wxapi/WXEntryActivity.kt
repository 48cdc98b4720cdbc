/*
 * Activity the WeChat SDK opens to deliver a login result. Both onCreate and onNewIntent pass the
 * intent to the SDK, which then calls back onReq or onResp. Only a successful SendAuth response
 * reaches the login code, and only when the application's login service is a ChinaLoginService.
 */
package com.daltavan.f1.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.daltavan.f1.GridOneApplication
import com.daltavan.f1.auth.ChinaLoginService
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Receives the WeChat OAuth SDK response (with auth code) and forwards it
 * to [ChinaLoginService] via the application-level login service.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate; onNewIntent assumes onCreate has already run.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The final true asks the SDK to check the WeChat app's signature.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent that was just delivered.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) { }

    override fun onResp(resp: BaseResp) {
        // Other response types and error codes are dropped without a callback.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            (application as GridOneApplication).loginService.let { service ->
                if (service is ChinaLoginService) {
                    service.handleWechatAuthCode(resp.code)
                }
            }
        }
        // Finishes on every response, including ignored ones, so the activity never lingers.
        finish()
    }
}
