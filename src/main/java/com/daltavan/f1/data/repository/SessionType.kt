/*
 * Maps free-form session names and types, in English, Chinese or Japanese, onto a fixed set of
 * session kinds. fromRaw normalizes both inputs, joins them into one text and checks keyword
 * groups in a fixed order, so the first group that matches wins. If no keyword matches, only a
 * bare "practice" or "race" type is still mapped; anything else gives null.
 */
package com.daltavan.f1.data.repository

import java.util.Locale

enum class SessionType {
    Practice1,
    Practice2,
    Practice3,
    Qualifying,
    Sprint,
    SprintShootout,
    Race;

    companion object {
        fun fromRaw(sessionType: String?, sessionName: String?): SessionType? {
            val normalizedType = normalize(sessionType)
            // The name comes first and the type after it, so a keyword in either one can match.
            // For example, name "Sprint" with type "Race" gives "sprint race".
            val normalizedName = listOfNotNull(normalize(sessionName), normalizedType).joinToString(" ")

            // Order matters because the checks are substring tests. "sprint qualifying" must reach
            // SprintShootout before the plain "sprint" and "qualifying" checks. "sprint race"
            // returns Sprint before the Race check is reached. Short needles such as "p1" match
            // anywhere in the text.
            return when {
                normalizedName.containsAny("practice 1", "fp1", "p1", "练习赛1", "第一节练习赛", "フリー走行1") -> Practice1
                normalizedName.containsAny("practice 2", "fp2", "p2", "练习赛2", "第二节练习赛", "フリー走行2") -> Practice2
                normalizedName.containsAny("practice 3", "fp3", "p3", "练习赛3", "第三节练习赛", "フリー走行3") -> Practice3
                normalizedName.containsAny("sprint shootout", "sprint qualifying", "冲刺排位赛", "冲刺赛排位赛", "スプリント予選") ->
                    SprintShootout
                normalizedName.containsAny("sprint", "冲刺赛", "スプリント") -> Sprint
                normalizedName.containsAny("qualifying", "qual", "排位赛", "予選") -> Qualifying
                normalizedName.containsAny("race", "grand prix", "正赛", "决赛", "決勝") -> Race
                // A practice type with no number in the name falls back to Practice1.
                normalizedType == "practice" -> Practice1
                normalizedType == "race" -> Race
                else -> null
            }
        }

        /**
         * Null becomes an empty string. Underscores and hyphens become spaces, and runs of
         * whitespace collapse to one space, so " Sprint_Shootout " becomes "sprint shootout".
         */
        private fun normalize(value: String?): String {
            return value
                .orEmpty()
                .trim()
                .lowercase(Locale.ROOT)
                .replace("_", " ")
                .replace("-", " ")
                .replace(Regex("\\s+"), " ")
        }

        private fun String.containsAny(vararg needles: String): Boolean {
            return needles.any { contains(it) }
        }
    }
}
