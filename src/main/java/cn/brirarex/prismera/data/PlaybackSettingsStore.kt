/*
 * Persists playback preferences in a private SharedPreferences file and exposes them, plus a
 * derived muted value, as StateFlows from one lazily created instance. Preferences are read from
 * disk once, at construction. Later, update writes every field back to disk and then recomputes
 * muted. The muted value comes from a session override once setSessionMuted or toggleMuted has
 * run, and from defaultMuted before that. After the override is set, later changes to defaultMuted
 * no longer change the muted value for the life of the instance.
 */
package cn.brirarex.prismera.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 播放设置持久化 + 会话内静音共享。
 *
 * `defaultMuted` 既是默认静音偏好，又（在没有会话内覆盖时）决定当前静音真值。
 * 会话覆盖 [_sessionMutedOverride] 一旦设置，即优先于偏好。
 *
 * [update] 改完偏好并持久化，随后按当前覆盖与偏好重新计算静音真值。
 */
class PlaybackSettingsStore private constructor(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Initializers run top to bottom, so sp must already exist when read() runs here, and _prefs
     * must be filled before the muted state below calls currentMuted.
     */
    private val _prefs = MutableStateFlow(read())
    val prefs: StateFlow<PlaybackPrefs> = _prefs.asStateFlow()

    /**
     * 会话内静音覆盖。`null` = 会话内未操作过静音，真值跟随持久化的 [PlaybackPrefs.defaultMuted]；
     * 设置过一次后由其接管。
     */
    private val _sessionMutedOverride = MutableStateFlow<Boolean?>(null)

    /**
     * The override is still null at this point, so the initial muted value equals the stored
     * defaultMuted.
     */
    private val _mutedState = MutableStateFlow(currentMuted())
    /** 当前静音真值。 */
    val mutedState: StateFlow<Boolean> = _mutedState.asStateFlow()

    private fun currentMuted(): Boolean = _sessionMutedOverride.value ?: _prefs.value.defaultMuted

    /**
     * A missing quality or rate key passes null to parse, and parse's result becomes the value
     * used.
     */
    private fun read(): PlaybackPrefs = PlaybackPrefs(
        autoPlay = sp.getBoolean(KEY_AUTO_PLAY, true),
        defaultMuted = sp.getBoolean(KEY_DEFAULT_MUTED, false),
        loop = sp.getBoolean(KEY_LOOP, false),
        wifiOnlyAutoPlay = sp.getBoolean(KEY_WIFI_ONLY, false),
        continuousPlay = sp.getBoolean(KEY_CONTINUOUS, false),
        quality = VideoQuality.parse(sp.getString(KEY_QUALITY, null)),
        rate = VideoRate.parse(sp.getString(KEY_RATE, null)),
        // 始终流畅 / 预取下一条播放地址：默认 false / true。
        preferLowAlways = sp.getBoolean(KEY_PREFER_LOW, false),
        prefetchNext = sp.getBoolean(KEY_PREFETCH, true),
    )

    /**
     * All nine fields are written on every call, even unchanged ones. apply() commits to disk
     * asynchronously, while the in-memory flows change at once.
     */
    fun update(transform: (PlaybackPrefs) -> PlaybackPrefs) {
        val old = _prefs.value
        val next = transform(old)
        sp.edit()
            .putBoolean(KEY_AUTO_PLAY, next.autoPlay)
            .putBoolean(KEY_DEFAULT_MUTED, next.defaultMuted)
            .putBoolean(KEY_LOOP, next.loop)
            .putBoolean(KEY_WIFI_ONLY, next.wifiOnlyAutoPlay)
            .putBoolean(KEY_CONTINUOUS, next.continuousPlay)
            .putString(KEY_QUALITY, next.quality.raw)
            .putString(KEY_RATE, next.rate.raw)
            .putBoolean(KEY_PREFER_LOW, next.preferLowAlways)
            .putBoolean(KEY_PREFETCH, next.prefetchNext)
            .apply()
        // _prefs must be set before currentMuted runs. For example, with no override, changing
        // defaultMuted from false to true makes muted true, but with an override of false, muted
        // stays false.
        _prefs.value = next
        // 无会话覆盖时，静音真值跟随新的 defaultMuted。
        _mutedState.value = currentMuted()
    }

    /** 设置会话内静音覆盖，并同步静音真值。 */
    fun setSessionMuted(muted: Boolean) {
        // The override is written first, so a later currentMuted or toggleMuted sees the same
        // value that is published here.
        _sessionMutedOverride.value = muted
        _mutedState.value = muted
    }

    /** 翻转当前静音真值。 */
    fun toggleMuted() = setSessionMuted(!currentMuted())

    companion object {
        private const val PREFS_NAME = "prismera_playback"

        const val KEY_AUTO_PLAY = "playbackAutoPlay"
        const val KEY_DEFAULT_MUTED = "playbackDefaultMuted"
        const val KEY_LOOP = "playbackLoopPlay"
        const val KEY_WIFI_ONLY = "playbackWifiOnlyAutoPlay"
        /** 连续播放 key。 */
        const val KEY_CONTINUOUS = "playbackContinuousPlay"
        /** 清晰度 key。 */
        const val KEY_QUALITY = "playbackVideoQuality"
        /** 倍速 key。 */
        const val KEY_RATE = "playbackRate"
        /** 始终流畅 key。 */
        const val KEY_PREFER_LOW = "playbackPreferLowAlways"
        /** 预取下一条 key。 */
        const val KEY_PREFETCH = "playbackPrefetchNext"

        // Double-checked locking: @Volatile makes the assigned instance visible to threads that
        // read it outside the lock.
        @Volatile
        private var instance: PlaybackSettingsStore? = null

        /** 全局单例。 */
        fun get(context: Context): PlaybackSettingsStore = instance ?: synchronized(this) {
            // Only the first caller's context is used, and only its application context is kept,
            // through sp, so later arguments are ignored.
            instance ?: PlaybackSettingsStore(context).also { instance = it }
        }

        /** 测试用：丢弃单例。 */
        internal fun resetForTest() {
            synchronized(this) {
                // The next get builds a fresh instance that re-reads the file, and any session
                // muted override is lost.
                instance = null
            }
        }
    }
}
