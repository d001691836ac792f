/*
 * Turns playback preferences and network state into decisions: whether to autoplay, which quality
 * URL to use, what to prefetch, and where to move after a video ends. pickVideoUrl is the core
 * choice. resolveVideo and prefetchTargets build on it, adding cache checks supplied by the
 * caller, and nextIndexAfterEnd handles reaching the end of the list.
 */
package cn.brirarex.prismera.data

import java.io.File

/**
 * 播放策略的**纯函数中枢**。
 *
 * 把"在哪个网络、开什么开关、应该怎么播"的决策与 Android 视图/网络隔离，
 * 只接受可测试的"判定函数"作为参数（例如 cacheLookup），不依赖 Context。
 */
object PlaybackPolicy {

    /** 是否应该自动播放当前可见卡。 */
    fun shouldAutoPlay(prefs: PlaybackPrefs, nonCellular: Boolean): Boolean =
        prefs.autoPlay && (!prefs.wifiOnlyAutoPlay || nonCellular)

    /** 是否允许预缓存下一条视频。 */
    fun canPrefetch(prefs: PlaybackPrefs, nonCellular: Boolean): Boolean =
        prefs.prefetchNext && nonCellular

    /** 选出实际要播/要拉的视频 URL。 */
    fun pickVideoUrl(high: String, low: String?, prefs: PlaybackPrefs, nonCellular: Boolean): String {
        // A null or empty low URL forces high whatever the prefs say, and preferLowAlways
        // overrides the quality setting. Auto picks low only on cellular; for example, Auto with
        // nonCellular false and low "a.mp4" returns low.
        val lowUsable = low?.isNotEmpty() == true
        val useLow = when {
            !lowUsable -> false
            prefs.preferLowAlways -> true
            else -> when (prefs.quality) {
                VideoQuality.High -> false
                VideoQuality.Low -> true
                VideoQuality.Auto -> !nonCellular
            }
        }
        // The !! cannot fail, because useLow is true only when low is non-empty.
        return if (useLow) low!! else high
    }

    /**
     * 解析"要用哪个 URL"；未缓存时在 Auto 模式下**回退**到已缓存的另一档。
     * [cacheLookup] 返回已缓存文件或 null。
     */
    fun resolveVideo(
        high: String,
        low: String?,
        prefs: PlaybackPrefs,
        nonCellular: Boolean,
        cacheLookup: (String) -> File?,
    ): ResolvedVideo {
        val pick = pickVideoUrl(high, low, prefs, nonCellular)
        val quality = qualityOf(pick, high = high, low = low)
        val cached = cacheLookup(pick)
        if (cached != null) return ResolvedVideo(pick, cached, quality)

        // 命中回退：Auto 模式下，优先复用已缓存的另一档
        if (prefs.quality == VideoQuality.Auto && !low.isNullOrEmpty()) {
            // Reached only in Auto mode with a non-empty low URL. If the other tier is also
            // uncached, the original pick is returned with a null file.
            val alt = if (pick == high) low else high
            val altQuality = qualityOf(alt, high = high, low = low)
            val altCached = cacheLookup(alt)
            if (altCached != null) return ResolvedVideo(alt, altCached, altQuality)
        }
        return ResolvedVideo(pick, null, quality)
    }

    fun qualityOf(url: String, high: String, low: String?): VideoQuality {
        // With no low URL, every URL counts as High. Otherwise only an exact match with low is
        // Low, and any other URL is High, even one matching neither.
        if (low.isNullOrEmpty()) return VideoQuality.High
        return if (url == low) VideoQuality.Low else VideoQuality.High
    }

    /**
     * 决定要预缓存哪些视频 URL（currentIndex 当前条及下一条）。
     * [isCached] 用于过滤已缓存项。
     */
    fun prefetchTargets(
        videos: List<String>,
        videosLow: List<String>,
        currentIndex: Int,
        prefs: PlaybackPrefs,
        nonCellular: Boolean,
        isCached: (String) -> Boolean,
    ): List<String> {
        // Only the current and next index are considered. Duplicates collapse when both resolve to
        // the same URL and cached URLs are dropped, so the result holds zero to two entries.
        if (!canPrefetch(prefs, nonCellular)) return emptyList()
        return listOfNotNull(
            resolvedOrNull(videos, videosLow, prefs, nonCellular, currentIndex),
            resolvedOrNull(videos, videosLow, prefs, nonCellular, currentIndex + 1),
        )
            .distinct()
            .filterNot(isCached)
    }

    private fun resolvedOrNull(
        videos: List<String>, videosLow: List<String>, prefs: PlaybackPrefs,
        nonCellular: Boolean, index: Int,
    ): String? {
        // An out-of-range index or an empty high entry gives null, so currentIndex + 1 past the
        // end adds nothing. An empty low entry is treated as absent.
        val high = videos.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: return null
        val low = videosLow.getOrNull(index)?.takeIf { it.isNotEmpty() }
        return pickVideoUrl(high, low, prefs, nonCellular)
    }

    /**
     * 连播（自动滑到下一条）的"下一个索引"决策。
     * - 不在连播模式：永远不自动滑走。
     * - 最后一条：连播且多于一条时根据 loop 决定从头循环；否则不移动。
     */
    fun nextIndexAfterEnd(
        currentIndex: Int,
        count: Int,
        prefs: PlaybackPrefs,
        continuousPlayActive: Boolean,
    ): Int? {
        if (count <= 0) return null
        val next = currentIndex + 1
        return when {
            // Before the last item, advancing requires continuous play; otherwise the player stays
            // put.
            next < count -> if (continuousPlayActive) next else null
            // Example: with count 5 and index 4, continuous play and loop return 0. With count 1
            // the result is null, so a single video never wraps to itself.
            continuousPlayActive && prefs.loop && count > 1 -> 0
            else -> null
        }
    }
}
