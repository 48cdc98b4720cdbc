/*
 * Converts an ISO-8601 instant string into a coarse relative age and renders it with string
 * resources. newsRelativeTimeValue does the pure computation against an injectable now and returns
 * a unit plus a count. It returns Raw with the original string when parsing fails or the age
 * reaches a week. relativeTime, a composable, maps that value to localized text.
 */
package com.daltavan.f1.feature.news

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R
import java.time.Duration
import java.time.Instant

fun newsRelativeTimeValue(
    publishedAt: String,
    now: Instant = Instant.now(),
): NewsRelativeTimeValue {
    // Strings that Instant.parse rejects, such as ones without a zone, fall back to Raw with the
    // input unchanged.
    val date = runCatching { Instant.parse(publishedAt) }.getOrNull()
        ?: return NewsRelativeTimeValue(NewsRelativeTimeUnit.Raw, raw = publishedAt)

    // Future timestamps clamp to 0 and show as just now; counts truncate, so 90 minutes gives
    // Hours 1 and 2820 minutes gives Days 1.
    val minutes = Duration.between(date, now).toMinutes().coerceAtLeast(0L)
    return when {
        minutes < 1 -> NewsRelativeTimeValue(NewsRelativeTimeUnit.JustNow)
        minutes < 60 -> NewsRelativeTimeValue(NewsRelativeTimeUnit.Minutes, value = minutes.toInt())
        minutes < 24 * 60 ->
            NewsRelativeTimeValue(NewsRelativeTimeUnit.Hours, value = (minutes / 60).toInt())
        // From 10080 minutes (seven days) on, the raw input string is returned.
        minutes < 7 * 24 * 60 ->
            NewsRelativeTimeValue(NewsRelativeTimeUnit.Days, value = (minutes / (24 * 60)).toInt())
        else -> NewsRelativeTimeValue(NewsRelativeTimeUnit.Raw, raw = publishedAt)
    }
}

@Composable
fun relativeTime(value: String): String {
    val relativeTimeValue = newsRelativeTimeValue(value)
    return when (relativeTimeValue.unit) {
        NewsRelativeTimeUnit.JustNow -> stringResource(R.string.news_just_now)
        NewsRelativeTimeUnit.Minutes -> stringResource(R.string.news_minutes_ago, relativeTimeValue.value)
        NewsRelativeTimeUnit.Hours -> stringResource(R.string.news_hours_ago, relativeTimeValue.value)
        NewsRelativeTimeUnit.Days -> stringResource(R.string.news_days_ago, relativeTimeValue.value)
        NewsRelativeTimeUnit.Raw -> relativeTimeValue.raw
    }
}
