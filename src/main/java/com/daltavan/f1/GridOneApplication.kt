/*
 * Sets up process-wide locale, HTTP, token coordinators and the billing, login and redeem services
 * in onCreate, then holds back the heavier startup work until startDeferredStartup is called and
 * privacy gating allows it. That deferred work runs once, in order: it starts the billing
 * connection on the main thread, bootstraps tokens and cancels legacy reminder alarms on IO, then
 * refreshes the session and widgets and starts the widget refresh scheduler on main. The
 * deferredStartupReady flag gates the later foreground refresh and purchase queries.
 */
package com.daltavan.f1

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.createLoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.billing.createBillingService
import com.daltavan.f1.billing.createCdkRedeemService
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.data.remote.HttpClientProvider
import com.daltavan.f1.feature.widgets.GridOneWidgets
import com.daltavan.f1.feature.widgets.WidgetRefreshScheduler
import com.daltavan.f1.feature.widgets.custom.CustomWidgetMediumProvider
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSmallProvider
import com.daltavan.f1.notification.RaceReminderStore
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.LocaleHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GridOneApplication : Application() {

    /**
     * Written inside the deferred coroutine and read by callers on other threads, so it is
     * volatile for visibility. It becomes true only after startConnection has been invoked.
     */
    @Volatile
    private var deferredStartupReady = false

    /**
     * The deferred work switches dispatchers explicitly at each step, so Default is only its
     * starting context.
     */
    private val deferredStartupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guarantees the deferred block launches at most once per process, even with repeated or
     * concurrent calls.
     */
    private val deferredStartupStarted = AtomicBoolean(false)

    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException,
     * and the same applies to the two services below.
     */
    lateinit var billingService: BillingService
        private set

    lateinit var loginService: LoginService
        private set

    lateinit var cdkRedeemService: CdkRedeemService
        private set

    override fun onCreate() {
        super.onCreate()
        GridOneLocale.initialize(this)
        LocaleHelper.applyLocale(this)
        HttpClientProvider.initialize(this)
        TokenCoordinators.initialize(this)

        billingService = createBillingService(this)
        loginService = createLoginService(this)
        cdkRedeemService = createCdkRedeemService(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.applyConfiguration(this, newConfig)
    }

    fun startDeferredStartup() {
        // Returns before the started flag is touched, so a later call made after the user agrees
        // can still launch the startup.
        if (GridOnePreferences.privacyGatingActive(true, GridOnePreferences.isPrivacyAgreed(this))) {
            return
        }
        if (!deferredStartupStarted.compareAndSet(false, true)) return

        deferredStartupScope.launch {
            withContext(Dispatchers.Main.immediate) {
                billingService.startConnection()
                deferredStartupReady = true
            }
            // Runs only after the billing step completes, and it finishes before the session
            // refresh below.
            withContext(Dispatchers.IO) {
                TokenCoordinators.default.bootstrap()
                cancelLegacyReminderSubscriptions()
            }
            withContext(Dispatchers.Main.immediate) {
                loginService.refreshSessionState()
                GridOneWidgets.requestAllUpdates(this@GridOneApplication)
                CustomWidgetSmallProvider.requestUpdate(this@GridOneApplication)
                CustomWidgetMediumProvider.requestUpdate(this@GridOneApplication)
                WidgetRefreshScheduler.start(this@GridOneApplication)
            }
        }
    }

    /**
     * Skips the purchase query until [startDeferredStartup] has started the billing connection.
     */
    fun queryActivePurchasesIfReady() {
        if (!deferredStartupReady) return
        billingService.queryActivePurchases()
    }

    /**
     * Does nothing until deferred startup has begun the billing connection, as with the purchase
     * query above.
     */
    fun refreshForegroundDataIfReady() {
        if (!deferredStartupReady) return
        GridOneWidgets.requestAllUpdates(this)
        CustomWidgetSmallProvider.requestUpdate(this)
        CustomWidgetMediumProvider.requestUpdate(this)
        billingService.queryActivePurchases()
    }

    override fun onTerminate() {
        super.onTerminate()
        billingService.endConnection()
    }

    /**
     * Cancels alarms left by old reminder subscriptions, then drops those entries from the store.
     * Having no legacy ids returns early without clearing.
     */
    private suspend fun cancelLegacyReminderSubscriptions() {
        val store = RaceReminderStore(this)
        val subscriptions = store.legacySubscriptionIds()
        if (subscriptions.isEmpty()) {
            return
        }

        val alarmManager = getSystemService(AlarmManager::class.java)
        val receiverIntent = Intent()
            .setComponent(ComponentName(this, "com.daltavan.f1.notification.RaceReminderReceiver"))

        // Each id's hashCode is its request code, so id "a" maps to 97. FLAG_NO_CREATE returns
        // null instead of creating an intent when no matching alarm exists.
        subscriptions.forEach { subscriptionId ->
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                subscriptionId.hashCode(),
                receiverIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pendingIntent != null) {
                alarmManager?.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
        store.clearLegacyWithoutEventId()
    }
}
