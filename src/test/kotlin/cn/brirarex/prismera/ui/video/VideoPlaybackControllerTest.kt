package cn.brirarex.prismera.ui.video

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brirarex.prismera.AppTestBase
import cn.brirarex.prismera.data.NetworkMonitor
import cn.brirarex.prismera.data.PlaybackSettingsStore
import cn.brirarex.prismera.data.VideoCache
import cn.brirarex.prismera.data.VideoRate
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper

/** The shared controller: what it hands to its ExoPlayer, and its failure state (no decoding under Robolectric). */
@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VideoPlaybackControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val base = AppTestBase.shared.baseUrl
    /**
     * resetForTest runs before get, so the store is built fresh for this test.
     */
    private val store = PlaybackSettingsStore.run { resetForTest(); get(ctx) }
    private val scope = MainScope()
    private val cache = VideoCache(File(ctx.cacheDir, "controller-test"))
    private val c = VideoPlaybackController(ctx, store, NetworkMonitor.get(ctx), cache, scope)
    /**
     * The current item's URI as text, or "null" when there is no item.
     */
    private val uri get() = c.player.currentMediaItem?.localConfiguration?.uri.toString()

    @After
    fun tearDown() {
        c.release()
        scope.cancel()
        PlaybackSettingsStore.resetForTest()
    }

    /**
     * Runs the main looper in 100 ms slices with short sleeps, so background loading can post its
     * results; fails after 20 s.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun loadPlayPauseMuteKeptAndRate() {
        c.load(0, "$base/media/video.mp4", null)
        ShadowLooper.idleMainLooper()
        assertEquals("$base/media/video.mp4", uri)
        assertTrue(c.player.playWhenReady)
        c.pause()
        assertFalse(c.player.playWhenReady)
        c.play()
        assertTrue(c.player.playWhenReady)

        c.toggleMute()
        ShadowLooper.idleMainLooper()
        assertEquals(0f, c.player.volume)
        // The mute set before this load must carry over to the next item.
        c.load(1, "$base/media/video2.mp4", null)
        ShadowLooper.idleMainLooper()
        assertEquals("$base/media/video2.mp4", uri)
        assertTrue(c.muted)
        assertEquals(0f, c.player.volume)

        c.applyRate(VideoRate.OneHalf)
        ShadowLooper.idleMainLooper()
        assertEquals(VideoRate.OneHalf, c.rate)
        // VideoRate.OneHalf maps to speed 1.5.
        assertEquals(1.5f, c.player.playbackParameters.speed)
    }

    @Test
    fun failureRetriesThenCachedFileFirst() {
        val missing = "$base/media/missing.mp4"
        c.load(0, missing, null)
        idleUntil { c.failed }
        // retry clears failed at once and reloads the same URL, which then fails again.
        c.retry()
        assertFalse(c.failed)
        assertEquals(missing, uri)
        idleUntil { c.failed }

        val url = "$base/media/video.mp4"
        // A three-byte file at the URL's cache path is enough for load to play the file URI
        // instead of the URL.
        cache.fileFor(url).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        c.load(0, url, null)
        // Checked before any looper idling, so it shows the state load sets directly.
        assertFalse(c.failed)
        assertEquals(Uri.fromFile(cache.fileFor(url)).toString(), uri)
        assertTrue(c.fromCache)
    }
}
