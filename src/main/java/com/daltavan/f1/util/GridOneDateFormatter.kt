/*
 * Formats schedule instants and dates for display, converting each Instant to the device's default
 * time zone before formatting. The "zh" and "ja" keys share the month/day patterns built with
 * Chinese characters, and any other key gets US English patterns. Weekday names are the only
 * output that formats Chinese and Japanese differently. parseInstant turns optional strings into
 * instants, so other callers can work with null instead of bad input.
 */
package com.daltavan.f1.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object GridOneDateFormatter {
    private val zhDateRangeStart = DateTimeFormatter.ofPattern("M月d日", Locale.SIMPLIFIED_CHINESE)
    private val zhDateRangeEnd = DateTimeFormatter.ofPattern("d日", Locale.SIMPLIFIED_CHINESE)
    private val enMonthDay = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val enDay = DateTimeFormatter.ofPattern("d", Locale.US)
    /**
     * The short-date patterns zero-pad the day ("Mar 05"), while the range patterns above do not
     * ("Mar 5").
     */
    private val zhShortDate = DateTimeFormatter.ofPattern("M月dd日", Locale.SIMPLIFIED_CHINESE)
    private val enShortDate = DateTimeFormatter.ofPattern("MMM dd", Locale.US)
    private val day = DateTimeFormatter.ofPattern("dd")
    private val zhWeekday = DateTimeFormatter.ofPattern("EEE", Locale.SIMPLIFIED_CHINESE)
    private val jaWeekday = DateTimeFormatter.ofPattern("EEE", Locale.JAPANESE)
    private val enWeekday = DateTimeFormatter.ofPattern("EEE", Locale.US)
    private val time = DateTimeFormatter.ofPattern("HH:mm")

    fun parseInstant(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        // Any parse failure is swallowed and yields null, the same result as blank input.
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    /**
     * Within one month the end shows only its day, as in "Mar 29-31" or "3月29日-31日". Across months
     * both sides show the month, as in "Mar 29-Apr 1".
     */
    fun scheduleDateRange(start: Instant, end: Instant?, localeKey: String): String {
        val zone = ZoneId.systemDefault()
        val startDate = start.atZone(zone).toLocalDate()
        // A null end reuses start, so a single day renders as "Mar 29-29".
        val endDate = (end ?: start).atZone(zone).toLocalDate()
        return if (localeKey == "zh" || localeKey == "ja") {
            "${zhDateRangeStart.format(startDate)}-${(if (startDate.month == endDate.month) zhDateRangeEnd else zhDateRangeStart).format(endDate)}"
        } else if (startDate.month == endDate.month) {
            "${enMonthDay.format(startDate)}-${enDay.format(endDate)}"
        } else {
            "${enMonthDay.format(startDate)}-${enMonthDay.format(endDate)}"
        }
    }

    fun shortDate(value: Instant, localeKey: String): String =
        shortDate(value.atZone(ZoneId.systemDefault()).toLocalDate(), localeKey)

    fun shortDate(date: LocalDate, localeKey: String): String =
        if (localeKey == "zh" || localeKey == "ja") zhShortDate.format(date) else enShortDate.format(date)

    fun time(value: Instant): String =
        time.format(value.atZone(ZoneId.systemDefault()))

    fun day(value: Instant): String =
        day.format(value.atZone(ZoneId.systemDefault()))

    /**
     * Unlike the other methods, this one gives "ja" its own Japanese weekday names instead of
     * sharing the Chinese ones.
     */
    fun weekday(value: Instant, localeKey: String): String {
        val date = value.atZone(ZoneId.systemDefault()).toLocalDate()
        return when (localeKey) {
            "zh" -> zhWeekday.format(date)
            "ja" -> jaWeekday.format(date)
            else -> enWeekday.format(date)
        }
    }

    /**
     * Without an end, the result is just the start time, with no dash.
     */
    fun timeRange(start: Instant, end: Instant?): String =
        if (end == null) time(start) else "${time(start)} - ${time(end)}"
}
