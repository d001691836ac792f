package cn.brirarex.prismera.ui.note

import cn.brirarex.prismera.data.VideoCache
import cn.brirarex.prismera.ui.video.prefetchVideos

/**
 * Kick off background prefetch of a single [url] so it's cached before the user
 * opens it.
 */
suspend fun prefetchUrl(
    url: String,
    cache: VideoCache,
) = prefetchVideos(listOf(url), cache)
