package cn.brirarex.prismera.ui.note

import cn.brirarex.prismera.data.VideoCache

/** Which urls aren't in [cache] yet. */
fun urlsToPrefetch(
    urls: List<String>,
    cache: VideoCache,
): List<String> = urls.filterNot(cache::isCached)
