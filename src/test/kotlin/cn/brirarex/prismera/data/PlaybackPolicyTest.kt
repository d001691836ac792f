package cn.brirarex.prismera.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the note player's prefetch and the controller's choice of source. */
class PlaybackPolicyTest {
    private val high = listOf("h0", "h1", "h2")
    private val low = listOf("l0", "", "l2")
    private val prefs = PlaybackPrefs()

    private fun targets(page: Int, p: PlaybackPrefs = prefs, wifi: Boolean = true, cached: (String) -> Boolean = { false }) =
        PlaybackPolicy.prefetchTargets(high, low, page, p, wifi, cached)

    @Test
    fun prefetchTakesCurrentAndNextWhenSettingsAndNetworkAllow() {
        assertEquals(listOf("h0", "h1"), targets(0))
        assertEquals(listOf("h1"), targets(0) { it == "h0" })
        assertEquals(listOf("h2"), targets(2))
        // Low quality takes the low copies where they exist.
        assertEquals(listOf("l0", "h1"), targets(0, prefs.copy(quality = VideoQuality.Low)))
        assertEquals(emptyList<String>(), targets(0, wifi = false))
        assertEquals(emptyList<String>(), targets(0, prefs.copy(prefetchNext = false)))
    }

    @Test
    fun resolveUsesTheCacheAndInAutoFallsBackToTheOtherCachedCopy() {
        val file = File("low.mp4")
        val lowCached = { url: String -> file.takeIf { url == "l" } }
        assertEquals(ResolvedVideo("l", file, VideoQuality.Low), PlaybackPolicy.resolveVideo("h", "l", prefs, true, lowCached))
        // Cellular Auto picks the low copy; nothing cached plays the URL.
        assertEquals(ResolvedVideo("l", null, VideoQuality.Low), PlaybackPolicy.resolveVideo("h", "l", prefs, false) { null })
        // An explicit High does not fall back.
        val highOnly = prefs.copy(quality = VideoQuality.High)
        assertEquals(ResolvedVideo("h", null, VideoQuality.High), PlaybackPolicy.resolveVideo("h", "l", highOnly, true, lowCached))
    }
}
