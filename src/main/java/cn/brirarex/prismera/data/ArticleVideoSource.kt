package cn.brirarex.prismera.data

/**
 * 文章视频地址：优先小程序版地址，其次完整地址；两者皆空表示无视频（null）。
 */
object ArticleVideoSource {
    fun resolve(videoUrlMiniprogram: String, videoUrlFull: String): String? =
        // Blank counts as missing, so whitespace alone never creates a player.
        listOf(videoUrlMiniprogram, videoUrlFull).firstOrNull { it.isNotBlank() }
}
