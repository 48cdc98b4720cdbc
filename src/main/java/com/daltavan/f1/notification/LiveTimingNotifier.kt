/*
 * Builds and posts the ongoing live-timing notification, whose collapsed and expanded custom views
 * mirror the current session as one of several card layouts. Callers create the channel with
 * ensureChannel, post a first notification from buildConnectingNotification, then call update with
 * each new LiveTimingUiState. update turns everything the card shows into a signature string, and
 * it rebuilds and posts only when that string differs from the last one. Every build reads session
 * metadata from LiveTimingService's shared fields through currentServiceMetadata, picks a card
 * kind through LiveTimingMirrorLayoutRules, and fills both RemoteViews through bindMirrorCard.
 * cancel removes the notification and clears the stored signature, so the next post is not
 * skipped.
 */
package com.daltavan.f1.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.daltavan.f1.MainActivity
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.feature.livetiming.LiveTimingProgressCalculator
import com.daltavan.f1.feature.livetiming.LiveTimingService
import com.daltavan.f1.feature.livetiming.LiveTimingUiState
import com.daltavan.f1.util.GridOnePreferences
import java.time.Instant
import java.util.Locale

/**
 * LIVE TIMING 实况直播通知
 *
 * 连接中与数据到达后使用同一套镜像卡片（collapsed + expanded 两套 RemoteViews），
 * 以签名去重避免相同内容重复刷新。
 */
object LiveTimingNotifier {

  // 通知 ID 与频道
  const val NOTIFICATION_ID = 2002
  /**
   * Every notification built here is posted on this channel. On Android 8 and later a post to a
   * channel that does not exist is not shown, so ensureChannel must run before the first post.
   */
  const val CHANNEL_ID = "f1_live_timing_live"
  /**
   * Older channel ID. ensureChannel deletes it on every call, so it disappears the first time
   * ensureChannel runs after an upgrade.
   */
  private const val LEGACY_CHANNEL_ID = "f1_live_timing"

  // 旗帜状态文字颜色
  private const val COLOR_FLAG_RED = 0xFFFF3B30.toInt()
  /**
   * flagTextColor uses these two colours for track statuses "2" and "5". Every other status gets
   * null, and the status text then falls back to white.
   */
  private const val COLOR_FLAG_YELLOW = 0xFFF7E811.toInt()

  // PendingIntent request codes（避免碰撞）
  private const val REQUEST_CODE_OPEN_3D = 20021
  /**
   * The open and stop PendingIntents use separate request codes. With FLAG_UPDATE_CURRENT, each
   * rebuild refreshes the extras of the existing token instead of creating a new one.
   */
  private const val REQUEST_CODE_STOP = 20022

  // 通知签名去重（避免相同内容重复刷新）
  @Volatile
  private var lastNotificationSignature: String? = null

  // ── 镜像卡片各赛段布局的 RemoteViews ID 数组 ──

  private val LB_ROW_IDS = intArrayOf(
    R.id.living_lb_row_0, R.id.living_lb_row_1, R.id.living_lb_row_2,
    R.id.living_lb_row_3, R.id.living_lb_row_4
  )
  /**
   * Index i of each LB_* array refers to the same leaderboard row. These arrays hold five slots,
   * so the leaderboard can never show more than five drivers, and its row loop runs over
   * LB_ROW_IDS.indices.
   */
  private val LB_POS_IDS = intArrayOf(
    R.id.living_lb_pos_0, R.id.living_lb_pos_1, R.id.living_lb_pos_2,
    R.id.living_lb_pos_3, R.id.living_lb_pos_4
  )
  private val LB_AVATAR_IDS = intArrayOf(
    R.id.living_lb_avatar_0, R.id.living_lb_avatar_1, R.id.living_lb_avatar_2,
    R.id.living_lb_avatar_3, R.id.living_lb_avatar_4
  )
  private val LB_TLA_IDS = intArrayOf(
    R.id.living_lb_tla_0, R.id.living_lb_tla_1, R.id.living_lb_tla_2,
    R.id.living_lb_tla_3, R.id.living_lb_tla_4
  )
  private val LB_VAL_IDS = intArrayOf(
    R.id.living_lb_val_0, R.id.living_lb_val_1, R.id.living_lb_val_2,
    R.id.living_lb_val_3, R.id.living_lb_val_4
  )

  /**
   * Three rows for the top of the qualifying-elimination card, indexed in parallel with the other
   * QE_* arrays.
   */
  private val QE_ROW_IDS = intArrayOf(
    R.id.living_qe_row_0, R.id.living_qe_row_1, R.id.living_qe_row_2
  )
  private val QE_POS_IDS = intArrayOf(
    R.id.living_qe_pos_0, R.id.living_qe_pos_1, R.id.living_qe_pos_2
  )
  private val QE_AVATAR_IDS = intArrayOf(
    R.id.living_qe_avatar_0, R.id.living_qe_avatar_1, R.id.living_qe_avatar_2
  )
  private val QE_TLA_IDS = intArrayOf(
    R.id.living_qe_tla_0, R.id.living_qe_tla_1, R.id.living_qe_tla_2
  )
  private val QE_VAL_IDS = intArrayOf(
    R.id.living_qe_val_0, R.id.living_qe_val_1, R.id.living_qe_val_2
  )
  /**
   * Up to three eliminated drivers get a slot each. Any further drivers in the elimination list
   * are not drawn.
   */
  private val QE_ELIM_SLOT_IDS = intArrayOf(
    R.id.living_qe_elim_slot_0, R.id.living_qe_elim_slot_1, R.id.living_qe_elim_slot_2
  )
  private val QE_ELIM_AVATAR_IDS = intArrayOf(
    R.id.living_qe_elim_avatar_0, R.id.living_qe_elim_avatar_1, R.id.living_qe_elim_avatar_2
  )
  private val QE_ELIM_TLA_IDS = intArrayOf(
    R.id.living_qe_elim_tla_0, R.id.living_qe_elim_tla_1, R.id.living_qe_elim_tla_2
  )

  /**
   * The race card shows three podium slots. Index i of the avatar, position and name arrays
   * belongs to the i-th sorted driver.
   */
  private val RACE_AVATAR_IDS = intArrayOf(
    R.id.living_race_avatar_0, R.id.living_race_avatar_1, R.id.living_race_avatar_2
  )
  private val RACE_POS_IDS = intArrayOf(
    R.id.living_race_pos_0, R.id.living_race_pos_1, R.id.living_race_pos_2
  )
  private val RACE_NAME_IDS = intArrayOf(
    R.id.living_race_name_0, R.id.living_race_name_1, R.id.living_race_name_2
  )
  /**
   * There are 19 left spacers and 19 right spacers. The race card moves the car image by showing
   * carSlot left spacers and (19 − carSlot) right spacers, so the visible total stays at 19 for
   * any slot from 0 to 19.
   */
  private val CAR_LEFT_SPACER_IDS = intArrayOf(
    R.id.living_car_l0, R.id.living_car_l1, R.id.living_car_l2, R.id.living_car_l3,
    R.id.living_car_l4, R.id.living_car_l5, R.id.living_car_l6, R.id.living_car_l7,
    R.id.living_car_l8, R.id.living_car_l9, R.id.living_car_l10, R.id.living_car_l11,
    R.id.living_car_l12, R.id.living_car_l13, R.id.living_car_l14, R.id.living_car_l15,
    R.id.living_car_l16, R.id.living_car_l17, R.id.living_car_l18
  )
  /**
   * These right spacers mirror CAR_LEFT_SPACER_IDS. The number that stay visible is computed from
   * the car slot in the Race branch.
   */
  private val CAR_RIGHT_SPACER_IDS = intArrayOf(
    R.id.living_car_r0, R.id.living_car_r1, R.id.living_car_r2, R.id.living_car_r3,
    R.id.living_car_r4, R.id.living_car_r5, R.id.living_car_r6, R.id.living_car_r7,
    R.id.living_car_r8, R.id.living_car_r9, R.id.living_car_r10, R.id.living_car_r11,
    R.id.living_car_r12, R.id.living_car_r13, R.id.living_car_r14, R.id.living_car_r15,
    R.id.living_car_r16, R.id.living_car_r17, R.id.living_car_r18
  )

  /**
   * The result card has three podium slots. The rank icon, avatar and TLA views for each slot are
   * shown or hidden together.
   */
  private val RESULT_RANK_IDS = intArrayOf(
    R.id.living_result_rank_0, R.id.living_result_rank_1, R.id.living_result_rank_2
  )
  private val RESULT_AVATAR_IDS = intArrayOf(
    R.id.living_result_avatar_0, R.id.living_result_avatar_1, R.id.living_result_avatar_2
  )
  private val RESULT_TLA_IDS = intArrayOf(
    R.id.living_result_tla_0, R.id.living_result_tla_1, R.id.living_result_tla_2
  )

  // ── 公共入口 ──────────────────────────────────────────────

  /**
   * 确保通知渠道存在，IMPORTANCE_DEFAULT，静音。
   */
  fun ensureChannel(context: Context) {
    // Returns without doing anything if the NotificationManager service is unavailable.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return

    // 渠道清理：删除旧频道
    nm.deleteNotificationChannel(LEGACY_CHANNEL_ID)

    // IMPORTANCE_DEFAULT, with sound set to null and vibration turned off, lets the card appear in
    // the shade without making any sound.
    val channel = NotificationChannel(
      CHANNEL_ID,
      context.getString(R.string.live_timing_notification_channel),
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Live timing foreground service"
      setShowBadge(false)
      setSound(null, null)
      enableVibration(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    // If the channel already exists, Android only updates its name and description. Any importance
    // or sound settings the user changed are kept.
    nm.createNotificationChannel(channel)
  }

  /**
   * "连接中" 通知：重置签名，按服务当前状态构建与实时更新相同样式的通知。
   */
  fun buildConnectingNotification(context: Context): Notification {
    // Clearing the signature means the first update after this always posts, even if it matches
    // the last signature from an earlier session.
    lastNotificationSignature = null
    // The snapshot time is set to now, so the remaining-time calculation starts from the parsed
    // remaining value without any elapsed offset.
    return buildLivingNotification(
      context = context,
      uiState = LiveTimingService.state.value,
      metadata = currentServiceMetadata(),
      snapshotElapsedRealtimeMs = SystemClock.elapsedRealtime()
    )
  }

  /**
   * 更新通知内容。相同签名跳过，避免无谓刷新。
   */
  fun update(context: Context, uiState: LiveTimingUiState, snapshotElapsedRealtimeMs: Long) {
    // Wall-clock seconds drive the pre-session countdown and the card-kind decision.
    // elapsedRealtime measures how long it has been since snapshotElapsedRealtimeMs, so the
    // session's remaining time keeps ticking between feed updates.
    val nowEpochSec = Instant.now().epochSecond
    val nowElapsedMs = SystemClock.elapsedRealtime()
    val metadata = currentServiceMetadata()
    val signature = buildNotificationSignature(
      context, uiState, metadata, nowEpochSec, nowElapsedMs, snapshotElapsedRealtimeMs
    )
    // If the signature matches the last one, the visible content has not changed, so this returns
    // without building any RemoteViews or bitmaps.
    if (signature == lastNotificationSignature) return
    // The signature is stored before the post. Any exception thrown by notify is swallowed by
    // runCatching, so update never throws to its caller.
    lastNotificationSignature = signature
    val notification = buildLivingNotification(context, uiState, metadata, snapshotElapsedRealtimeMs)
    runCatching {
      context.getSystemService(NotificationManager::class.java)
        ?.notify(NOTIFICATION_ID, notification)
    }
  }

  /** 取消通知，并清空签名 */
  fun cancel(context: Context) {
    // After a cancel, the next update always reposts, because no previous signature is left to
    // compare against.
    lastNotificationSignature = null
    context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
  }

  // ── 通知构建（标准通知 + 赛段镜像 RemoteViews）──────────

  internal fun buildLivingNotification(
    context: Context,
    uiState: LiveTimingUiState,
    metadata: LivingSessionMetadata,
    snapshotElapsedRealtimeMs: Long
  ): Notification {
    // The language key is tested only by prefix, so a key such as "zh-Hant" counts as Chinese
    // here.
    val locale = GridOnePreferences.appLanguage(context)
    val isChinese = locale.startsWith("zh")
    // For any state other than Connected, startedConnected is null, and every value derived below
    // falls back to the service metadata.
    val connected = uiState as? LiveTimingUiState.Connected
    val startedConnected = connected?.state
    val nowEpochSec = Instant.now().epochSecond
    val nowElapsedMs = SystemClock.elapsedRealtime()

    // ── 文案解析 ──
    val rawRaceName = metadata.raceName.ifBlank { startedConnected?.gpName.orEmpty() }
    // The metadata race name comes first. The feed's gpName is used only when the metadata name is
    // blank, and the app title string only when both are blank.
    val raceName = F1EntityCatalog.grandPrixDisplayName(
      gpName = rawRaceName,
      circuitId = metadata.circuitId,
      circuitName = metadata.circuitName,
      localeKey = locale,
      fallback = rawRaceName.ifBlank { context.getString(R.string.live_timing_title) }
    )
    // Feed values win unless they are null or blank. For example, if sessionName is "" and
    // metadata has "Race", the result is "Race".
    val sessionName = startedConnected?.sessionName?.ifBlank { null }.orEmpty()
      .ifBlank { metadata.sessionName }
    val sessionType = startedConnected?.sessionType?.ifBlank { null }.orEmpty()
      .ifBlank { metadata.sessionType }
    // Both the session kind and the badge depend on sessionPart, so a change from Q1 to Q2 changes
    // the title badge.
    val sessionKind = LiveTimingProgressCalculator.resolveSessionKind(
      sessionType = sessionType,
      sessionName = sessionName,
      sessionPart = startedConnected?.sessionPart
    )
    val sessionBadge = LiveTimingProgressCalculator.sessionBadgeLabel(
      kind = sessionKind,
      sessionName = sessionName,
      sessionPart = startedConnected?.sessionPart,
      isChinese = isChinese
    )

    // 主题色：取赛道主题的中间色
    val theme = F1EntityCatalog.circuitTheme(
      metadata.circuitId,
      metadata.circuitName,
      raceName,
      metadata.countryName
    )
    // The middle colour of the circuit theme becomes the notification accent colour passed to
    // setColor.
    val accentArgb = theme.mid.toInt()

    // 实时跳动倒计时
    val baseRemaining = LiveTimingProgressCalculator.parseRemainingSeconds(startedConnected?.remaining)
    // The remaining time ticks only while connected. The parsed base seconds, the snapshot
    // timestamp, the current timestamp, and the session and track status all go to
    // LiveTimingProgressCalculator, which computes the value to display.
    val liveRemaining = if (startedConnected != null) {
      LiveTimingProgressCalculator.liveRemainingSeconds(
        baseRemainingSeconds = baseRemaining,
        snapshotElapsedRealtimeMs = snapshotElapsedRealtimeMs,
        nowElapsedRealtimeMs = nowElapsedMs,
        sessionStatus = startedConnected.sessionStatus,
        trackStatus = startedConnected.trackStatus
      )
    } else null

    // ── 状态文案 ──
    val surfaceCaption = resolveStatusText(context, uiState, startedConnected, locale)

    // 前三名车手
    val teaserDrivers = startedConnected?.let { LiveTimingProgressCalculator.extractTop3(it.drivers) } ?: emptyList()

    // ── 镜像活卡 RemoteViews（折叠 / 展开）──
    // 点击 → 打开 3D 赛道页
    val open3DIntentForCollapsed = openLiveTrack3DPendingIntent(context, metadata)
    // Stop sends the DISCONNECT action to LiveTimingService instead of opening an activity.
    val stopIntent = stopPendingIntent(context)

    // ── 折叠视图 ──
    val collapsedViews = RemoteViews(context.packageName, R.layout.notification_live_timing_collapsed)
    // The collapsed view is bound with compact sizes. The expanded view below gets the same
    // inputs, so both views show the same card kind and time.
    bindMirrorCard(
      context = context,
      views = collapsedViews,
      isCompact = true,
      uiState = uiState,
      metadata = metadata,
      nowEpochSec = nowEpochSec,
      effectiveRemainingSec = liveRemaining,
      localeKey = locale
    )
    // Tapping anywhere on the collapsed card opens the app's 3D track screen.
    collapsedViews.setOnClickPendingIntent(R.id.living_card_root, open3DIntentForCollapsed)

    // ── 展开视图（镜像卡片 + 页脚 + 操作按钮）──
    val expandedViews = RemoteViews(context.packageName, R.layout.notification_live_timing_expanded)
    // The same liveRemaining value and timestamp are passed again, so the expanded countdown
    // cannot drift from the collapsed one within a single build.
    bindMirrorCard(
      context = context,
      views = expandedViews,
      isCompact = false,
      uiState = uiState,
      metadata = metadata,
      nowEpochSec = nowEpochSec,
      effectiveRemainingSec = liveRemaining,
      localeKey = locale
    )
    // 页脚文案
    expandedViews.setTextViewText(R.id.living_footer_label, context.getString(R.string.live_timing_living_footer))
    // 操作按钮文案
    expandedViews.setTextViewText(R.id.living_btn_in_app, context.getString(R.string.live_timing_living_open_app))
    expandedViews.setTextViewText(R.id.living_btn_stop, context.getString(R.string.live_timing_living_stop))
    // The card root and the in-app button share one PendingIntent, so both open the same screen
    // with the same extras.
    expandedViews.setOnClickPendingIntent(R.id.living_card_root, open3DIntentForCollapsed)
    // 「应用内打开」= 拉起赛道页（同折叠点击）
    expandedViews.setOnClickPendingIntent(R.id.living_btn_in_app, open3DIntentForCollapsed)
    expandedViews.setOnClickPendingIntent(R.id.living_btn_stop, stopIntent)

    // 正文：有前三名车手时显示 TLA，否则沿用状态文案
    val displaySurfaceCaption = if (teaserDrivers.isNotEmpty()) {
      teaserDrivers.joinToString(" · ") { it.tla }
    } else surfaceCaption

    // The notification is ongoing, silent and alerts only once, so repeated updates do not make
    // sound or pop up again. On Android 8 and later the channel importance, not setPriority,
    // decides how it is shown.
    return NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("$raceName · $sessionBadge")
      .setContentText(displaySurfaceCaption)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)  // 不振动、不响铃
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_EVENT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setColor(accentArgb)
      .setContentIntent(open3DIntentForCollapsed)
      .setCustomContentView(collapsedViews)
      .setCustomBigContentView(expandedViews)
      .build()
  }

  /**
   * 按卡片类型绑定镜像卡片：先隐藏所有容器，再只显示当前类型对应的容器。
   */
  private fun bindMirrorCard(
    context: Context,
    views: RemoteViews,
    isCompact: Boolean,
    uiState: LiveTimingUiState,
    metadata: LivingSessionMetadata,
    nowEpochSec: Long,
    effectiveRemainingSec: Int?,
    localeKey: String
  ) {
    val isChinese = localeKey.startsWith("zh")
    // The card kind depends on the UI state, the current wall time compared with the metadata
    // start epoch, and whether the metadata has waiting info.
    val cardKind = LiveTimingMirrorLayoutRules.resolveCardKind(
      uiState,
      nowEpochSec,
      metadata.startEpoch,
      metadata.hasWaitingInfo()
    )
    // All six containers are hidden first, so exactly one container is visible afterwards,
    // whatever visibility the layout XML declares.
    views.setViewVisibility(R.id.living_waiting_container, View.GONE)
    views.setViewVisibility(R.id.living_leaderboard_container, View.GONE)
    views.setViewVisibility(R.id.living_quali_elim_container, View.GONE)
    views.setViewVisibility(R.id.living_race_container, View.GONE)
    views.setViewVisibility(R.id.living_result_container, View.GONE)
    views.setViewVisibility(R.id.living_placeholder_container, View.GONE)
    // The halo bitmap is drawn at 9 dp for the collapsed view and at 12 dp for the expanded view.
    val haloDp = if (isCompact) 9f else 12f

    when (cardKind) {
      // Both waiting kinds use the waiting container. Only the countdown group versus the empty
      // group differs between them, as chosen further down.
      LivingMirrorCardKind.WaitingCountdown, LivingMirrorCardKind.WaitingForData -> {
        views.setViewVisibility(R.id.living_waiting_container, View.VISIBLE)
        val waiting = uiState as? LiveTimingUiState.WaitingForSession
        val state = (uiState as? LiveTimingUiState.Connected)?.state
        // For each field, the WaitingForSession state is tried first, then metadata, then
        // Connected data. A blank string counts as missing at every step.
        val raceName = waiting?.raceName?.ifBlank { null }
          ?: metadata.raceName.ifBlank { null }
          ?: state?.gpName.orEmpty().ifBlank { context.getString(R.string.live_timing_title) }
        val sessionName = waiting?.sessionName?.ifBlank { null }
          ?: state?.sessionName?.ifBlank { null }
          ?: metadata.sessionName
        val sessionType = state?.sessionType?.ifBlank { null } ?: metadata.sessionType
        val circuitId = waiting?.circuitId ?: metadata.circuitId
        val circuitName = waiting?.circuitName?.ifBlank { null } ?: metadata.circuitName
        val countryName = waiting?.countryName?.ifBlank { null } ?: metadata.countryName
        val title = F1EntityCatalog.grandPrixDisplayName(
          gpName = raceName,
          circuitId = circuitId,
          circuitName = circuitName,
          localeKey = localeKey,
          fallback = raceName
        )
        val subtitle = localizeSessionName(localeKey, sessionName, sessionType)
        // A start epoch from the waiting state takes priority over the one from metadata.
        val startEpoch = waiting?.startEpoch ?: metadata.startEpoch
        val themeColor = LiveTimingMirrorRenderer.staticThemeColor(circuitId, raceName, circuitName)
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(themeColor, haloDp)
        )
        // When no track image resolves, INVISIBLE keeps the image's space in the layout, so the
        // text does not shift.
        val trackRes = resolveWaitingTrackResource(context, circuitId, circuitName, raceName, countryName)
        if (trackRes != null) {
          views.setViewVisibility(R.id.living_waiting_track, View.VISIBLE)
          views.setImageViewResource(R.id.living_waiting_track, trackRes)
        } else {
          views.setViewVisibility(R.id.living_waiting_track, View.INVISIBLE)
        }
        // Uppercasing with Locale.ROOT keeps the result the same in every device language; for
        // example, Turkish dotted-i rules do not apply.
        views.setTextViewText(R.id.living_waiting_title, title.uppercase(Locale.ROOT))
        views.setTextViewText(R.id.living_waiting_subtitle, subtitle.uppercase(Locale.ROOT))
        // The countdown shows only when the card is WaitingCountdown and a start time is known.
        // Otherwise the waiting-for-data icon and text are shown instead.
        if (cardKind == LivingMirrorCardKind.WaitingCountdown && startEpoch != null) {
          views.setViewVisibility(R.id.living_waiting_countdown_group, View.VISIBLE)
          views.setViewVisibility(R.id.living_waiting_empty_group, View.GONE)
          views.setTextViewText(
            R.id.living_waiting_label,
            tr(localeKey, "开始倒计时", "開始カウントダウン", "Starts in")
          )
          // For example, a start 3725 s away shows "01:02:05". Once the start time has passed, the
          // clamp keeps it at "00:00:00".
          views.setTextViewText(
            R.id.living_waiting_clock,
            formatHms((startEpoch - nowEpochSec).coerceAtLeast(0L))
          )
        } else {
          views.setViewVisibility(R.id.living_waiting_countdown_group, View.GONE)
          views.setViewVisibility(R.id.living_waiting_empty_group, View.VISIBLE)
          views.setImageViewResource(R.id.living_waiting_empty_icon, R.drawable.live_activity_icon_waiting)
          views.setTextViewText(
            R.id.living_waiting_empty,
            tr(localeKey, "等待数据更新", "データ更新待機中", "Waiting for Data Update")
          )
        }
      }

      // The placeholder card always uses a fixed halo colour instead of a circuit or live theme.
      LivingMirrorCardKind.Placeholder -> {
        views.setViewVisibility(R.id.living_placeholder_container, View.VISIBLE)
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(0x3300D7B6, haloDp)
        )
        // This when covers every LiveTimingUiState case. An Error state shows its own message
        // unless that message is blank.
        val placeholderText = when (uiState) {
          LiveTimingUiState.Disconnected -> tr(localeKey, "已断开连接", "切断されました", "Disconnected")
          LiveTimingUiState.Negotiating, LiveTimingUiState.Connecting ->
            tr(localeKey, "连接围场中...", "接続中...", "Connecting...")
          is LiveTimingUiState.Error -> uiState.message.ifBlank { tr(localeKey, "连接异常", "エラー", "Error") }
          LiveTimingUiState.SessionEnded -> tr(localeKey, "比赛已结束", "セッション終了", "Session Ended")
          LiveTimingUiState.WaitingForData, is LiveTimingUiState.WaitingForSession ->
            tr(localeKey, "等待数据更新...", "データ待機中...", "Waiting for data...")
          is LiveTimingUiState.Connected -> tr(localeKey, "已连接", "接続済み", "Connected")
        }
        views.setTextViewText(R.id.living_placeholder_text, placeholderText)
      }

      LivingMirrorCardKind.Result -> {
        views.setViewVisibility(R.id.living_result_container, View.VISIBLE)
        // This cast, and the matching casts in the branches below, assume resolveCardKind returns
        // these kinds only for Connected. Any other state would throw a ClassCastException here.
        val state = (uiState as LiveTimingUiState.Connected).state
        val rawRaceName = metadata.raceName.ifBlank { state.gpName }
        val title = F1EntityCatalog.grandPrixDisplayName(
          gpName = rawRaceName,
          circuitId = metadata.circuitId,
          circuitName = metadata.circuitName,
          localeKey = localeKey,
          fallback = rawRaceName
        )
        val sessionName = state.sessionName.ifBlank { metadata.sessionName }
        val subtitle = localizeSessionName(
          localeKey,
          sessionName,
          state.sessionType.ifBlank { metadata.sessionType }
        )
        val themeColor = LiveTimingMirrorRenderer.staticThemeColor(metadata.circuitId, rawRaceName, metadata.circuitName)
        // When the feed has no drivers, the podium is three "---" placeholder drivers instead of
        // being empty.
        val podium = displayDrivers(sortedDrivers(state), 3)
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(themeColor, haloDp)
        )
        views.setImageViewResource(R.id.living_result_flag, R.drawable.flag)
        views.setTextViewText(R.id.living_result_title, title.uppercase(Locale.ROOT))
        views.setTextViewText(R.id.living_result_subtitle, subtitle.uppercase(Locale.ROOT))
        val avatarDp = if (!isCompact) 24f else 20f
        // Empty podium slots are hidden as a group, and the loop skips to the next slot.
        for (i in 0 until 3) {
          val driver = podium.getOrNull(i)
          val slotVisibility = if (driver == null) View.GONE else View.VISIBLE
          views.setViewVisibility(RESULT_RANK_IDS[i], slotVisibility)
          views.setViewVisibility(RESULT_AVATAR_IDS[i], slotVisibility)
          views.setViewVisibility(RESULT_TLA_IDS[i], slotVisibility)
          if (driver == null) continue
          // Positions 1 to 3 map to matching rank icons. Any other position uses the first-place
          // icon.
          val rankRes = when (driver.position) {
            1 -> R.drawable.first
            2 -> R.drawable.second
            3 -> R.drawable.third
            else -> R.drawable.first
          }
          views.setImageViewResource(RESULT_RANK_IDS[i], rankRes)
          // The rank icon is tinted with the driver's resolved team colour by calling
          // setColorFilter through RemoteViews.
          views.setInt(RESULT_RANK_IDS[i], "setColorFilter", LiveTimingMirrorRenderer.resolvedTeamColorArgb(driver))
          views.setImageViewBitmap(
            RESULT_AVATAR_IDS[i],
            LiveTimingMirrorRenderer.renderDriverAvatarBitmap(context, driver, avatarDp, false)
          )
          views.setTextViewText(RESULT_TLA_IDS[i], displayTla(driver))
        }
      }

      // The Practice and Leaderboard kinds share one container. Practice shows four rows, and
      // every other session shows five.
      LivingMirrorCardKind.Practice, LivingMirrorCardKind.Leaderboard -> {
        views.setViewVisibility(R.id.living_leaderboard_container, View.VISIBLE)
        val state = (uiState as LiveTimingUiState.Connected).state
        val sorted = sortedDrivers(state)
        val isPractice = cardKind == LivingMirrorCardKind.Practice
        val rows = displayDrivers(sorted, if (isPractice) 4 else 5)
        // The first colour of the live theme, which comes from the track status and the current
        // leader, tints the halo.
        val liveTheme = LiveTimingMirrorRenderer.resolveLiveTheme(state.trackStatus, sorted.firstOrNull())
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(liveTheme.first, haloDp)
        )
        val remainingText = formatShortRemainingDisplay(state.remaining, effectiveRemainingSec)
        val statusText = resolveStatusText(context, uiState, state, localeKey)
        val flagColor = flagTextColor(state.trackStatus)
        // In practice layout the countdown has its own view and a small corner track. The large
        // track is hidden, and the spacers are shown to fill the space.
        if (isPractice) {
          views.setViewVisibility(R.id.living_lb_spacer_top, View.VISIBLE)
          views.setViewVisibility(R.id.living_lb_spacer_bottom, View.VISIBLE)
          views.setViewVisibility(R.id.living_lb_countdown, View.VISIBLE)
          views.setViewVisibility(R.id.living_lb_track, View.GONE)
          val cornerTrackRes = resolveCornerTrackResource(
            context, metadata.circuitId, metadata.circuitName, state.gpName, metadata.countryName
          )
          if (cornerTrackRes != null) {
            views.setViewVisibility(R.id.living_lb_corner_track, View.VISIBLE)
            views.setImageViewResource(R.id.living_lb_corner_track, cornerTrackRes)
          } else {
            views.setViewVisibility(R.id.living_lb_corner_track, View.INVISIBLE)
          }
          // For a qualifying session in this layout, the title is a part label such as "Q2"
          // instead of the localized session name.
          val title = if (LiveTimingMirrorLayoutRules.isQualifyingSession(state)) {
            qualifyingPrefix(state)
          } else {
            localizeSessionName(localeKey, state.sessionName, state.sessionType)
          }
          views.setTextViewText(R.id.living_lb_title, title)
          views.setTextViewText(R.id.living_lb_countdown, remainingText)
        } else {
          // In the non-practice layout, the countdown view and the corner track are hidden, and
          // the remaining time goes into the title instead.
          views.setViewVisibility(R.id.living_lb_corner_track, View.GONE)
          views.setViewVisibility(R.id.living_lb_spacer_top, View.GONE)
          views.setViewVisibility(R.id.living_lb_spacer_bottom, View.GONE)
          views.setViewVisibility(R.id.living_lb_countdown, View.GONE)
          val sessionTitle = localizeSessionName(localeKey, state.sessionName, state.sessionType)
          // For example, with a title of "Race" and remaining "12:34", the result is "Race
          // 12:34". If the raw remaining time is blank, only the title shows.
          val title = if (!state.remaining.isNullOrBlank()) "$sessionTitle  $remainingText" else sessionTitle
          views.setTextViewText(R.id.living_lb_title, title)
          // The full-size track resource is tried first. The service's track resource is used only
          // if it is non-zero.
          val trackRes = resolveTrackResource(
            context, metadata.circuitId, metadata.circuitName, state.gpName, metadata.countryName
          ) ?: LiveTimingService.sessionTrackRes.takeIf { it != 0 }
          if (trackRes != null) {
            views.setViewVisibility(R.id.living_lb_track, View.VISIBLE)
            views.setImageViewResource(R.id.living_lb_track, trackRes)
          } else {
            views.setViewVisibility(R.id.living_lb_track, View.INVISIBLE)
          }
        }
        bindStatusIndicator(views, R.id.living_lb_status, R.id.living_lb_status_flag, statusText, flagColor)
        val avatarDp = if (isCompact) 16f else 20f
        val badgeDp = if (isCompact) 9f else 10f
        // The loop always runs over all five row slots. Rows beyond the rows list are hidden, so
        // in practice layout the fifth row is always hidden.
        for (i in LB_ROW_IDS.indices) {
          val driver = rows.getOrNull(i)
          if (driver == null) {
            views.setViewVisibility(LB_ROW_IDS[i], View.GONE)
          } else {
            views.setViewVisibility(LB_ROW_IDS[i], View.VISIBLE)
            // 排位 Q1 / Q2 时高亮第 5 行
            val highlight = !isPractice &&
              (state.sessionPart == 1 || state.sessionPart == 2) &&
              i == 4
            // Only the fifth row of a non-practice card can be highlighted, and only during
            // session part 1 or 2. Resource 0 clears the background on all other rows.
            views.setInt(
              LB_ROW_IDS[i],
              "setBackgroundResource",
              if (highlight) R.drawable.bg_living_row_highlight else 0
            )
            views.setTextViewText(LB_POS_IDS[i], driver.position.toString())
            views.setImageViewBitmap(
              LB_AVATAR_IDS[i],
              LiveTimingMirrorRenderer.renderDriverAvatarBitmap(context, driver, avatarDp, true, badgeDp)
            )
            views.setTextViewText(LB_TLA_IDS[i], displayTla(driver))
            views.setTextViewText(LB_VAL_IDS[i], lapTimeValue(driver))
            // The value text colour is set to white explicitly on each bind.
            views.setTextColor(LB_VAL_IDS[i], 0xFFFFFFFF.toInt())
          }
        }
      }

      // The qualifying elimination card shows the top three drivers plus up to three drivers from
      // the elimination list.
      LivingMirrorCardKind.QualifyingElimination -> {
        views.setViewVisibility(R.id.living_quali_elim_container, View.VISIBLE)
        val state = (uiState as LiveTimingUiState.Connected).state
        val sorted = sortedDrivers(state)
        val topDrivers = displayDrivers(sorted, 3)
        // LiveTimingMirrorLayoutRules chooses which drivers count as eliminated, using the sorted
        // order.
        val eliminated: List<LiveTimingDriver> =
          LiveTimingMirrorLayoutRules.resolveEliminationDrivers(state, sorted)
        val liveTheme = LiveTimingMirrorRenderer.resolveLiveTheme(state.trackStatus, sorted.firstOrNull())
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(liveTheme.first, haloDp)
        )
        val trackRes = resolveCornerTrackResource(
          context, metadata.circuitId, metadata.circuitName, state.gpName, metadata.countryName
        )
        if (trackRes != null) {
          views.setViewVisibility(R.id.living_qe_track, View.VISIBLE)
          views.setImageViewResource(R.id.living_qe_track, trackRes)
        } else {
          views.setViewVisibility(R.id.living_qe_track, View.INVISIBLE)
        }
        views.setTextViewText(R.id.living_qe_part, qualifyingPrefix(state))
        // When the rules return a finished-waiting title, it replaces the countdown. The two views
        // are never both visible.
        val waitingTitle = LiveTimingMirrorLayoutRules.qualifyingFinishedWaitingTitle(state, localeKey)
        if (waitingTitle != null) {
          views.setViewVisibility(R.id.living_qe_countdown, View.GONE)
          views.setViewVisibility(R.id.living_qe_waiting, View.VISIBLE)
          views.setTextViewText(R.id.living_qe_waiting, waitingTitle)
        } else {
          views.setViewVisibility(R.id.living_qe_countdown, View.VISIBLE)
          views.setViewVisibility(R.id.living_qe_waiting, View.GONE)
          views.setTextViewText(
            R.id.living_qe_countdown,
            formatShortRemainingDisplay(state.remaining, effectiveRemainingSec)
          )
        }
        val statusText = resolveStatusText(context, uiState, state, localeKey)
        val flagColor = flagTextColor(state.trackStatus)
        bindStatusIndicator(views, R.id.living_qe_status, R.id.living_qe_status_flag, statusText, flagColor)
        val avatarDp = if (isCompact) 17f else 20f
        val badgeDp = if (isCompact) 9f else 10f
        for (i in QE_ROW_IDS.indices) {
          val driver = topDrivers.getOrNull(i)
          views.setViewVisibility(QE_ROW_IDS[i], if (driver == null) View.GONE else View.VISIBLE)
          if (driver == null) continue
          views.setTextViewText(QE_POS_IDS[i], driver.position.toString())
          views.setImageViewBitmap(
            QE_AVATAR_IDS[i],
            LiveTimingMirrorRenderer.renderDriverAvatarBitmap(context, driver, avatarDp, true, badgeDp)
          )
          views.setTextViewText(QE_TLA_IDS[i], displayTla(driver))
          views.setTextViewText(QE_VAL_IDS[i], lapTimeValue(driver))
        }
        // The range label comes from the eliminated list and the current session part.
        views.setTextViewText(
          R.id.living_qe_elim_range,
          LiveTimingMirrorLayoutRules.eliminationRangeLabel(eliminated, state.sessionPart)
        )
        views.setTextViewText(R.id.living_qe_elim_label, tr(localeKey, "淘汰区", "脱落圏", "Elimination"))
        // When the elimination list is empty, all three slots are hidden and a localized "none"
        // message appears.
        if (eliminated.isEmpty()) {
          QE_ELIM_SLOT_IDS.forEach { views.setViewVisibility(it, View.GONE) }
          views.setViewVisibility(R.id.living_qe_elim_empty, View.VISIBLE)
          views.setTextViewText(
            R.id.living_qe_elim_empty,
            tr(localeKey, "暂无淘汰车手", "脱落者なし", "No eliminated drivers")
          )
        } else {
          views.setViewVisibility(R.id.living_qe_elim_empty, View.GONE)
          val elimAvatarDp = if (isCompact) 16f else 20f
          // Only the first three eliminated drivers get a slot. Unused slots are hidden.
          for (i in QE_ELIM_SLOT_IDS.indices) {
            val driver = eliminated.getOrNull(i)
            if (driver == null) {
              views.setViewVisibility(QE_ELIM_SLOT_IDS[i], View.GONE)
            } else {
              views.setViewVisibility(QE_ELIM_SLOT_IDS[i], View.VISIBLE)
              views.setImageViewBitmap(
                QE_ELIM_AVATAR_IDS[i],
                LiveTimingMirrorRenderer.renderDriverAvatarBitmap(context, driver, elimAvatarDp, false)
              )
              views.setTextViewText(QE_ELIM_TLA_IDS[i], displayTla(driver))
            }
          }
        }
      }

      // The race card shows the top three drivers, the gaps between them, a lap counter, and a
      // progress bar with the car drawn on it.
      LivingMirrorCardKind.Race -> {
        views.setViewVisibility(R.id.living_race_container, View.VISIBLE)
        val state = (uiState as LiveTimingUiState.Connected).state
        val sorted = sortedDrivers(state)
        val topDrivers = displayDrivers(sorted, 3)
        val liveTheme = LiveTimingMirrorRenderer.resolveLiveTheme(state.trackStatus, sorted.firstOrNull())
        views.setImageViewBitmap(
          R.id.living_bg_halo,
          LiveTimingMirrorRenderer.renderCardHaloBackgroundBitmap(liveTheme.first, haloDp)
        )
        views.setTextViewText(
          R.id.living_race_title,
          localizeSessionName(localeKey, state.sessionName, state.sessionType)
        )
        val currentLap = state.currentLap
        val totalLaps = state.totalLaps
        // The lap counter is shown only when both lap numbers are known and totalLaps is positive.
        // For example, 12 and 57 display as "12" and "/57".
        if (currentLap != null && totalLaps != null && totalLaps > 0) {
          views.setViewVisibility(R.id.living_race_lap_current, View.VISIBLE)
          views.setViewVisibility(R.id.living_race_lap_total, View.VISIBLE)
          views.setTextViewText(R.id.living_race_lap_current, currentLap.toString())
          views.setTextViewText(R.id.living_race_lap_total, "/$totalLaps")
        } else {
          views.setViewVisibility(R.id.living_race_lap_current, View.GONE)
          views.setViewVisibility(R.id.living_race_lap_total, View.GONE)
        }
        val statusText = resolveStatusText(context, uiState, state, localeKey)
        val flagColor = flagTextColor(state.trackStatus)
        bindStatusIndicator(views, R.id.living_race_status, R.id.living_race_status_flag, statusText, flagColor)
        // gap_1 shows P2's gap to P1, and gap_2 shows P3's gap to P2. A missing or blank gap shows
        // "--".
        views.setTextViewText(
          R.id.living_race_gap_1,
          topDrivers.getOrNull(1)?.gapToAhead?.ifBlank { null } ?: "--"
        )
        views.setTextViewText(
          R.id.living_race_gap_2,
          topDrivers.getOrNull(2)?.gapToAhead?.ifBlank { null } ?: "--"
        )
        val avatarDp = if (isCompact) 26f else 34f
        val badgeDp = if (isCompact) 10.5f else 12.5f
        for (i in 0 until 3) {
          val driver = topDrivers.getOrNull(i)
          val slotVisibility = if (driver == null) View.GONE else View.VISIBLE
          views.setViewVisibility(RACE_AVATAR_IDS[i], slotVisibility)
          views.setViewVisibility(RACE_POS_IDS[i], slotVisibility)
          views.setViewVisibility(RACE_NAME_IDS[i], slotVisibility)
          if (driver == null) continue
          views.setImageViewBitmap(
            RACE_AVATAR_IDS[i],
            LiveTimingMirrorRenderer.renderDriverAvatarBitmap(context, driver, avatarDp, true, badgeDp)
          )
          views.setTextViewText(RACE_POS_IDS[i], driver.position.toString())
          // When the catalog has no name for the driver, the fallback is the full name, or the TLA
          // if the full name is blank.
          val driverName = F1EntityCatalog.driverDisplayName(
            driver.tla,
            driver.fullName,
            driver.racingNumber,
            driver.fullName.ifBlank { driver.tla },
            isChinese
          )
          views.setTextViewText(RACE_NAME_IDS[i], driverName)
        }
        // The same lap progress value draws the segmented bar and decides where the car sits along
        // it.
        val lapProgress = LiveTimingMirrorLayoutRules.computeRaceLapProgress(currentLap, totalLaps)
        views.setImageViewBitmap(
          R.id.living_race_bars,
          LiveTimingMirrorRenderer.renderSegmentedBarBitmap(lapProgress, liveTheme.first)
        )
        // The car image is chosen from the current leader's team and the track status.
        val carRes = LiveTimingMirrorRenderer.resolveTeamCarResource(context, sorted.firstOrNull(), state.trackStatus)
        views.setImageViewResource(R.id.living_race_car, carRes)
        views.setViewVisibility(R.id.living_race_car, View.VISIBLE)
        // 通过左右占位块的显隐摆放赛车位置
        val carSlot = LiveTimingMirrorLayoutRules.resolveCarSlotIndex(lapProgress)
        for (i in CAR_LEFT_SPACER_IDS.indices) {
          views.setViewVisibility(CAR_LEFT_SPACER_IDS[i], if (i < carSlot) View.VISIBLE else View.GONE)
        }
        // For example, a carSlot of 5 shows left spacers 0 to 4 and right spacers 0 to 13, which
        // places the car after five of the 19 units.
        val rightCount = 19 - carSlot
        for (i in CAR_RIGHT_SPACER_IDS.indices) {
          views.setViewVisibility(CAR_RIGHT_SPACER_IDS[i], if (i < rightCount) View.VISIBLE else View.GONE)
        }
      }
    }
  }

  // ── 签名与辅助 ────────────────────────────────────────────

  internal fun buildNotificationSignature(
    context: Context,
    uiState: LiveTimingUiState,
    metadata: LivingSessionMetadata,
    nowEpochSec: Long,
    nowElapsedMs: Long,
    snapshotElapsedRealtimeMs: Long
  ): String {
    val locale = GridOnePreferences.appLanguage(context)
    // The card kind is part of the signature, so passing the start time switches the card even
    // when nothing else has changed.
    val effectiveCardKind = LiveTimingMirrorLayoutRules.resolveCardKind(
      uiState = uiState,
      nowEpochSec = nowEpochSec,
      startEpochSec = metadata.startEpoch,
      hasSessionMetadata = metadata.hasWaitingInfo()
    )
    val connected = uiState as? LiveTimingUiState.Connected
    return if (connected != null) {
      val state = connected.state
      // The ticking remaining time is part of the signature, so each change in the displayed
      // seconds counts as new content.
      val remainingBase = LiveTimingProgressCalculator.parseRemainingSeconds(state.remaining)
      val liveRemaining = LiveTimingProgressCalculator.liveRemainingSeconds(
        baseRemainingSeconds = remainingBase,
        snapshotElapsedRealtimeMs = snapshotElapsedRealtimeMs,
        nowElapsedRealtimeMs = nowElapsedMs,
        sessionStatus = state.sessionStatus,
        trackStatus = state.trackStatus
      )
      // 前 6 名车手的关键字段，变化时刷新通知
      val driversSig = state.drivers.take(6).joinToString(",") {
        // Only the first six drivers in feed order, not sorted order, affect the signature, and
        // only their position, TLA, best lap, gap and tyre. Changes anywhere else do not trigger a
        // refresh.
        val position = it.position.toString()
        val tla = it.tla
        val bestLap = it.bestLapTime
        val gap = it.gapToAhead
        val tyre = it.tyreCompound
        "$position:$tla:$bestLap:$gap:$tyre"
      }
      val eliminatedSig = state.eliminatedTlas.take(6).joinToString(",")
      val gpName = state.gpName
      val rawSessionName = state.sessionName
      val sessionStatus = state.sessionStatus
      val trackStatus = state.trackStatus
      val sessionPart = state.sessionPart
      // When lap numbers are missing this renders as "null/null", which still compares
      // consistently between calls.
      val lapNums = "${state.currentLap}/${state.totalLaps}"
      "$locale|$effectiveCardKind|$gpName|$rawSessionName|$sessionStatus|$trackStatus|$sessionPart|$lapNums|${liveRemaining}|${driversSig}|$eliminatedSig"
    } else {
      // For non-Connected states, the signature depends on the state class, the metadata
      // identifiers and the countdown seconds.
      val waitingUntil = (uiState as? LiveTimingUiState.WaitingForSession)?.startEpoch ?: metadata.startEpoch
      // Without a start epoch this is -1. For example, a start at 100 with now at 40 gives 60, and
      // once the start has passed it stays at 0.
      val waitingRemaining = waitingUntil?.let { (it - nowEpochSec).coerceAtLeast(0L) } ?: -1L
      val uiStateName = uiState::class.simpleName
      val circuitId = metadata.circuitId
      val raceName = metadata.raceName
      val rawSessionName = metadata.sessionName
      "$locale|$effectiveCardKind|$uiStateName|$circuitId|$raceName|$rawSessionName|$waitingRemaining"
    }
  }

  /**
   * Drivers with position 0 or below sort last. For example, positions [3, 0, 1] become [1, 3, 0],
   * and the sort is stable, so equal positions keep their feed order.
   */
  private fun sortedDrivers(state: LiveTimingData): List<LiveTimingDriver> {
    return state.drivers.sortedBy { if (it.position > 0) it.position else Int.MAX_VALUE }
  }

  /**
   * With real drivers, this returns at most count of them. With none, it returns count placeholder
   * drivers at positions 1 to count, each with TLA "---".
   */
  private fun displayDrivers(drivers: List<LiveTimingDriver>, count: Int): List<LiveTimingDriver> {
    return if (drivers.isNotEmpty()) {
      drivers.take(count)
    } else {
      // 无数据时用占位车手填充
      (1..count).map {
        LiveTimingDriver(
          position = it,
          tla = "---",
          fullName = "",
          team = "",
          gapToAhead = ""
        )
      }
    }
  }

  /**
   * The waiting card prefers the 1x track asset. A service track resource of 0 is treated as no
   * resource.
   */
  private fun resolveWaitingTrackResource(
    context: Context,
    circuitId: String?,
    circuitName: String?,
    gpName: String?,
    countryName: String?
  ): Int? {
    return DesignAssets.track1xResourceId(
      context = context,
      circuitId = circuitId,
      circuitName = circuitName,
      raceName = gpName,
      countryName = countryName
    ) ?: LiveTimingService.sessionTrackRes.takeIf { it != 0 }
  }

  /**
   * Red and yellow flags colour the status text and show a flag icon tinted the same colour. Any
   * other status gets white text and no icon.
   */
  private fun bindStatusIndicator(
    views: RemoteViews,
    textId: Int,
    flagIconId: Int,
    statusText: String,
    flagColor: Int?
  ) {
    views.setTextViewText(textId, statusText)
    views.setTextColor(textId, flagColor ?: 0xFFFFFFFF.toInt())
    if (flagColor != null) {
      views.setViewVisibility(flagIconId, View.VISIBLE)
      views.setImageViewResource(flagIconId, R.drawable.ic_living_flag_fill)
      views.setInt(flagIconId, "setColorFilter", flagColor)
    } else {
      views.setViewVisibility(flagIconId, View.GONE)
    }
  }

  /**
   * Surrounding spaces are trimmed and the TLA is uppercased, so " abc " becomes "ABC". A blank
   * TLA becomes "---".
   */
  private fun displayTla(driver: LiveTimingDriver): String {
    return driver.tla.trim().uppercase().ifBlank { "---" }
  }

  /**
   * Resources are tried in this order: the widget-sized track, then the full track, then the
   * service resource if it is non-zero.
   */
  private fun resolveCornerTrackResource(
    context: Context,
    circuitId: String?,
    circuitName: String?,
    gpName: String?,
    countryName: String?
  ): Int? {
    return DesignAssets.widgetTrackResourceId(
      context = context,
      circuitId = circuitId,
      circuitName = circuitName,
      raceName = gpName,
      countryName = countryName
    ) ?: resolveTrackResource(context, circuitId, circuitName, gpName, countryName)
      ?: LiveTimingService.sessionTrackRes.takeIf { it != 0 }
  }

  /**
   * This returns the full-size track drawable if one resolves, and otherwise the service's
   * non-zero track resource.
   */
  private fun resolveTrackResource(
    context: Context,
    circuitId: String?,
    circuitName: String?,
    gpName: String?,
    countryName: String?
  ): Int? {
    return DesignAssets.trackResourceId(
      context = context,
      circuitId = circuitId,
      circuitName = circuitName,
      raceName = gpName,
      countryName = countryName
    ) ?: LiveTimingService.sessionTrackRes.takeIf { it != 0 }
  }

  /**
   * Without feed data, the text comes from the connection state. Any state not matched below gets
   * the generic ongoing label.
   */
  private fun resolveStatusText(context: Context, uiState: LiveTimingUiState, data: LiveTimingData?, localeKey: String): String {
    if (data == null) {
      if (uiState == LiveTimingUiState.Connecting || uiState == LiveTimingUiState.Negotiating) {
        return tr(localeKey, "连接围场中...", "接続中...", "Connecting...")
      }
      if (uiState is LiveTimingUiState.WaitingForSession) {
        return tr(localeKey, "赛前准备中", "セッション準備中", "Pre-session")
      }
      if (uiState is LiveTimingUiState.Error) {
        return uiState.message.ifBlank { tr(localeKey, "连接异常", "エラー", "Error") }
      }
      return context.getString(R.string.live_timing_ongoing_label)
    }
    // A session status of "finished" or "finalised" wins over any track status. The comparison
    // ignores case and surrounding spaces.
    return when (data.sessionStatus.trim().lowercase()) {
      "finished", "finalised" -> tr(localeKey, "比赛结束", "セッション終了", "Finished")
      else -> {
        when (data.trackStatus) {
          "1" -> tr(localeKey, "正在进行", "進行中", "In Progress")
          "2" -> tr(localeKey, "黄旗", "イエローフラッグ", "Yellow flag")
          "4" -> tr(localeKey, "安全车", "セーフティカー", "Safety car")
          "5" -> tr(localeKey, "红旗", "レッドフラッグ", "Red flag")
          "6", "7" -> tr(localeKey, "虚拟安全车", "VSC", "Virtual safety car")
          else -> tr(localeKey, "正在进行", "進行中", "In Progress")
        }
      }
    }
  }

  /**
   * Only statuses "2" and "5" get a colour. Null or any other value returns null, and the caller
   * then uses white.
   */
  private fun flagTextColor(trackStatus: String?): Int? = when (trackStatus) {
    "2" -> COLOR_FLAG_YELLOW
    "5" -> COLOR_FLAG_RED
    else -> null
  }

  /**
   * If sessionName is blank, sessionType becomes the fallback that the catalog returns when it has
   * no display name.
   */
  private fun localizeSessionName(localeKey: String, sessionName: String, sessionType: String = ""): String {
    val raw = sessionName.ifBlank { sessionType }
    return F1EntityCatalog.sessionDisplayName(
      name = sessionName,
      type = sessionType,
      localeKey = localeKey,
      fallback = raw
    )
  }

  /**
   * Chooses among the three strings by language prefix. Any key that starts with neither "zh" nor
   * "ja" gets English.
   */
  private fun tr(localeKey: String, zh: String, ja: String, en: String): String = when {
    localeKey.startsWith("zh") -> zh
    localeKey.startsWith("ja") -> ja
    else -> en
  }

  /**
   * For example, part 2 gives "SQ2" in sprint qualifying and "Q2" otherwise. A null part gives a
   * bare "SQ" or "Q".
   */
  private fun qualifyingPrefix(state: LiveTimingData): String {
    val isSprint = LiveTimingMirrorLayoutRules.isSprintQualifying(state)
    return state.sessionPart?.let { part -> if (isSprint) "SQ$part" else "Q$part" }
      ?: if (isSprint) "SQ" else "Q"
  }

  /**
   * The leader shows their best lap, or their last lap if that is blank. Every other driver shows
   * the gap to the car ahead, and any blank value becomes "--".
   */
  private fun lapTimeValue(driver: LiveTimingDriver): String {
    return if (driver.position == 1) {
      driver.bestLapTime.takeIf { it.isNotBlank() }
        ?: driver.lastLapTime.takeIf { it.isNotBlank() }
        ?: "--"
    } else {
      driver.gapToAhead.takeIf { it.isNotBlank() } ?: "--"
    }
  }

  /**
   * If the raw remaining text is blank, this returns "--:--" even when a live value exists.
   * Otherwise it uses the live seconds, then the parsed raw value, then 0.
   */
  private fun formatShortRemainingDisplay(rawRemaining: String?, effectiveRemainingSec: Int?): String {
    if (rawRemaining.isNullOrBlank()) return "--:--"
    val seconds = effectiveRemainingSec ?: LiveTimingProgressCalculator.parseRemainingSeconds(rawRemaining) ?: 0
    return LiveTimingMirrorLayoutRules.formatShortDuration(seconds.toLong())
  }

  /**
   * Uses integer division, so 3725 s gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours are not
   * capped at 24.
   */
  private fun formatHms(totalSeconds: Long): String {
    val safe = totalSeconds.coerceAtLeast(0L)
    val hours = safe / 3_600L
    val minutes = (safe % 3_600L) / 60L
    val seconds = safe % 60L
    return "%02d:%02d:%02d".format(hours, minutes, seconds)
  }

  /** 从服务当前会话字段组装 metadata，缺失的文本字段以空串代替 */
  internal fun currentServiceMetadata(): LivingSessionMetadata = LivingSessionMetadata(
    raceName = LiveTimingService.sessionRaceName.orEmpty(),
    circuitId = LiveTimingService.sessionCircuitId,
    circuitName = LiveTimingService.sessionCircuitName.orEmpty(),
    countryName = LiveTimingService.sessionCountryName,
    sessionName = LiveTimingService.sessionSessionName.orEmpty(),
    sessionType = LiveTimingService.sessionSessionType.orEmpty(),
    startEpoch = LiveTimingService.sessionStartEpoch,
    endEpoch = LiveTimingService.sessionEndEpoch,
    latitude = LiveTimingService.sessionLatitude,
    longitude = LiveTimingService.sessionLongitude,
    meetingId = LiveTimingService.sessionMeetingId,
    round = LiveTimingService.sessionRound
  )

  /**
   * CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity if one is running, and the
   * activity receives these extras.
   */
  private fun openLiveTrack3DPendingIntent(
    context: Context,
    metadata: LivingSessionMetadata
  ): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
      // This boolean tells MainActivity to open the 3D live-track screen. Each session field
      // follows as its own extra.
      putExtra("com.daltavan.f1.EXTRA_OPEN_LIVE_TRACK_3D", true)
      putExtra("race_name", metadata.raceName)
      metadata.circuitId?.let { putExtra("circuit_id", it) }
      putExtra("circuit_name", metadata.circuitName)
      metadata.countryName?.let { putExtra("country_name", it) }
      putExtra("session_name", metadata.sessionName)
      // Nullable fields are added only when they are present, and the session type only when it is
      // not blank. The receiver therefore has to handle these extras being absent.
      metadata.sessionType.takeIf { it.isNotBlank() }
        ?.let { putExtra("session_type", it) }
      metadata.startEpoch?.let { putExtra("session_start_epoch", it) }
      metadata.endEpoch?.let { putExtra("session_end_epoch", it) }
      metadata.latitude?.let { putExtra("session_latitude", it) }
      metadata.longitude?.let { putExtra("session_longitude", it) }
      metadata.meetingId?.let { putExtra("session_meeting_id", it) }
      metadata.round?.let { putExtra("session_round", it) }
    }
    // A fixed request code combined with FLAG_UPDATE_CURRENT keeps one token whose extras follow
    // the latest metadata. FLAG_IMMUTABLE meets the mutability requirement on Android 12 and
    // later.
    return PendingIntent.getActivity(
      context,
      REQUEST_CODE_OPEN_3D,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * Sends the DISCONNECT action to LiveTimingService when the expanded card's stop button is
   * tapped.
   */
  private fun stopPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, LiveTimingService::class.java).apply {
      action = "com.daltavan.f1.livetiming.DISCONNECT"
    }
    return PendingIntent.getService(
      context,
      REQUEST_CODE_STOP,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
