/*
 * Changes each playback setting on the settings screen and checks that the store holds the choices
 * and that a new store instance reads them back. It also checks that clearing the cache deletes a
 * planted file and shows a zero size. The @After writes the default PlaybackPrefs back and drops
 * the singleton, so later tests start from defaults.
 */
package cn.brirarex.prismera

import android.text.format.Formatter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.brirarex.prismera.data.PlaybackPrefs
import cn.brirarex.prismera.data.PlaybackSettingsStore
import cn.brirarex.prismera.data.VideoCacheHolder
import cn.brirarex.prismera.data.VideoQuality
import cn.brirarex.prismera.data.VideoRate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PlaybackSettingsTest : AppTestBase() {
    @After
    fun resetStore() {
        // Writes the defaults through this activity's store before the instance is dropped.
        PlaybackSettingsStore.get(rule.activity).update { PlaybackPrefs() }
        PlaybackSettingsStore.resetForTest()
    }

    @Test
    fun choicesAreStoredAndReadBackAndCacheClearEmptiesIt() {
        // The singleton may come from an earlier test's context: start from this activity's preferences.
        PlaybackSettingsStore.resetForTest()
        val context = rule.activity
        // start is whatever was stored before, so each choice below flips from it instead of
        // assuming defaults.
        val start = PlaybackSettingsStore.get(context).prefs.value
        val cache = VideoCacheHolder.get(context)
        // A 300,000-byte file is written where the cache keeps that URL, so the shown size is
        // non-zero before clearing.
        val file = cache.fileFor("https://127.0.0.1/settings-test.mp4").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(300_000))
        }
        // Builds the size text the screen should show, using the same platform formatter so the
        // units and rounding match.
        fun shown(bytes: Long) = "已缓存 " + Formatter.formatShortFileSize(context, bytes)

        waitText("订阅方式调整通知")
        // The top bar's second icon button (search, settings); neither has a text.
        val icons = rule.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
        ).fetchSemanticsNodes().sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        // Matching by semantics id clicks exactly the node the sort picked.
        rule.onNode(SemanticsMatcher("settings") { it.id == icons[1].id }).performClick()
        waitText("播放设置")
        waitText(shown(cache.sizeBytes()))

        // Picking the opposite of the start value makes every click change the stored preference.
        // For example, a start of High selects Low and clicks 流畅.
        val quality = if (start.quality == VideoQuality.High) VideoQuality.Low else VideoQuality.High
        val rate = if (start.rate == VideoRate.OneHalf) VideoRate.ThreeQuarter else VideoRate.OneHalf
        rule.onNodeWithText("循环播放").performScrollTo().performClick()
        rule.onNodeWithText(if (quality == VideoQuality.High) "高清" else "流畅").performScrollTo().performClick()
        rule.onNodeWithText(rate.displayName).performScrollTo().performClick()
        rule.waitForIdle()
        val expected = start.copy(loop = !start.loop, quality = quality, rate = rate)
        assertEquals(expected, PlaybackSettingsStore.get(context).prefs.value)
        PlaybackSettingsStore.resetForTest() // a new instance reads the stored preferences
        assertEquals(expected, PlaybackSettingsStore.get(context).prefs.value)

        rule.onNodeWithText("清除缓存").performScrollTo().performClick()
        waitText(shown(0))
        assertFalse(file.exists())
        assertEquals(0L, cache.sizeBytes())
    }
}
