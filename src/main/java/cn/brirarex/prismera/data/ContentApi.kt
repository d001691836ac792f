/*
 * Wraps ApiClient calls for article, page, note and advice content. Each read builds a parameter
 * map and sends it to a named endpoint with client.call. It then turns a JSON array or object
 * result into model objects through their from factories, and any other result shape becomes an
 * empty list or null. Article, detail and page reads all share miniprogram_read_list and differ
 * only in the applicants value and the table. The only state is the injected client, and no call
 * depends on another having run first.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Article, note and advice content reads. Articles go through the gateway's generic
 * `miniprogram_read_list` endpoint.
 */
class ContentApi(private val client: ApiClient = ApiClient()) {

    /**
     * Lists articles of [table].
     *
     * @param firstPage sends `applicants=index` instead of `read_list`.
     * @param discipline discipline filter; ignored when [onlyVideo] is set.
     * @param onlyVideo true adds `is_video=1`.
     */
    suspend fun readList(
        table: String = TABLE_NEWS,
        page: Int = 1,
        step: Int = 20,
        firstPage: Boolean = page <= 1,
        discipline: String? = null,
        onlyVideo: Boolean = false,
        id: String? = null,
        query: String? = null,
    ): List<ReadItem> {
        // firstPage defaults to page <= 1, so page 1 sends applicants=index and page 2 sends
        // read_list unless the caller overrides it.
        val params = buildMap<String, Any> {
            put("applicants", if (firstPage) "index" else "read_list")
            put("table", table)
            put("page", page)
            put("step", step)
            put("order", "create_date")
            put("channel", CHANNEL)
            put("blockmedia", "false")
            // The video flag wins over the discipline filter: with onlyVideo=true and
            // discipline="math", only is_video=1 is sent.
            if (onlyVideo) {
                put("is_video", 1)
            } else if (discipline != null) {
                put("discipline", discipline)
            }
            if (id != null) put("id", id)
            // A blank query is left out entirely, and "  math " is sent as "math".
            if (query != null && query.isNotBlank()) put("q", query.trim())
        }
        // Any result that is not a JSON array, null included, gives an empty list, and array
        // elements that are not objects are skipped.
        val arr = client.call("miniprogram_read_list", params) as? JsonArray ?: return emptyList()
        return arr.filterIsInstance<JsonObject>().map { ReadItem.from(it) }
    }

    /** Fetches a single article by id. */
    suspend fun readDetail(id: String, table: String = TABLE_NEWS): ReadItem? {
        val params = mapOf<String, Any>(
            "applicants" to "read",
            "table" to table,
            "id" to id,
            "count" to 1,
        )
        // Only the first object element is used, and a non-array or empty result gives null.
        val arr = client.call("miniprogram_read_list", params) as? JsonArray ?: return null
        return arr.filterIsInstance<JsonObject>().firstOrNull()?.let(ReadItem::from)
    }

    /**
     * Fetches an article by id using `applicants=demo1`. A blank id gives null without a request.
     */
    suspend fun articleById(
        id: String,
        table: String = TABLE_NEWS,
    ): ReadItem? {
        // Returning before the request means a blank id never reaches the server.
        if (id.isBlank()) return null
        val params = mapOf<String, Any>(
            "applicants" to "demo1",
            "table" to table,
            "id" to id,
        )
        val arr = client.call("miniprogram_read_list", params) as? JsonArray ?: return null
        return arr.filterIsInstance<JsonObject>().firstOrNull()?.let(ReadItem::from)
    }

    suspend fun noteDetail(id: String): NoteDetail? {
        val params = mapOf<String, Any>("id" to id)
        // A result that is not a JSON object gives null, so callers cannot tell an empty reply
        // from a missing note.
        val obj = client.call("app_note_detail", params) as? JsonObject ?: return null
        return NoteDetail.from(obj)
    }

    suspend fun noteAdjacent(id: String, dir: String, discipline: String? = null): AdjacentNote? {
        val params = buildMap<String, Any> {
            put("id", id)
            put("dir", dir)
            // The discipline filter is omitted when it is null, empty or the DISCIPLINE_ANY
            // marker, so "_x_" means the same as no filter; dir is passed through unchanged.
            if (!discipline.isNullOrEmpty() && discipline != DISCIPLINE_ANY) {
                put("discipline", discipline)
            }
        }
        val obj = client.call("app_note_adjacent", params) as? JsonObject ?: return null
        return AdjacentNote.from(obj)
    }

    /** Fetches an entry of the `page` table by id. */
    suspend fun pageContent(id: Int): ReadItem? {
        // Unlike the other lookups, the id here is an Int and the table is fixed to "page".
        val params = mapOf<String, Any>(
            "applicants" to "page",
            "table" to "page",
            "id" to id,
            "count" to 1,
        )
        val arr = client.call("miniprogram_read_list", params) as? JsonArray ?: return null
        return arr.filterIsInstance<JsonObject>().firstOrNull()?.let(ReadItem::from)
    }

    /** Lists advice entries. */
    suspend fun adviceList(page: Int = 1, step: Int = 20, id: String? = null, query: String? = null): List<AdviceItem> {
        val params = buildMap<String, Any> {
            put("page", page)
            put("step", step)
            if (id != null) put("id", id)
            // Same query rule as readList: blank queries are dropped and others are trimmed before
            // being sent as q.
            if (query != null && query.isNotBlank()) put("q", query.trim())
        }
        val arr = client.call("miniprogram_advice_list", params) as? JsonArray ?: return emptyList()
        return arr.filterIsInstance<JsonObject>().map { AdviceItem.from(it) }
    }

    /** Submits a new advice question. */
    suspend fun submitAdvice(
        nickName: String,
        question: String,
        gender: Int,
        from: String = "",
        email: String = "",
    ) {
        // Every submission is tagged with SOURCE_ANDROID, and an empty from or email is still sent
        // as an empty string.
        client.confirm(
            "miniprogram_advice_save",
            mapOf(
                "xm" to nickName,
                "gender" to gender,
                "Nfrom" to from,
                "email" to email,
                "nr" to question,
                "source" to SOURCE_ANDROID,
            ),
        )
    }

    /** Looks up a single advice entry by id through the advice list endpoint. */
    suspend fun adviceById(id: String): AdviceItem? = adviceList(page = 1, step = 1, id = id).firstOrNull()

    suspend fun noteList(page: Int = 1, step: Int = 20, keyword: String? = null): List<NoteItem> {
        val params = buildMap<String, Any> {
            put("page", page)
            put("step", step)
            // Notes filter on a keyword parameter rather than q; null or blank keywords are
            // dropped and others are trimmed.
            if (!keyword.isNullOrBlank()) put("keyword", keyword.trim())
        }
        val arr = client.call("app_note_list", params) as? JsonArray ?: return emptyList()
        return arr.filterIsInstance<JsonObject>().map(NoteItem::from)
    }

    /**
     * Parses a JSON array of numbers into a list of doubles, skipping non-numeric entries.
     * Returns an empty list if missing or malformed.
     */
    internal fun parseRatios(raw: String): List<Double> {
        // Only the empty string skips parsing; whitespace or invalid JSON throws inside the try
        // and also ends as an empty list.
        if (raw.isEmpty()) return emptyList()
        return try {
            val arr = Json.parseToJsonElement(raw) as? JsonArray ?: return emptyList()
            arr.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        // Columns / special ids the server understands.
        const val CHANNEL = 1
        const val TABLE_INDEX = "index"
        const val TABLE_NEWS = "news"
        /**
         * Marker noteAdjacent treats as no discipline filter.
         */
        const val DISCIPLINE_ANY = "_x_"
        const val SOURCE_IOS = 4
        const val SOURCE_ANDROID = 5
    }
}
