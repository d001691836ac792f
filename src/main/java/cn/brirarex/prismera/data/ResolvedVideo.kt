/*
 * Pairs a playable URL and quality with an optional cached file.
 */
package cn.brirarex.prismera.data

import java.io.File

data class ResolvedVideo(
    val url: String,
    val localFile: File?,
    val quality: VideoQuality
) {
    val fromCache: Boolean get() = localFile != null
}
