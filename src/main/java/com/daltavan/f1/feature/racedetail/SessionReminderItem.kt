/*
 * Adds a row to a lazy list for each session, showing the session's name and start time next to a
 * reminder switch. For each session, reminderPayload returns a nullable payload, and its
 * subscriptionId is matched against the current reminders to set the switch. Tapping the switch
 * only passes the payload to onToggleReminder, so the switch changes only when the caller updates
 * reminders.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.notification.RaceReminderPayload
import com.daltavan.f1.ui.theme.GridOneFonts

// One row per session with a reminder switch, followed by a divider.
internal fun LazyListScope.sessionReminderItems(
    sessions: List<SessionSummary>,
    detail: RaceDetailSummary,
    reminders: List<RaceReminderPayload>,
    onToggleReminder: (RaceReminderPayload) -> Unit,
    heroThemeMid: Color,
    isZh: Boolean,
) {
    items(sessions) { session ->
        val payload = reminderPayload(session, detail)
        // A null payload gives null == true, which is false, so sessions without a payload always
        // show as off.
        val isEnabled = payload?.let { reminder -> reminders.any { it.subscriptionId == reminder.subscriptionId } } == true

        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(79.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight(1f) makes the text column take all the space the switch does not use,
                // which keeps the switch at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // When sessionName is null, the label comes from the session's normalizedType
                    // instead.
                    Text(
                        text = session.sessionName ?: stringResource(raceSessionLabelRes(session.normalizedType)),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.montserrat,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Sessions with no start time show "--".
                    Text(
                        text = session.start?.let { formatSessionDateTime(it, isZh) } ?: "--",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 9.sp,
                        fontFamily = GridOneFonts.montserrat,
                    )
                }
                // The new checked value is ignored and the payload is always forwarded, so the
                // caller must decide whether to add or remove the reminder. With a null payload,
                // tapping does nothing. The lambda is remembered with payload and onToggleReminder
                // as keys.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = remember(payload, onToggleReminder) { { _: Boolean ->
                        payload?.let(onToggleReminder)
                    } },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = heroThemeMid,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = Color.White.copy(alpha = 0.3f),
                    ),
                )
            }
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color.White.copy(alpha = 0.15f),
            )
        }
    }
}
