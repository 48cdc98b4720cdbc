package com.daltavan.f1.data.repository

import java.util.Locale

// Maps a raw position and status to a display label; DNS, DSQ and DNF outcomes are flagged.
fun driverTimelineSessionResult(
    positionText: String?,
    statusText: String?
): DriverTimelineSessionResult? {
    val rawPosition = positionText?.trim()?.uppercase(Locale.ROOT).orEmpty()
    val rawStatus = statusText?.trim().orEmpty()
    val statusLower = rawStatus.lowercase(Locale.ROOT)

    // Status text overrides a numeric position. For example, position "12" with status "Engine"
    // yields DNF. DNS is checked before DSQ, and DSQ before DNF.
    return when {
        rawPosition == "DNS" ||
            statusLower.contains("did not start") ||
            rawStatus.contains("未发车") ||
            rawStatus.contains("未起跑") -> DriverTimelineSessionResult("DNS", isDnf = true)
        rawPosition == "D" ||
            rawPosition == "DSQ" ||
            statusLower.contains("disqualified") ||
            rawStatus.contains("取消资格") -> DriverTimelineSessionResult("DSQ", isDnf = true)
        // English needles match the lowercased status and Chinese needles match the raw status.
        // "hydraul" covers both "hydraulic" and "hydraulics".
        rawPosition == "R" ||
            rawPosition == "DNF" ||
            listOf(
                "retired",
                "did not finish",
                "accident",
                "collision",
                "mechanical",
                "engine",
                "gearbox",
                "brake",
                "hydraul",
                "suspension",
                "electrical",
                "water leak",
                "oil leak"
            ).any { statusLower.contains(it) } ||
            listOf(
                "退赛",
                "未完赛",
                "事故",
                "碰撞",
                "机械故障",
                "引擎",
                "变速箱",
                "刹车",
                "液压",
                "悬挂",
                "电气"
            ).any { rawStatus.contains(it) } -> DriverTimelineSessionResult("DNF", isDnf = true)
        // This is reached only after the status checks, so an empty position with status "Retired"
        // still gives DNF.
        rawPosition.isBlank() -> null
        // Leading zeros are dropped: "05" becomes "#5".
        rawPosition.toIntOrNull() != null -> DriverTimelineSessionResult("#${rawPosition.toInt()}", isDnf = false)
        rawPosition.startsWith("#") -> DriverTimelineSessionResult(rawPosition, isDnf = false)
        // Input is already uppercased, so "p3" becomes "#3". Unrecognised positions fall through
        // as the original trimmed text, with its case kept.
        rawPosition.startsWith("P") && rawPosition.drop(1).toIntOrNull() != null -> {
            DriverTimelineSessionResult("#${rawPosition.drop(1).toInt()}", isDnf = false)
        }
        else -> DriverTimelineSessionResult(positionText.orEmpty().trim(), isDnf = false)
    }
}
