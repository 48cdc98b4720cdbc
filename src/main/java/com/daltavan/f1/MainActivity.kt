/*
 * Hosts the Compose UI and turns launch intents into one-shot signals that the UI observes.
 * onCreate applies the saved language to the resources and to a configuration state, then sets
 * content that reads that state, the two signal states and the application's services. Intents
 * that arrive in onCreate or onNewIntent go through the same two consume methods and the widget
 * router, and each consume method removes its flag extra afterwards. The start, stop and destroy
 * callbacks drive the screenshot coordinator, and a stored flag keeps the exact alarm prompt from
 * showing again.
 */
package com.daltavan.f1

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext
import com.daltavan.f1.feature.livetiming.LiveTimingService
import com.daltavan.f1.feature.widgets.refreshLocalizedWidgets
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.GridOneApp
import com.daltavan.f1.ui.theme.GridOneTheme
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.LocaleHelper

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * A boolean extra that must be true to make the live timing banner shake.
         */
        const val EXTRA_SHAKE_LIVE_TIMING_BANNER = "com.daltavan.f1.EXTRA_SHAKE_LIVE_TIMING_BANNER"
        /**
         * A boolean extra that must be true to request the live 3D track screen; the context
         * fields are read from other extras.
         */
        const val EXTRA_OPEN_LIVE_TRACK_3D = "com.daltavan.f1.EXTRA_OPEN_LIVE_TRACK_3D"
        private const val SCREENSHOT_TAG = "GridOneScreenshot"
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var screenshotCaptureCoordinator: ScreenshotCaptureCoordinator
    /**
     * A counter, not a flag: each consumed shake intent adds one, so a repeated request still
     * changes the value the UI sees.
     */
    private val liveTimingBannerShakeTrigger = mutableStateOf(0L)
    /**
     * The timestamp makes each request distinct, even when two requests carry an equal context.
     */
    private val openLiveTrack3DRequest = mutableStateOf<Pair<Long, LiveTimingInitialContext>?>(null)

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context before the activity reads any resources, so they resolve in the
        // chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(SCREENSHOT_TAG, "MainActivity.onCreate: sdk=${Build.VERSION.SDK_INT}")
        super.onCreate(savedInstanceState)
        val app = application as GridOneApplication

        // prefs must be assigned before requestExactAlarmIfFirstLaunch runs, because that method
        // reads it.
        prefs = getSharedPreferences("gridone_prefs", Context.MODE_PRIVATE)
        refreshLocalizedWidgets(applicationContext)
        screenshotCaptureCoordinator = ScreenshotCaptureCoordinator(applicationContext)

        // 让内容绘制到系统栏下方，导航栏透明。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = Color.TRANSPARENT
        // Turns off the system contrast scrim so the transparent navigation bar is not tinted.
        window.isNavigationBarContrastEnforced = false

        // 首次启动：检查并引导精确闹钟权限（隐私门控生效时跳过）
        if (!GridOnePreferences.privacyGatingActive(true, GridOnePreferences.isPrivacyAgreed(this))) {
            requestExactAlarmIfFirstLaunch()
        }
        // Runs after the signal states exist, so a launch intent is delivered to the first
        // composition.
        consumeLiveTimingBannerShakeIntent(intent)
        consumeOpenLiveTrack3DIntent(intent)
        WidgetDeepLinkRouter.publish(intent)

        val billingService = app.billingService
        val cdkRedeemService = app.cdkRedeemService
        val loginService = app.loginService

        // Apply saved language setting
        val lang = GridOnePreferences.appLanguage(this)
        // Any stored value other than "zh" or "ja" falls back to English.
        val locale = when (lang) {
            "zh" -> java.util.Locale.SIMPLIFIED_CHINESE
            "ja" -> java.util.Locale.JAPANESE
            else -> java.util.Locale.ENGLISH
        }
        val config = android.content.res.Configuration(resources.configuration)
        config.setLocale(locale)
        // Also sets the JVM and LocaleList defaults, so code that formats with the default locale
        // agrees with the resources.
        java.util.Locale.setDefault(locale)
        android.os.LocaleList.setDefault(android.os.LocaleList(locale))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        // Update the mutable state to reflect the new locale
        appConfiguration.value = android.content.res.Configuration(config)

        setContent {
            // appConfiguration is read inside composition, so each later onConfigurationChanged
            // write recomposes with the new configuration.
            CompositionLocalProvider(LocalConfiguration provides (appConfiguration.value ?: config)) {
                GridOneTheme {
                    GridOneApp(
                        billingService = billingService,
                        cdkRedeemService = cdkRedeemService,
                        loginService = loginService,
                        liveTimingShakeSignal = liveTimingBannerShakeTrigger.value,
                        openLiveTrack3DSignal = openLiveTrack3DRequest.value,
                        screenshotCaptureCoordinator = screenshotCaptureCoordinator,
                        onDeferredStartupReady = app::startDeferredStartup,
                        onRequestExactAlarm = { requestExactAlarmIfFirstLaunch() },
                    )
                }
            }
        }
    }

    /**
     * Declared after onCreate, but as a property it is set up at construction, so it is ready
     * before onCreate uses it.
     */
    private val appConfiguration = mutableStateOf<android.content.res.Configuration?>(null)

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        LocaleHelper.applyConfiguration(this, newConfig)
        super.onConfigurationChanged(newConfig)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(newConfig, resources.displayMetrics)
        // Stores a fresh copy, so the state gets a new instance and is not tied to the object the
        // framework passed in.
        appConfiguration.value = android.content.res.Configuration(newConfig)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see the newest one and not the
        // launch intent.
        setIntent(intent)
        consumeLiveTimingBannerShakeIntent(intent)
        consumeOpenLiveTrack3DIntent(intent)
        WidgetDeepLinkRouter.publish(intent)
    }

    override fun onResume() {
        super.onResume()
        val app = application as GridOneApplication
        // Runs on every return to the foreground; whether it does anything is decided by the
        // application.
        app.refreshForegroundDataIfReady()
    }

    override fun onStart() {
        super.onStart()
        Log.d(
            SCREENSHOT_TAG,
            "MainActivity.onStart: windowFocus=${window.decorView.hasWindowFocus()}, finishing=$isFinishing",
        )
        // The coordinator is bound to the activity only while it is started, and stop below undoes
        // this.
        screenshotCaptureCoordinator.start(this)
    }

    override fun onStop() {
        Log.d(
            SCREENSHOT_TAG,
            "MainActivity.onStop: windowFocus=${window.decorView.hasWindowFocus()}, finishing=$isFinishing",
        )
        screenshotCaptureCoordinator.stop(this)
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(SCREENSHOT_TAG, "MainActivity.onDestroy: changingConfigurations=$isChangingConfigurations")
        // Also runs when the activity is recreated for a configuration change; onCreate then
        // builds a new coordinator.
        screenshotCaptureCoordinator.release()
        super.onDestroy()
    }

    /** 首次启动检查并请求精确闹钟，只弹一次系统设置页；从设置页返回不重复弹 */
    private fun requestExactAlarmIfFirstLaunch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A single stored key, shared by the first-launch path and the onRequestExactAlarm
        // callback.
        val alreadyRegistered = prefs.getBoolean("exact_alarm_registered", false)
        if (alreadyRegistered) return
        // 无论是否已授权，只标记一次（避免重复弹窗）。
        prefs.edit().putBoolean("exact_alarm_registered", true).apply()
        // The flag is already saved at this point, so a missing AlarmManager means the prompt is
        // never retried.
        val am = getSystemService(android.app.AlarmManager::class.java) ?: return
        Log.d("GridOne", "Requesting exact alarm registration, canSchedule=${am.canScheduleExactAlarms()}")
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:$packageName")
            // NEW_TASK lets the settings screen open as its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failed launch is only logged; the flag stays set, so there is no second attempt.
        try {
            startActivity(intent)
            Log.d("GridOne", "ACTION_REQUEST_SCHEDULE_EXACT_ALARM launched")
        } catch (e: Exception) {
            Log.e("GridOne", "Failed to open exact alarm settings", e)
        }
    }

    private fun consumeLiveTimingBannerShakeIntent(intent: Intent?) {
        // Only an explicit true gets past this check; a null intent or a missing extra returns.
        if (intent?.getBooleanExtra(EXTRA_SHAKE_LIVE_TIMING_BANNER, false) != true) return
        liveTimingBannerShakeTrigger.value += 1L
        // Removing the extra stops the same Intent object from counting again if it is consumed a
        // second time.
        intent.removeExtra(EXTRA_SHAKE_LIVE_TIMING_BANNER)
    }

    /**
     * 处理打开实时 3D 赛道的意图。
     * extras 缺失时回退到 [LiveTimingService] 当前 session，
     * 确保即使 launch intent 丢失字段也能打开 Track 页。
     */
    private fun consumeOpenLiveTrack3DIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_LIVE_TRACK_3D, false) != true) return
        // A blank or missing extra falls back to the service's current session; a null there
        // becomes an empty string.
        val raceName = intent.getStringExtra("race_name")?.takeIf { it.isNotBlank() }
            ?: LiveTimingService.sessionRaceName.orEmpty()
        val circuitName = intent.getStringExtra("circuit_name")?.takeIf { it.isNotBlank() }
            ?: LiveTimingService.sessionCircuitName.orEmpty()
        // If both names are still blank, no request is published, but the flag extra is removed
        // anyway.
        if (raceName.isNotBlank() || circuitName.isNotBlank()) {
            val context = LiveTimingInitialContext(
                raceName = raceName,
                circuitId = intent.getStringExtra("circuit_id") ?: LiveTimingService.sessionCircuitId,
                circuitName = circuitName,
                countryName = intent.getStringExtra("country_name") ?: LiveTimingService.sessionCountryName,
                sessionName = intent.getStringExtra("session_name")
                    ?: LiveTimingService.sessionSessionName.orEmpty(),
                sessionType = intent.getStringExtra("session_type")
                    ?: LiveTimingService.sessionSessionType.orEmpty(),
                startEpoch = intent.getLongExtra("session_start_epoch", -1L).takeIf { it >= 0L }
                    ?: LiveTimingService.sessionStartEpoch ?: 0L,
                endEpoch = intent.getLongExtra("session_end_epoch", -1L).takeIf { it >= 0L }
                    ?: LiveTimingService.sessionEndEpoch,
                latitude = intent.getDoubleExtra("session_latitude", Double.NaN).takeIf { !it.isNaN() }
                    ?: LiveTimingService.sessionLatitude,
                longitude = intent.getDoubleExtra("session_longitude", Double.NaN).takeIf { !it.isNaN() }
                    ?: LiveTimingService.sessionLongitude,
                meetingId = intent.getIntExtra("session_meeting_id", -1).takeIf { it >= 0 }
                    ?: LiveTimingService.sessionMeetingId,
                round = intent.getIntExtra("session_round", -1).takeIf { it >= 0 }
                    ?: LiveTimingService.sessionRound,
            )
            // The current time is paired with the context, so opening the same session twice still
            // gives a new state value.
            openLiveTrack3DRequest.value = System.currentTimeMillis() to context
        }
        intent.removeExtra(EXTRA_OPEN_LIVE_TRACK_3D)
    }
}
