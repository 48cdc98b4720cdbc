package com.daltavan.f1.data.repository

import com.daltavan.f1.data.remote.FavoriteConstructorCardRow
import com.daltavan.f1.data.remote.FavoriteConstructorDriverContributionRow
import com.daltavan.f1.data.remote.FavoriteConstructorRecentDriverResultRow
import com.daltavan.f1.data.remote.FavoriteConstructorRecentRaceRow
import com.daltavan.f1.data.remote.FavoriteDriverCardRow
import com.daltavan.f1.data.remote.FavoriteDriverRecentRaceRow

import kotlin.math.roundToInt

/**
 * Copies every field unchanged, with no defaults for missing values, unlike the constructor card
 * mapping below. Recent races keep their incoming order.
 */
internal fun FavoriteDriverCardRow.toFavoriteDriverCard() = FavoriteDriverCard(
    driverId = driverId,
    code = code,
    givenName = givenName,
    familyName = familyName,
    permanentNumber = permanentNumber,
    headshotUrl = headshotUrl,
    nationality = nationality,
    constructorId = constructorId,
    constructorName = constructorName,
    seasonYear = seasonYear,
    position = position,
    points = points,
    wins = wins,
    podiums = podiums,
    recentRaces = recentRaces.map { it.toFavoriteDriverRecentRace() },
)

/**
 * Used by toFavoriteDriverCard; each race field passes through as-is.
 */
private fun FavoriteDriverRecentRaceRow.toFavoriteDriverRecentRace() = FavoriteDriverRecentRace(
    meetingId = meetingId,
    round = round,
    raceName = raceName,
    raceDate = raceDate,
    countryName = countryName,
    countryCode = countryCode,
    position = position,
    positionText = positionText,
    points = points,
    status = status,
)

/**
 * Fills gaps for display: a null or blank name falls back to constructorId, and missing points,
 * wins, podiums and percentages become zero. Position, chassis and nationality pass through
 * unchanged. Driver contributions and recent races keep their incoming order.
 */
internal fun FavoriteConstructorCardRow.toFavoriteConstructorCard() = FavoriteConstructorCard(
    constructorId = constructorId,
    name = name.trimmedOrNull() ?: constructorId,
    chassis = chassis,
    nationality = nationality,
    seasonYear = seasonYear,
    position = position,
    points = points ?: 0.0,
    wins = wins ?: 0,
    podiums = podiums ?: 0,
    driversContribution = driversContribution.map { row ->
        FavoriteConstructorDriverContribution(
            driverId = row.driverId,
            code = row.code,
            givenName = row.givenName,
            familyName = row.familyName,
            permanentNumber = row.permanentNumber,
            headshotUrl = row.headshotUrl,
            position = row.position,
            points = row.points ?: 0.0,
            percentage = row.percentage ?: 0.0,
        )
    },
    recentRaces = recentRaces.map { row ->
        FavoriteConstructorRecentRace(
            meetingId = row.meetingId,
            round = row.round,
            raceName = row.raceName,
            raceDate = row.raceDate,
            countryName = row.countryName,
            countryCode = row.countryCode,
            position = row.position,
            points = row.points ?: 0.0,
            driverResults = row.driverResults.map { driverRow ->
                FavoriteConstructorRecentDriverResult(
                    driverId = driverRow.driverId,
                    code = driverRow.code,
                    position = driverRow.position,
                    points = driverRow.points ?: 0.0,
                )
            },
        )
    },
)

/**
 * Trims whitespace and turns null, empty or whitespace-only text into null. For example, "
 * Ferrari " gives "Ferrari" and "   " gives null.
 */
internal fun String?.trimmedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

// Whole numbers are shown without decimals, anything else with one decimal place.
fun Double.standingsPointsText(): String =
    if (this == roundToInt().toDouble()) roundToInt().toString() else "%.1f".format(this)
