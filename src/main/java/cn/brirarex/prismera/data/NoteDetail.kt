/*
 * Turns a JSON object describing a note into an immutable NoteDetail and answers display questions
 * about it. from reads each field by key, and several fields arrive as strings that may hold a
 * JSON array, which the companion's parsers expand into lists. The accessors then choose media
 * URLs, a per-index video ratio, a per-index low-quality URL and a localized location, each
 * falling back to another field when its own value is missing.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class NoteDetail(
    val id: String,
    val title: String,
    val content: String,
    val summary: String,
    val cover: String, // 图片或视频封面
    val coverRatio: Double, // 封面宽高比
    val mediaType: Int, // 2 = 视频笔记
    val images: List<String>, // 图片 url 列表
    val videos: List<String>, // 视频 url 列表（保留 API 原顺序）
    val videosLow: List<String>, // 低清版本，与 videos 严格 1:1 同索引；为空串表示该清晰度缺失
    val videoRatios: List<Double>, // 按 videos 索引的宽高比列表（独立于 coverRatio）
    val createDate: String,
    val edited: Boolean,
    val isTop: Boolean,
    val discipline: String,
    val likeCount: Int,
    val favoriteCount: Int,
    val commentCount: Int,
    val ipLocation: String,
    /** 英文属地；为空串表示缺失 */
    val ipLocationEn: String,
    /** 繁体中文属地；为空串表示缺失 */
    val ipLocationZhHant: String,
    val locationName: String,
) {
    val isVideo: Boolean get() = mediaType == 2

    /**
     * 媒体 URL 列表：
     * - 优先 videos
     * - 其次 images
     * - 回退到 cover 字段
     */
    val mediaUrls: List<String>
        get() = when {
            // Exactly one source wins, with no merging: a note with two videos and three images
            // yields only the two video URLs, and a note with neither but a cover yields a
            // one-element list.
            videos.isNotEmpty() -> videos
            images.isNotEmpty() -> images
            cover.isNotEmpty() -> listOf(cover)
            else -> emptyList()
        }

    /**
     * 第 [index] 个视频的宽高比（比例缺失时回退到 coverRatio，非正数时回退到 1.0）
     */
    fun ratioAt(index: Int): Double {
        // An index past the end of videoRatios falls back to coverRatio; for example, with ratios
        // [1.5] and index 3, coverRatio is used, and if that is zero or negative the result
        // becomes 1.0, so callers never get a non-positive ratio.
        val r = videoRatios.getOrNull(index) ?: coverRatio
        return if (r > 0) r else 1.0
    }

    /**
     * 高清 URL：直接取 videos[index]
     */
    fun highVideoUrlAt(index: Int): String? = videos.getOrNull(index)

    /**
     * 低清 URL：
     * - 索引同步 videos[index]；
     * - 字段缺失或空串时返回 null
     */
    fun lowVideoUrlAt(index: Int): String? {
        // Both an index out of range and an empty placeholder produce null, so callers can fall
        // back to highVideoUrlAt for the same index.
        val s = videosLow.getOrNull(index)
        return if (s.isNullOrEmpty()) null else s
    }

    /**
     * 按语言取属地字符串：
     * - 繁体中文与英文字段为空串时回退到 [ipLocation]
     * - 其他语言直接取 [ipLocation]
     */
    fun ipLocationFor(lang: String): String =
        when {
            // These are plain prefix matches, so "zh-Hant-HK" takes the traditional-Chinese field
            // while "zh-HK" falls through to ipLocation.
            lang.startsWith("zh-TW") || lang.startsWith("zh-Hant") -> ipLocationZhHant.ifEmpty { ipLocation }
            lang.startsWith("en") -> ipLocationEn.ifEmpty { ipLocation }
            else -> ipLocation
        }

    companion object {
        /**
         * Builds the note field by field; media_type defaults to 1 when absent, so a note is a
         * video only when the key explicitly holds 2.
         */
        fun from(o: JsonObject): NoteDetail {
            // videos 为空时回退到 video_url 单元素
            val videos = parseStringArray(o.str("videos"))
                .ifEmpty { o.str("video_url").takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList() }
            return NoteDetail(
                id = o.str("id"),
                title = o.str("title"),
                content = o.str("content"),
                summary = o.str("summary"),
                cover = o.str("cover"),
                coverRatio = o.double("cover_ratio"),
                mediaType = o.int("media_type", 1),
                images = parseStringArray(o.str("images")),
                videos = videos,
                videosLow = parseAlignedStringArray(o.str("videos_low")),
                videoRatios = parseDoubleArray(o.str("video_ratios")),
                createDate = o.str("create_date"),
                edited = o.bool("edited"),
                isTop = o.bool("is_top"),
                discipline = o.str("discipline"),
                likeCount = o.int("like_count"),
                favoriteCount = o.int("favorite_count"),
                commentCount = o.int("comment_count"),
                ipLocation = o.str("ip_location"),
                ipLocationEn = o.str("ip_location_en"),
                ipLocationZhHant = o.str("ip_location_zh_hant"),
                locationName = o.str("location_name"),
            )
        }

        /**
         * Drops empty entries, so JSON nulls and non-primitive elements vanish and the list may be
         * shorter than the raw array.
         */
        internal fun parseStringArray(raw: String): List<String> =
            parseAlignedStringArray(raw).filter { it.isNotEmpty() }

        /** 同 [parseStringArray]，但保留空串占位，用于 videos_low 与 videos 严格 1:1 对齐 */
        internal fun parseAlignedStringArray(raw: String): List<String> {
            // A non-blank value that does not start with "[" is taken as one bare entry, for
            // example "a.mp4" becomes ["a.mp4"].
            if (raw.isBlank()) return emptyList()
            val str = raw.trim()
            if (!str.startsWith("[")) {
                return if (str.isNotEmpty()) listOf(str) else emptyList()
            }
            return try {
                // Malformed JSON is caught below and yields an empty list instead of failing the
                // whole note; for example, ["a",null,{}] gives ["a","",""].
                val arr = Json.parseToJsonElement(str) as? JsonArray ?: return emptyList()
                // Elements that aren't primitives, and JSON nulls, become "" placeholders, so each
                // index still lines up with videos.
                arr.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
            } catch (e: Exception) {
                emptyList()
            }
        }

        /**
         * Entries that do not parse as numbers are dropped, for example ["1.5","x"] gives [1.5].
         */
        internal fun parseDoubleArray(raw: String): List<Double> =
            parseStringArray(raw).mapNotNull { it.toDoubleOrNull() }
    }
}
