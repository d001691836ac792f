package cn.brirarex.prismera.data

/**
 * 播放相关偏好：自动播放、默认静音、循环播放、仅 Wi-Fi 自动播放、连续播放、清晰度、倍速、始终流畅、预取下一条。
 */
data class PlaybackPrefs(
    val autoPlay: Boolean = true,
    val defaultMuted: Boolean = false,
    val loop: Boolean = false,
    val wifiOnlyAutoPlay: Boolean = false,
    /** 连续播放，默认关闭。 */
    val continuousPlay: Boolean = false,

    /** 清晰度偏好；默认 [VideoQuality.Auto]。 */
    val quality: VideoQuality = VideoQuality.Auto,
    /** 播放速率；默认 [VideoRate.Normal]。 */
    val rate: VideoRate = VideoRate.Normal,
    /** 始终流畅。默认 `false`。 */
    val preferLowAlways: Boolean = false,
    /** 预取下一条播放地址，默认 `true`。 */
    val prefetchNext: Boolean = true,
)
