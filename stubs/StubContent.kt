// STAND-IN, test code only: the content commands of the stand-in server (StubServer) that replaces the
// PrismEra content gateway in tests. Not the real server; it answers from the data files in
// stubs/data/ (see stubs/README.md).
package cn.brirarex.prismera.stubs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers `command_type` + form fields with the gateway envelope
 * `{"api":[{"succeed":"1","result":...}]}`, or `{"api":[{"succeed":"0","msg_debug":...}]}` on an
 * error. Lists are newest first by `create_date` (notes: pinned first), paged by `page` (1-based) and
 * `step` (default 20).
 */
internal class StubContent {
    private val articles = load("articles.json").sortedByDescending { it.text("create_date") }
    private val pages = load("pages.json")
    private val notes = load("notes.json")
        .sortedWith(compareByDescending<JsonObject> { it.text("is_top") == "1" }.thenByDescending { it.text("create_date") })
    private val questions = load("questions.json").sortedByDescending { it.text("create_date") }

    /** Questions stored by `miniprogram_advice_save`, oldest first. */
    val saved = CopyOnWriteArrayList<JsonObject>()

    fun handle(f: Map<String, String>): JsonObject = try {
        ok(
            when (val cmd = f["command_type"].orEmpty()) {
                "miniprogram_read_list" -> readList(f)
                "app_note_list" -> noteList(f)
                "app_note_detail" -> notes.firstOrNull { it.text("id") == f["id"] }
                    ?: throw Failure("笔记不存在或不可见")
                "app_note_adjacent" -> noteAdjacent(f)
                "miniprogram_advice_list" -> adviceList(f)
                "miniprogram_advice_save" -> adviceSave(f)
                else -> throw Failure("unknown command_type: $cmd")
            },
        )
    } catch (e: Failure) {
        buildJsonObject { put("api", buildJsonArray { add(buildJsonObject { put("succeed", "0"); put("msg_debug", e.message) }) }) }
    }

    private fun readList(f: Map<String, String>): JsonElement {
        val applicants = f["applicants"].orEmpty()
        val rows = if (applicants == "page" || f["table"] == "page") pages else articles
        return when (applicants) {
            // One entry by id; an unknown id gives an empty array.
            "read", "demo1", "page" -> JsonArray(rows.filter { it.text("id") == f["id"] }.take(1))
            "index", "read_list" -> {
                val q = f["q"]?.trim().orEmpty()
                JsonArray(
                    rows.asSequence()
                        .filter { f["id"] == null || it.text("id") == f["id"] }
                        .filter { f["discipline"].isNullOrEmpty() || it.text("discipline") == f["discipline"] }
                        .filter { f["is_video"] != "1" || it.text("is_video") == "1" }
                        .filter { q.isEmpty() || listOf("title", "title_en", "subtitle", "content").any { k -> plain(it.text(k)).contains(q, ignoreCase = true) } }
                        .toList().page(f),
                )
            }
            else -> throw Failure("unknown applicants: $applicants")
        }
    }

    private fun noteList(f: Map<String, String>): JsonElement {
        val kw = f["keyword"]?.trim().orEmpty()
        return JsonArray(
            notes.filter { kw.isEmpty() || listOf("title", "summary", "content").any { k -> it.text(k).contains(kw, ignoreCase = true) } }
                .page(f)
                // The list carries the card fields only; the media lists come with app_note_detail.
                .map { JsonObject(it - setOf("content", "images", "videos", "videos_low")) },
        )
    }

    /** Neighbour in list order (pinned first, then newest first), within [discipline] when sent. */
    private fun noteAdjacent(f: Map<String, String>): JsonElement {
        val dir = f["dir"].orEmpty()
        if (dir != "next" && dir != "prev") throw Failure("dir must be next or prev")
        val d = f["discipline"]
        val list = notes.filter { d.isNullOrEmpty() || it.text("discipline") == d }
        val i = list.indexOfFirst { it.text("id") == f["id"] }
        val n = if (i < 0) null else list.getOrNull(if (dir == "next") i + 1 else i - 1)
        return buildJsonObject {
            put("id", n?.text("id").orEmpty())
            put("has", n != null)
            put("dir", dir)
        }
    }

    private fun adviceList(f: Map<String, String>): JsonElement {
        val q = f["q"]?.trim().orEmpty()
        // Newly saved questions come first, newest first.
        return JsonArray(
            (saved.reversed() + questions)
                .filter { f["id"] == null || it.text("id") == f["id"] }
                .filter { q.isEmpty() || listOf("nr", "hf", "xm").any { k -> it.text(k).contains(q, ignoreCase = true) } }
                .page(f),
        )
    }

    private fun adviceSave(f: Map<String, String>): JsonElement {
        val xm = f["xm"]?.trim().orEmpty()
        val nr = f["nr"]?.trim().orEmpty()
        if (xm.isEmpty() || nr.isEmpty()) throw Failure("称呼和问题不能为空")
        val id = synchronized(saved) {
            val next = ((questions + saved).maxOf { it.text("id").toInt() } + 1).toString()
            val now = LocalDateTime.now()
            saved.add(
                buildJsonObject {
                    put("id", next)
                    put("xm", xm)
                    put("gender", when (f["gender"]) { "1" -> "先生"; "2" -> "女士"; else -> "" })
                    put("Nfrom", f["Nfrom"].orEmpty())
                    put("email", f["email"].orEmpty())
                    put("nr", nr)
                    // Not answered yet.
                    put("hf", "")
                    put("share_nr", nr.take(12))
                    put("source", f["source"].orEmpty())
                    put("create_date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    put("create_date_cn", now.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")))
                    put("read_id_1", "")
                },
            )
            next
        }
        return buildJsonObject { put("id", id) }
    }

    private class Failure(override val message: String) : Exception(message)

    companion object {
        private fun ok(result: JsonElement) = buildJsonObject {
            put("api", buildJsonArray { add(buildJsonObject { put("succeed", "1"); put("result", result) }) })
        }

        private fun load(name: String): List<JsonObject> {
            val text = StubServer::class.java.getResourceAsStream("/stubs/$name")?.use { it.readBytes().decodeToString() }
                ?: error("stand-in data file /stubs/$name is not on the test classpath")
            return Json.parseToJsonElement(text).let { it as JsonArray }.map { it as JsonObject }
        }

        private fun <T> List<T>.page(f: Map<String, String>): List<T> {
            val step = f["step"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
            val page = (f["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            return drop((page - 1) * step).take(step)
        }

        /** A field's text: "" when missing or null. */
        fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()

        /** HTML without its tags, so a search for "p" does not match every `<p>`. */
        private fun plain(html: String) = html.replace(Regex("<[^>]*>"), "")
    }
}
