/*
 * Holds one note built from a JSON object and derives display values from it: whether it is a
 * video, the aspect ratio to lay out its card with, and which localized IP location to show. from
 * maps snake_case keys onto the fields through JsonObject helpers, and displayRatio falls back to
 * the first entry of the video_ratios JSON array when cover_ratio is not positive.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class NoteItem(
    val id: String,
    val title: String,
    val summary: String,
    val cover: String,
    val coverRatio: Double,
    val mediaType: Int, // 1 图文 2 视频
    val videoUrl: String,
    val videoRatiosRaw: String, // JSON 字符串，可能是 ["1.7778"]
    val likeCount: Int,
    val favoriteCount: Int,
    val commentCount: Int,
    val createDate: String,
    val isTop: Boolean,
    val userId: String,
    val nickName: String,
    val headimgurl: String,
    val ipLocation: String,
    val ipLocationEn: String,
    val ipLocationZhHant: String,
    val locationName: String,
    val isLiked: Boolean,
    val isFavorited: Boolean,
) {
    val isVideo: Boolean get() = mediaType == 2

    val displayRatio: Double
        get() {
            // A non-positive coverRatio defers to the video ratio, and a missing one becomes 0.0;
            // for example, coverRatio 0.0 with videoRatiosRaw ["1.7778"] yields 1.7778.
            val cr = (if (coverRatio > 0) coverRatio else firstVideoRatio()) ?: 0.0
            // Non-positive ratios fall back to square (1.0), and positive ones are floored at 0.5,
            // so a ratio of 0.3 is laid out as 0.5.
            if (cr <= 0) return 1.0
            return cr.coerceAtLeast(0.5)
        }

    private fun firstVideoRatio(): Double? {
        if (videoRatiosRaw.isEmpty()) return null
        return try {
            // Parse errors, a non-array value and a non-numeric first element all yield null
            // instead of throwing.
            val el = Json.parseToJsonElement(videoRatiosRaw)
            (el as? JsonArray)?.firstOrNull()?.let { (it as? JsonPrimitive)?.content?.toDoubleOrNull() }
        } catch (_: Exception) {
            null
        }
    }

    fun ipLocationFor(lang: String): String = when {
        // Traditional Chinese and English tags use their own field but fall back to ipLocation
        // when it is empty; other tags such as "zh-HK" get ipLocation directly.
        lang.startsWith("zh-TW") || lang.startsWith("zh-Hant") ->
            ipLocationZhHant.ifEmpty { ipLocation }
        lang.startsWith("en") ->
            ipLocationEn.ifEmpty { ipLocation }
        else -> ipLocation
    }

    companion object {
        /**
         * media_type defaults to 1 when it is absent, so a note is treated as non-video unless the
         * JSON says otherwise.
         */
        fun from(o: JsonObject) = NoteItem(
            id = o.str("id"),
            title = o.str("title"),
            summary = o.str("summary"),
            cover = o.str("cover"),
            coverRatio = o.double("cover_ratio"),
            mediaType = o.int("media_type", 1),
            videoUrl = o.str("video_url"),
            videoRatiosRaw = o.str("video_ratios"),
            likeCount = o.int("like_count"),
            favoriteCount = o.int("favorite_count"),
            commentCount = o.int("comment_count"),
            createDate = o.str("create_date"),
            isTop = o.bool("is_top"),
            userId = o.str("user_id"),
            nickName = o.str("nick_name"),
            headimgurl = o.str("headimgurl"),
            ipLocation = o.str("ip_location"),
            ipLocationEn = o.str("ip_location_en"),
            ipLocationZhHant = o.str("ip_location_zh_hant"),
            locationName = o.str("location_name"),
            isLiked = o.bool("is_liked"),
            isFavorited = o.bool("is_favorited"),
        )
    }
}
