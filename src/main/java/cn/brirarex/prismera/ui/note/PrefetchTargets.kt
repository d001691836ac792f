package cn.brirarex.prismera.ui.note

import cn.brirarex.prismera.data.VideoCache
import cn.brirarex.prismera.ui.video.prefetchVideos

/**
 * Download [targets] into the video cache as one batch, best effort.
 */
suspend fun prefetchTargets(targets: List<String>, cache: VideoCache) = prefetchVideos(targets, cache)
