/*
 * Draws the competition-weekend header row of the race detail list, with a bell button that opens
 * the reminder sheet. The bell's icon and tint depend on whether a stored reminder's subscription
 * id equals that of a payload built for one of the race's ordered sessions. That check is
 * recomputed on each recomposition. Clicking only calls the supplied callback, and the row changes
 * no reminder state itself.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.notification.RaceReminderPayload
import com.daltavan.f1.ui.theme.GridOneFonts

@Composable
internal fun LazyItemScope.RaceReminderItem(
    reminders: List<RaceReminderPayload>,
    onOpenReminderSheet: () -> Unit,
    detail: RaceDetailSummary,
    heroTheme: CircuitHeroTheme,
) {
    // The row spans the full width with 16dp side insets, plus 20dp above and 12dp below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = (16).dp)
            .padding(
                top = (20).dp,
                bottom = (12).dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width left after the fixed 28dp bell box, which pushes
        // the bell to the row's end.
        Text(
            text = stringResource(R.string.race_detail_competition_weekend),
            modifier = Modifier
                .weight(
                    weight = (1f),
                ),
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = (13).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneFonts.montserrat,
        )
        // The bell shows as subscribed when any saved reminder matches a session of this race.
        val reminderActive = reminders.any { reminder ->
            detail.orderedSessions.any { session ->
                val payload = reminderPayload(
                    session = session,
                    detail = detail,
                )
                // Every session is checked for each reminder, so the work grows with reminders
                // times sessions. An empty reminder list or session list leaves the flag false.
                payload?.subscriptionId == reminder.subscriptionId
            }
        }
        // The 28dp box gives a larger tap area than the 16dp icon. The remembered lambda keeps the
        // same click handler across recompositions until the callback changes.
        Box(
            modifier = Modifier
                .size((28).dp)
                .clickable(
                    onClick = remember(onOpenReminderSheet) { { onOpenReminderSheet() } },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(
                    if (reminderActive) {
                        R.drawable.circuit_bell_subscribed
                    } else {
                        R.drawable.circuit_bell_unsubscribed
                    },
                ),
                contentDescription = stringResource(R.string.race_detail_reminder_title),
                modifier = Modifier.size((16).dp),
                tint = if (reminderActive) {
                    heroTheme.mid
                } else {
                    androidx.compose.ui.graphics.Color.White
                },
            )
        }
    }
}
