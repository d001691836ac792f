/*
 * Downloads a list of video URLs into a cache one at a time, next to a prefetch-decision logging
 * hook.
 */
package cn.brirarex.prismera.ui.video

import cn.brirarex.prismera.data.VideoCache

internal const val PREFETCH_TAG = "PrismEraPrefetch"

/** Download every target URL into [cache], sequentially. */
internal suspend fun prefetchVideos(targets: List<String>, cache: VideoCache) {
    // An exception thrown by any download ends the loop, so the remaining URLs are not fetched.
    for (url in targets) cache.download(url)
}

fun logPrefetchDecision(
    nonCellular: Boolean,
    prefetchEnabled: Boolean,
    isVideo: Boolean,
    targets: List<String>,
) {
    // No-op.
}
