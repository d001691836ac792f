package cn.brirarex.prismera.ui.video

import android.content.Context
import android.net.Uri
import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import cn.brirarex.prismera.data.NetworkMonitor
import cn.brirarex.prismera.data.PlaybackPolicy
import cn.brirarex.prismera.data.PlaybackSettingsStore
import cn.brirarex.prismera.data.VideoCache
import cn.brirarex.prismera.data.VideoQuality
import cn.brirarex.prismera.data.VideoRate
import cn.brirarex.prismera.data.VideoStartupTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The shared video playback player: one ExoPlayer driving the playback
 * settings — **Mute** / **Quality** / **Autoplay** / **Loop** / **Play Rate** /
 * **Cache** — and the timeline (seek/progress/duration). Gestures ride on the
 * position state + [seekTo] / [togglePlayPause] / [applyRate].
 */
class VideoPlaybackController(
    context: Context,
    private val store: PlaybackSettingsStore,
    private val network: NetworkMonitor,
    private val cache: VideoCache,
    private val scope: CoroutineScope,
) {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    var playing by mutableStateOf(false)
        private set

    /** True once the current clip has become ready to play (per clip). */
    var hasStarted by mutableStateOf(false)
        private set

    var feedback by mutableStateOf(VideoStartupTracker.Feedback.None)
        private set

    var failed by mutableStateOf(false)
        private set

    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    var muted by mutableStateOf(false)
        private set
    var rate by mutableStateOf(VideoRate.Normal)
        private set

    /** The quality the player resolved for the current clip. */
    var quality by mutableStateOf(VideoQuality.Auto)
        private set

    /** True when the current clip plays from a locally cached copy. */
    var fromCache by mutableStateOf(false)
        private set

    /** Current clip's width/height ratio; `null` until the player reports a video size. */
    var videoAspect by mutableStateOf<Float?>(null)
        private set

    /** The index of the clip currently loaded into the player (-1 before any load). */
    var currentIndex by mutableIntStateOf(-1)
        private set

    private var highUrl: String = ""
    private var lowUrl: String? = null
    private var videoCount: Int = 1
    /** Invoked with the finished clip's index. */
    var onEnded: ((Int) -> Unit)? = null

    private val tracker = VideoStartupTracker()
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing = isPlaying
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            // The hasStarted check records startup time only on the first READY of a clip; READY
            // after a rebuffer or seek is ignored until load resets the flag.
            if (playbackState == Player.STATE_READY && !hasStarted) {
                tracker.onReady(SystemClock.elapsedRealtime())
                hasStarted = true
            }
            // Report the end of the clip with its index.
            if (playbackState == Player.STATE_ENDED) onEnded?.invoke(currentIndex)
        }
        override fun onPlayerError(error: PlaybackException) {
            failed = true
        }
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.height > 0) {
                // Multiplying by pixelWidthHeightRatio corrects for non-square pixels, e.g.
                // 720×480 with a ratio of about 1.185 gives about 1.78. The height check keeps an
                // unknown 0×0 size from dividing by zero.
                videoAspect = (videoSize.width * videoSize.pixelWidthHeightRatio) /
                    videoSize.height
            }
        }
    }

    // Every POLL_MS: polls position/duration for the timeline and updates the
    // slow-load feedback.
    private val ticker: Job = scope.launch {
        while (isActive) {
            // Clamped so the timeline never shows a negative position.
            positionMs = player.currentPosition.coerceAtLeast(0)
            // The player reports a negative duration while it is unknown, so that shows as 0.
            durationMs = player.duration.takeIf { it > 0 } ?: 0L
            feedback = tracker.feedback(
                SystemClock.elapsedRealtime(),
                player.playbackState == Player.STATE_BUFFERING,
                player.isPlaying,
            )
            delay(POLL_MS)
        }
    }

    init {
        player.addListener(listener)

        // Mirror the saved prefs that the player itself reacts to.
        scope.launch {
            store.prefs.collect { prefs ->
                rate = prefs.rate
                player.setPlaybackSpeed(prefs.rate.value)
                applyRepeatMode(prefs.loop)
            }
        }
        scope.launch {
            store.mutedState.collect { isMuted ->
                muted = isMuted
                player.volume = if (isMuted) 0f else 1f
            }
        }
    }

    /**
     * Load a clip. `high` is the source URL. Cache-hit / quality resolution is
     * [PlaybackPolicy]'s; autoplay depends on the non-cellular state.
     * [videoCount] is the number of clips, which decides the loop mode.
     */
    fun load(index: Int, high: String, low: String?, videoCount: Int = 1) {
        currentIndex = index
        highUrl = high
        lowUrl = low
        // Stored before applyRepeatMode below, so the repeat mode uses this clip set's count, not
        // the previous one.
        this.videoCount = videoCount
        failed = false
        hasStarted = false
        videoAspect = null
        val prefs = store.prefs.value
        // The network state is read once per load, so later network changes do not affect this
        // clip's quality or autoplay.
        val nonCellular = network.isNonCellular.value
        val resolved = PlaybackPolicy.resolveVideo(
            high,
            low,
            prefs,
            nonCellular,
            cache::cachedFile,
        )
        quality = resolved.quality
        fromCache = resolved.fromCache

        // A cached local file takes precedence over the network URL.
        val item = resolved.localFile?.let { MediaItem.fromUri(Uri.fromFile(it)) }
            ?: MediaItem.fromUri(resolved.url)
        player.setMediaItem(item)
        // Applied directly because the collectors only run when a value changes, not on each load.
        player.setPlaybackSpeed(prefs.rate.value)
        player.volume = if (store.mutedState.value) 0f else 1f
        applyRepeatMode(prefs.loop)
        player.playWhenReady = PlaybackPolicy.shouldAutoPlay(prefs, nonCellular)
        // Startup timing starts just before prepare, so the measured delay covers the whole
        // prepare-to-ready span.
        tracker.onLoadStart(SystemClock.elapsedRealtime())
        player.prepare()
    }

    /** Loop semantics: loop OFF → play once. Single clip + loop ON → repeat the
     * clip. Multi clip + loop ON → no repeat, so the end is reported through
     * [onEnded]. */
    private fun applyRepeatMode(loop: Boolean) {
        player.repeatMode = when {
            !loop -> Player.REPEAT_MODE_OFF
            // With several clips, repeating would keep STATE_ENDED from ever firing, so onEnded
            // could never move playback to the next clip.
            videoCount > 1 -> Player.REPEAT_MODE_OFF
            else -> Player.REPEAT_MODE_ONE
        }
    }

    fun togglePlayPause() {
        if (player.isPlaying) {
            player.pause()
        } else {
            // A finished clip rewinds before replaying.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
    }

    /** Explicitly resume; unlike [togglePlayPause] it never PAUSES a playing video. */
    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    /** Global mute (kept across videos). The `mutedState` mirror puts the
     * player on mute. */
    fun toggleMute() {
        store.toggleMuted()
    }

    fun applyRate(value: VideoRate) {
        store.update { it.copy(rate = value) }
    }

    fun seekTo(ms: Long) {
        player.seekTo(ms.coerceAtLeast(0))
    }

    fun retry() {
        load(currentIndex, highUrl, lowUrl, videoCount)
    }

    fun release() {
        // The ticker is stopped first so it never polls a released player.
        ticker.cancel()
        player.removeListener(listener)
        player.release()
    }

    companion object {
        private const val POLL_MS = 200L
    }
}
