/*
 * Builds an advice entry from a JSON object, mapping short keys to named fields and collecting up
 * to ten related article ids.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.JsonObject

data class AdviceItem(
    val id: String,
    val question: String,
    val answer: String,
    val shareQuestion: String,
    val nickName: String,
    val genderText: String,
    val createDate: String,
    val createDateCn: String,
    val relatedArticleIds: List<String>,
) {
    /**
     * Any non-empty answer counts, even whitespace only.
     */
    fun isAnswered(): Boolean = answer.isNotEmpty()

    val displayName: String
        get() {
            // No separator is added, and a whitespace-only result falls back to nickName.
            val joined = "$nickName$genderText".trim()
            return joined.ifEmpty { nickName }
        }

    companion object {
        fun from(o: JsonObject): AdviceItem {
            // Reads read_id_1 to read_id_10 in order and drops empty, "0" and "Null" values,
            // leaving 0 to 10 ids.
            val ids = (1..10).map { o.str("read_id_$it") }
                .filter { it.isNotEmpty() && it != "0" && it != "Null" }
            return AdviceItem(
                id = o.str("id"),
                question = o.str("nr"),
                answer = o.str("hf"),
                shareQuestion = o.str("share_nr"),
                nickName = o.str("xm"),
                genderText = o.str("gender"),
                createDate = o.str("create_date"),
                createDateCn = o.str("create_date_cn"),
                relatedArticleIds = ids,
            )
        }
    }
}
