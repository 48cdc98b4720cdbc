/*
 * Maps a circuit id and circuit name to one of the bundled artwork tokens, or to null when nothing
 * matches. resolve tries each non-null input in turn, id first. For each input it normalizes the
 * text and checks the Spain special case. It then accepts the first F1EntityCatalog resource-name
 * candidate that names a known token, and finally falls back to alias matching on the normalized
 * text. The first input that yields a match wins, so the name is used only when the id produces
 * none.
 */
package com.daltavan.f1.feature.circuitartwork

import com.daltavan.f1.design.F1EntityCatalog
import java.text.Normalizer
import java.util.Locale

object BundledCircuitModels {
    /**
     * Every key in fallbackAliases is also in this set, so resolve only ever returns a member of
     * it.
     */
    val tokens = setOf(
        "mexico_city", "las_vegas", "losail", "yas_marina", "interlagos",
        "cota", "singapore", "sepang", "baku", "madrid",
        "barcelona", "monza", "hungaroring", "zandvoort", "silverstone",
        "spa", "shanghai", "suzuka", "albert_park", "red_bull_ring",
        "montreal", "monaco", "miami",
    )

    /**
     * firstOrNull takes the first entry with any matching alias, so when a name contains aliases
     * of several circuits, the earlier entry wins.
     */
    private val fallbackAliases = listOf(
        "montreal" to listOf("montreal", "canada", "canadiangrandprix", "villeneuve", "加拿大", "蒙特利尔", "蒙特利爾", "维伦纽夫", "維倫紐夫"),
        "monaco" to listOf("monaco", "trackmonaca", "montecarlo", "摩纳哥", "摩納哥", "蒙特卡洛"),
        "miami" to listOf("miami", "迈阿密", "邁阿密"),
        "mexico_city" to listOf("mexico", "rodriguez", "mexicocity", "hermanosrodriguez", "墨西哥"),
        "las_vegas" to listOf("vegas", "lasvegas", "拉斯维加斯", "拉斯維加斯"),
        "losail" to listOf("losail", "lusail", "qatar", "卡塔尔", "卡塔爾", "卢赛尔", "盧賽爾"),
        "yas_marina" to listOf("yasmarina", "abudhabi", "uae", "阿布扎比", "亚斯湾", "亞斯灣"),
        "interlagos" to listOf("interlagos", "saopaulo", "josecarlospace", "brazil", "圣保罗", "聖保羅", "英特拉格斯"),
        "cota" to listOf("cota", "austin", "americas", "usa", "unitedstates", "美国大奖赛", "美國大獎賽", "奥斯汀", "奧斯汀", "美洲赛道", "美洲賽道"),
        "singapore" to listOf("singapore", "marinabay", "新加坡", "滨海湾", "濱海灣"),
        "sepang" to listOf("bahrain", "sakhir", "sepang", "巴林", "雪邦", "萨基尔", "薩基爾"),
        "baku" to listOf("baku", "azerbaijan", "阿塞拜疆", "巴库", "巴庫"),
        "barcelona" to listOf("barcelona", "catalunya", "spainbar", "巴塞罗那", "巴塞羅那", "加泰罗尼亚", "加泰羅尼亞", "奥迪西班牙", "奧迪西班牙", "audispanish", "audispain"),
        "madrid" to listOf("madrid", "madring", "spanishgrandprix", "西班牙", "马德里", "馬德里"),
        "monza" to listOf("monza", "italy", "italiangrandprix", "意大利", "蒙扎"),
        "hungaroring" to listOf("hungaroring", "hungary", "budapest", "hungariangrandprix", "匈牙利", "匈格罗宁", "匈格羅寧"),
        "zandvoort" to listOf("zandvoort", "netherlands", "dutchgrandprix", "荷兰", "荷蘭", "赞德沃特", "贊德沃特"),
        "silverstone" to listOf("silverstone", "greatbritain", "unitedkingdom", "britishgrandprix", "uk", "英国", "英國", "银石", "銀石"),
        "spa" to listOf("spa", "spafrancorchamps", "belgium", "belgiangrandprix", "比利时", "比利時", "斯帕"),
        "shanghai" to listOf("shanghai", "china", "chinesegrandprix", "中国", "中國", "上海"),
        "suzuka" to listOf("suzuka", "japan", "japanesegrandprix", "日本", "铃鹿", "鈴鹿"),
        "albert_park" to listOf("albertpark", "melbourne", "australia", "澳大利亚", "澳大利亞", "阿尔伯特", "阿爾伯特", "墨尔本", "墨爾本"),
        "red_bull_ring" to listOf("redbullring", "spielberg", "austria", "austriangrandprix", "奥地利", "奧地利", "红牛环", "紅牛環"),
    )

    // Aliases that must match the whole normalized name rather than a substring.
    private val exactAliases = setOf(
        "trackmonaca", "mexico", "rodriguez", "vegas", "uae", "brazil", "cota", "usa", "spainbar",
        "italy", "uk", "spa", "china", "japan", "austria",
    )

    /**
     * Catalog candidates are built from the raw input, while the alias checks use the normalized
     * form.
     */
    fun resolve(circuitId: String?, circuitName: String?): String? {
        listOfNotNull(circuitId, circuitName).forEach { raw ->
            // Lowercase, strip diacritics and drop everything but letters and digits.
            val normalized = raw.lowercase(Locale.ROOT)
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("\\p{M}+"), "")
                .replace(Regex("[^\\p{L}\\p{N}]+"), "")
            // This is a whole-string test, so "Spain" becomes "spain" and maps to madrid, but a
            // longer string like "spainbar" is not caught here.
            if (normalized in setOf("spain", "spanishgp")) return "madrid"
            F1EntityCatalog.trackResourceNameCandidates(raw, null).forEach { candidate ->
                val token = candidate.removePrefix("track_")
                if (token in tokens) return token
                // "monaca" is not in tokens, so it needs its own mapping.
                if (token == "monaca") return "monaco"
            }
            // Any other alias may match as a substring of the normalized text, so "Circuit de
            // Barcelona-Catalunya" becomes "circuitdebarcelonacatalunya" and matches "barcelona".
            // Exact aliases stop short words from matching inside unrelated names:
            // "spanishgrandprix" contains "spa" but is not equal to it.
            fallbackAliases.firstOrNull { (_, aliases) ->
                aliases.any { alias ->
                    if (alias in exactAliases) normalized == alias else normalized.contains(alias)
                }
            }?.let { return it.first }
        }
        // This is reached when both inputs are null or neither one matches anything.
        return null
    }
}
