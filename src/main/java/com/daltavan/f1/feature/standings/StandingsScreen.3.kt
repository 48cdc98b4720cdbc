package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.FavoriteConstructorDriverContribution

/**
 * Trims each name part and drops empty ones, so " Max " with a null family name gives "Max";
 * yields an empty string when neither part has text.
 */
fun FavoriteConstructorDriverContribution.contributionDisplayName(): String =
    listOfNotNull(
        givenName,
        familyName,
    )
        .map(String::trim)
        .filter(String::isNotEmpty)
        .joinToString(" ")

/**
 * A null position becomes 0 and a null team color becomes "#000000"; a null teamId becomes an
 * empty string.
 */
fun FavoriteConstructorDriverContribution.toDriverStanding(
    teamId: String?,
    teamName: String,
    teamColorHex: String?,
): DriverStanding =
    DriverStanding(
        position ?: 0,
        points,
        0,
        0,
        0,
        driverId,
        code.orEmpty(),
        // Falls back to the driver code, then the id, when no usable name is present
        contributionDisplayName().ifBlank { code ?: driverId },
        null,
        teamId.orEmpty(),
        teamName,
        teamColorHex ?: "#000000",
    )
