/*
 * Maps free-form circuit, race or country text to one of seven hero colour pairs by matching
 * normalised keywords. The companion's resolve normalises each input string and scans the ordered
 * keyword groups, returning the first palette that matches. CircuitHeroTheme turns the chosen pair
 * into Compose colours. Input that matches nothing falls back to Japan.
 */
package com.daltavan.f1.design

import java.text.Normalizer

/**
 * Each entry holds a mid and a deep colour as fully opaque 0xAARRGGBB Long values.
 */
internal enum class CircuitHeroPalette(
    val midArgb: Long,
    val deepArgb: Long,
) {
    Australia(
        midArgb = 0xFFFFD900,
        deepArgb = 0xFFD58F00,
    ),
    Japan(
        midArgb = 0xFFFFC300,
        deepArgb = 0xFF940A1B,
    ),
    Hungary(
        midArgb = 0xFFACD202,
        deepArgb = 0xFF00683E,
    ),
    Miami(
        midArgb = 0xFF0070EF,
        deepArgb = 0xFF042850,
    ),
    Belgium(
        midArgb = 0xFFDCC515,
        deepArgb = 0xFFA0911E,
    ),
    Netherlands(
        midArgb = 0xFFF3B600,
        deepArgb = 0xFFAA5200,
    ),
    Qatar(
        midArgb = 0xFFE30189,
        deepArgb = 0xFF600E28,
    );

    companion object {
        // 列表顺序即匹配优先级：先命中的分组胜出。
        private val groups: List<Pair<CircuitHeroPalette, List<String>>> = listOf(
            Australia to listOf(
                "albertpark", "australia", "melbourne", "澳大利亚", "澳洲", "阿尔伯特公园",
            ),
            Japan to listOf(
                "suzuka", "japan", "shanghai", "china",
                "montreal", "villeneuve", "canada", "canadian",
                "monaco", "montecarlo",
                "barcelona", "catalunya", "spanish", "spain",
                "redbullring", "austria",
                "madring", "madrid",
                "singapore", "marinabay",
                "bahrain", "jeddah", "saudiarabia",
                "日本", "铃鹿", "中国", "上海", "加拿大", "摩纳哥",
                "西班牙", "奥地利", "新加坡", "巴林", "吉达",
            ),
            Hungary to listOf(
                "hungaroring", "hungary", "hungarian", "imola", "emiliaromagna",
                "monza", "italian", "baku", "azerbaijan",
                "mexico", "rodriguez", "interlagos", "saopaulo", "brazil", "brazilian",
                "yasmarina", "abudhabi",
                "匈牙利", "亨格罗宁", "匈格罗宁", "伊莫拉", "蒙扎", "巴库", "墨西哥",
                "英特拉格斯", "圣保罗", "巴西", "阿布扎比", "亚斯湾", "亚斯码头",
            ),
            Miami to listOf(
                "miami", "cota", "americas", "unitedstates", "usa", "austin",
                "silverstone", "lasvegas", "vegas", "greatbritain", "british", "unitedkingdom",
                "迈阿密", "美洲赛道", "美国", "银石", "英国", "拉斯维加斯",
            ),
            Belgium to listOf(
                "spa", "spafrancorchamps", "trackspa", "belgium", "belgian",
                "比利时", "斯帕",
            ),
            Netherlands to listOf(
                "zandvoort", "netherlands", "dutch",
                "荷兰", "赞德沃特", "赞德福特",
            ),
            Qatar to listOf(
                "losail", "lusail", "qatar",
                "卡塔尔", "卢赛尔", "罗赛尔",
            ),
        )

        fun resolve(
            circuitId: String?,
            circuitName: String?,
            raceName: String? = null,
            countryName: String? = null,
        ): CircuitHeroPalette {
            // Null sources are skipped and the rest are tried in this order, so a match from
            // circuitId wins over any match from countryName.
            for (source in listOfNotNull(circuitId, circuitName, raceName, countryName)) {
                // The raw source is tried before the candidates returned by
                // F1EntityCatalog.trackResourceNameCandidates.
                for (word in listOf(source) + F1EntityCatalog.trackResourceNameCandidates(source, null)) {
                    // Builds the compare key by lowercasing, decomposing, dropping combining marks
                    // and then dropping everything but letters and digits, so "São Paulo" becomes
                    // "saopaulo" and matches Hungary.
                    val key = Normalizer.normalize(word.lowercase(), Normalizer.Form.NFD)
                        .replace("\\p{M}+".toRegex(), "")
                        .replace("[^\\p{L}\\p{N}]+".toRegex(), "")
                    for ((palette, keywords) in groups) {
                        keywords.forEach { keyword ->
                            // 短的纯 ASCII 关键字只做全等匹配，避免误命中
                            val useSubstring = keyword.length > 3 || keyword.any { it.code > 0x7F }
                            if (key == keyword || (useSubstring && key.contains(keyword))) return palette
                        }
                    }
                }
            }
            // Fallback when no key matches, including when every argument is null.
            return Japan
        }
    }
}
