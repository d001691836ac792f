/*
 * Filters background prefetch candidates for a detail page's neighbors, as pure functions:
 * detailTargets picks which neighbor IDs still need loading, and mediaTargets picks one image and
 * one video URL from a loaded neighbor, leaving permission and quality choice to PlaybackPolicy.
 * Cache and renderability checks are passed in as lambdas.
 */
package cn.brirarex.prismera.data

/**
 * 详情页左右邻居的后台预取候选过滤（纯函数，零 Android 依赖）。
 */
object NeighborPrefetchPolicy {
    /**
     * 邻居预取候选 ID：下一条 + 上一条、去空白去重、剔除已可渲染项与本条自身。
     */
    fun detailTargets(
        currentId: String,
        nextId: String?,
        prevId: String?,
        isRenderable: (String) -> Boolean,
    ): List<String> =
        listOfNotNull(nextId, prevId).map { it.trim() }
            .filter { it.isNotEmpty() && it != currentId && !isRenderable(it) }
            .distinct()

    /** 邻居媒体（图片 + 视频）预取候选。 */
    data class MediaTargets(val imageUrl: String?, val videoUrl: String?)

    /**
     * 图片取首张非空图，否则取非空封面；视频取首个档位按偏好选出的、尚未缓存的 URL。
     * 不允许预取或两者皆无时返回 null。
     */
    fun mediaTargets(
        detail: NoteDetail,
        prefs: PlaybackPrefs,
        nonCellular: Boolean,
        isVideoCached: (String) -> Boolean,
    ): MediaTargets? {
        if (!PlaybackPolicy.canPrefetch(prefs, nonCellular)) return null
        val image = detail.images.firstOrNull { it.isNotEmpty() } ?: detail.cover.takeIf { it.isNotEmpty() }
        // Only tier 0 is tried: if it has no high URL, no video is chosen, even when a low URL
        // exists.
        val videoUrl = detail.highVideoUrlAt(0)?.let { high ->
            PlaybackPolicy.pickVideoUrl(high, detail.lowVideoUrlAt(0), prefs, nonCellular)
                ?.takeUnless(isVideoCached)
        }
        if (image == null && videoUrl == null) return null
        return MediaTargets(imageUrl = image, videoUrl = videoUrl)
    }
}
