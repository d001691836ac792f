/*
 * Models one article built from a JSON object. The companion factory reads each field by key.
 * Accessors then pick a language variant of the title or body, resolve a video URL, or test the
 * app path. Empty variants fall back to the base field.
 */
package cn.brirarex.prismera.data

import kotlinx.serialization.json.JsonObject

data class ReadItem(
    val id: String,
    val title: String,
    val titleEn: String,
    val titleZhHant: String,
    val subtitle: String,
    val pic: String,
    val createDate: String,
    val createDateCn: String,
    val hitCount: Int,
    val likeCount: Int,
    val favoriteCount: Int,
    val isLiked: Boolean,
    val isFavorited: Boolean,
    val isVideo: Boolean,
    val isTop: Boolean,
    val videoUrlMiniprogram: String,
    val videoUrlFull: String,
    val miniprogramAppPath: String,
    val content: String,
    val contentEn: String,
    val contentZhHant: String,
    val imgPageUrls: List<String>
) {
    /**
     * Computed on each read rather than stored, so it always follows the current two video URL
     * fields.
     */
    val articleVideoUrl: String?
        get() = ArticleVideoSource.resolve(videoUrlMiniprogram, videoUrlFull)

    /**
     * Traditional-Chinese tags are checked before "en". Any other tag, such as "zh-CN", takes the
     * first non-empty of title, titleEn and titleZhHant.
     */
    fun titleFor(lang: String): String = when {
        lang.startsWith("zh-TW") || lang.startsWith("zh-Hant") -> titleZhHant.ifEmpty { title }
        lang.startsWith("en") -> titleEn.ifEmpty { title }
        else -> title.ifEmpty { titleEn.ifEmpty { titleZhHant } }
    }

    /**
     * Unlike titleFor, the default branch has no fallback, so an empty content stays empty.
     */
    fun contentFor(lang: String): String = when {
        lang.startsWith("zh-TW") || lang.startsWith("zh-Hant") -> contentZhHant.ifEmpty { content }
        lang.startsWith("en") -> contentEn.ifEmpty { content }
        else -> content
    }

    /** True when the mini-program app path points to a static page. */
    fun isStaticPage(): Boolean {
        // Matches the substring anywhere in the path, not only at the start.
        return miniprogramAppPath.contains("page/page")
    }

    companion object {
        /**
         * Image pages come from imgpage_1_url through imgpage_10_url in order, with empty values
         * dropped, so there are at most 10.
         */
        fun from(o: JsonObject) = ReadItem(
            id = o.str("id"),
            title = o.str("title"),
            titleEn = o.str("title_en"),
            titleZhHant = o.str("title_zh_hant"),
            subtitle = o.str("subtitle"),
            pic = o.str("pic"),
            createDate = o.str("create_date"),
            createDateCn = o.str("create_date_cn"),
            hitCount = o.int("hit_count"),
            likeCount = o.int("like_count"),
            favoriteCount = o.int("favorite_count"),
            isLiked = o.bool("is_liked"),
            isFavorited = o.bool("is_favorited"),
            isVideo = o.bool("is_video"),
            isTop = o.bool("is_top"),
            videoUrlMiniprogram = o.str("airdiode_video_url_miniprogram"),
            videoUrlFull = o.str("airdiode_video_url"),
            miniprogramAppPath = o.str("miniprogramapp_path"),
            content = o.str("content"),
            contentEn = o.str("content_en"),
            contentZhHant = o.str("content_zh_hant"),
            imgPageUrls = (1..10).map { o.str("imgpage_${it}_url") }.filter { it.isNotEmpty() }
        )
    }
}
