/*
 * Turns weather codes into condition text. OpenWeather ids are first folded onto WMO codes, and
 * weatherCondition then maps a WMO code to one of thirteen labels in Chinese, Japanese or English.
 * E.g. id 804 gives code 3, then index 3, which reads "Overcast".
 */
package com.daltavan.f1.data.weather

/** OpenWeather condition id → WMO weather code; null for ids outside the OpenWeather groups. */
fun mapOpenWeatherIdToWmoCode(id: Int): Int? = when (id) {
    in 200..232 -> 95
    // The first matching branch wins: 310 and 311 come before the 302..321 range, so 311 gives 53
    // rather than 55.
    300, 310 -> 51
    301, 311 -> 53
    in 302..321 -> 55
    500 -> 61
    501 -> 63
    in 502..504 -> 65
    511 -> 66
    520 -> 80
    521 -> 81
    522, 531 -> 82
    600 -> 71
    601 -> 73
    602 -> 75
    in 611..616 -> 77
    620 -> 85
    621, 622 -> 86
    in 701..781 -> 45
    800 -> 0
    801 -> 1
    802 -> 2
    803, 804 -> 3
    else -> null
}

/** Short condition text for a WMO weather code in the app's language (zh, ja, en). */
fun weatherCondition(code: Int?, localeKey: String): String {
    // Groups codes into a position shared by all three lists; null or an unlisted code, such as 4,
    // falls to 12, the unknown label.
    val index = when (code) {
        0 -> 0
        1 -> 1
        2 -> 2
        3 -> 3
        45, 48 -> 4
        51, 53, 55, 56, 57 -> 5
        61, 63, 65 -> 6
        66, 67 -> 7
        71, 73, 75, 77 -> 8
        80, 81, 82 -> 9
        85, 86 -> 10
        95, 96, 99 -> 11
        else -> 12
    }
    // Keys are matched exactly, so zh_cn or ja-JP get the English list.
    val texts = when (localeKey) {
        "zh" -> ZH_CONDITIONS
        "ja" -> JA_CONDITIONS
        else -> EN_CONDITIONS
    }
    return texts[index]
}

/**
 * All three lists must keep thirteen entries in the same order, since texts[index] reads them by
 * position.
 */
private val EN_CONDITIONS = listOf(
    "Clear", "Mainly clear", "Partly cloudy", "Overcast", "Fog", "Drizzle", "Rain",
    "Freezing rain", "Snow", "Rain showers", "Snow showers", "Thunderstorm", "Unknown",
)
private val ZH_CONDITIONS = listOf(
    "晴", "大部晴朗", "局部多云", "阴", "雾", "毛毛雨", "雨", "冻雨", "雪", "阵雨", "阵雪", "雷暴", "未知",
)
private val JA_CONDITIONS = listOf(
    "晴れ", "おおむね晴れ", "一部曇り", "曇り", "霧", "霧雨", "雨", "着氷性の雨", "雪", "にわか雨", "にわか雪", "雷雨", "不明",
)
