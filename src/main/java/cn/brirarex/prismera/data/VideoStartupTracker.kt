package cn.brirarex.prismera.data

/**
 * 视频起播反馈跟踪器：避免快网络闪 spinner、又避免慢网络长时间黑屏。
 *
 * 决策针对两类状态：[onLoadStart]（开始准备，记 [loadedAtMs]）与 [onReady]（首帧就绪，记 [readyAtMs]）。
 * 每次 UI 调用 [feedback] 判定：
 *  - **起播前**：经过 [spinnerDelayMs] 仍未就绪起 [Feedback.Spinner]，
 *    经过 [slowNetworkMs] 仍未就绪起 [Feedback.SlowNetwork]；否则 [Feedback.None]。
 *  - **起播后**：正在缓冲且未在播 → [Feedback.Spinner]。
 *  - 其余（含未开始加载）→ [Feedback.None]。
 *
 * 写成无 Compose 依赖的纯 Kotlin 类以便单测时间线。
 *
 * @param spinnerDelayMs 起播前经此时长仍未就绪则起 spinner 的延迟（默认 400ms）。
 * @param slowNetworkMs 起播前经此时长仍未就绪则改起"网络较慢"提示的超时（默认 6s）。
 */
class VideoStartupTracker(
    private val spinnerDelayMs: Long = SPINNER_DELAY_MS,
    private val slowNetworkMs: Long = SLOW_NETWORK_MS,
) {
    enum class Feedback { None, Spinner, SlowNetwork }

    private var loadedAtMs: Long? = null
    private var readyAtMs: Long? = null

    /** 开始准备本轮媒体：记 [nowMs] 并清上轮就绪。 */
    fun onLoadStart(nowMs: Long) {
        loadedAtMs = nowMs
        // Clearing readiness sends the new round back to the pre-start branch.
        readyAtMs = null
    }

    /** 首帧就绪：记 [nowMs]。只记首次，重复回调幂等。 */
    fun onReady(nowMs: Long) {
        // Only null-ness of readyAtMs is read, so later calls change nothing.
        if (readyAtMs == null) readyAtMs = nowMs
    }

    /**
     * 取当前该用哪种反馈。
     * @param nowMs 当前时刻
     * @param buffering 是否正在缓冲（仅起播后分支用）
     * @param playing 是否正在播放（仅起播后分支用）
     */
    fun feedback(nowMs: Long, buffering: Boolean, playing: Boolean): Feedback {
        // Before any onLoadStart, buffering and playing are ignored.
        val loaded = loadedAtMs ?: return Feedback.None
        return if (readyAtMs == null) {
            // 起播前：spinner 与慢网络提示互斥，由已等待时长决定。
            val elapsed = nowMs - loaded
            // Larger threshold checked first. With defaults: 300ms elapsed gives None, 1000ms
            // Spinner, 7000ms SlowNetwork.
            when {
                elapsed >= slowNetworkMs -> Feedback.SlowNetwork
                elapsed >= spinnerDelayMs -> Feedback.Spinner
                else -> Feedback.None
            }
        } else if (buffering && !playing) {
            // 起播后卡缓冲。
            Feedback.Spinner
        } else {
            Feedback.None
        }
    }

    /** 本轮是否已起播。 */
    fun hasStarted(): Boolean = readyAtMs != null

    companion object {
        /** 起播前不显示反馈的延迟。 */
        const val SPINNER_DELAY_MS = 400L

        /** 起播前超时，过此仍未就绪改起"网络较慢"提示。 */
        const val SLOW_NETWORK_MS = 6_000L
    }
}
