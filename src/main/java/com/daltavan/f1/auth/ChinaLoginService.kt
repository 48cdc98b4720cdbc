package com.daltavan.f1.auth

import com.daltavan.f1.billing.MemberState
import com.daltavan.f1.data.auth.SessionSnapshot

/**
 * With cooldownMillis 60000 and the last fetch at 1000, a call at 61000 fetches again for the same
 * user.
 */
internal fun shouldFetchProfile(
    force: Boolean,
    currentUserId: String?,
    lastFetchUserId: String?,
    lastFetchAtMillis: Long,
    nowMillis: Long,
    cooldownMillis: Long,
): Boolean {
    if (force) return true
    if (currentUserId == null) return true
    // A switched user skips the cooldown, so the old user's profile is never kept.
    if (currentUserId != lastFetchUserId) return true
    return nowMillis - lastFetchAtMillis >= cooldownMillis
}

/**
 * Member state mirrored onto App Widgets; null when the user is not a member.
 */
internal fun mirrorWidgetMemberState(state: LoginState): MemberState? =
    if (state.isMember) MemberState(true, null, state.isLifetime, state.expiryDateText) else null

/**
 * 冷启动：只有会话在内存里恢复完成（[sessionRestored]）后，才信任持久化的 isLoggedIn；
 * 否则得到干净的未登录 state。
 */
internal fun effectiveLoginState(persisted: LoginState, sessionRestored: Boolean): LoginState =
    if (persisted.isLoggedIn && !sessionRestored) LoginState(false, null, null, null) else persisted

/**
 * init 启动时是否把成员状态推送到小组件。不信任持久化状态，以底层 session 是否存在为准。
 */
internal fun shouldSyncMemberStateToWidgetsInInit(sessionSnapshot: SessionSnapshot?): Boolean =
    sessionSnapshot != null
