/*
 * Holds a link to a neighbouring note read from a JSON object, tagged with a direction of next or
 * prev.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.JsonObject

data class AdjacentNote(
    val id: String,
    val has: Boolean,
    val dir: String,
) {
    /**
     * Null unless has is true and id is non-empty.
     */
    val adjacentIdOrNull: String?
        get() = id.takeIf { has && it.isNotEmpty() }

    companion object {
        const val DIR_NEXT = "next"
        const val DIR_PREV = "prev"

        fun from(o: JsonObject) = AdjacentNote(
            id = o.str("id"),
            has = o.bool("has"),
            dir = o.str("dir"),
        )
    }
}
