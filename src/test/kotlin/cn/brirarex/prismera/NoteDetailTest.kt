/*
 * Opens notes from the discovery tab and checks the note detail screen. The tests cover the detail
 * request, the counts and the image pager, the share intent, swiping to the next note, prefetching
 * a video into the cache on Wi-Fi, and NoteDetailViewModel with a note the server can't provide.
 * Requests are checked after a size mark on server.requests. State outside the Compose tree
 * (player URI, cache, view-model flows) is polled with waitIdleUntil, so the main looper keeps
 * running between checks. Robolectric shadows capture the started chooser intent and supply the
 * Wi-Fi network.
 */
package cn.brirarex.prismera

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import cn.brirarex.prismera.data.NetworkMonitor
import cn.brirarex.prismera.data.NoteDetailStore
import cn.brirarex.prismera.data.VideoCacheHolder
import cn.brirarex.prismera.ui.note.NoteDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetworkCapabilities

class NoteDetailTest : AppTestBase() {
    private fun openNote(title: String) {
        waitText("发现")
        rule.onNodeWithText("发现").performClick()
        // The grid may not be composed yet right after the tab switch, and waiting for a
        // scrollable node keeps performScrollToNode from failing on a missing node.
        waitIdleUntil { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(textIs(title))
        rule.onNodeWithText(title).performClick()
        waitText("仅供浏览，暂不支持互动")
    }

    /**
     * True when any request after the mark used the given command for the given id.
     */
    private fun sentAfter(from: Int, cmd: String, id: String) =
        server.requests.drop(from).any { it["command_type"] == cmd && it["id"] == id }

    @Test
    fun noteShowsCountsSwipesImagesSharesSwitchesToNextAndBack() {
        val before = server.requests.size
        openNote("自制光谱仪第一版")
        waitText("用光盘碎片和纸盒做的简易光谱仪。这是笔记 2003 的正文。")
        assertTrue(sentAfter(before, "app_note_detail", "2003"))
        rule.onNodeWithText("自制光谱仪第一版").assertExists()
        // The counts are exposed as content descriptions, not as visible text.
        for (d in listOf("3 次点赞", "5 次收藏", "5 条评论")) rule.onNodeWithContentDescription(d).assertExists()
        rule.onNodeWithText("1/2").assertExists()
        rule.onNodeWithText("2024-06-03 11:15:00").assertExists()
        // A finger swipe on an image at 1x turns the page.
        rule.onNodeWithContentDescription("第 1 张，共 2 张").performTouchInput { swipeLeft() }
        waitText("2/2")

        rule.onNodeWithContentDescription("分享").performClick()
        // Robolectric records startActivity calls instead of launching anything, so the chooser is
        // read back from the shadow activity.
        val chooser = Shadows.shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Only the id inside the shared text is checked, not the rest of the message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=2003"))

        // The server names 2023 as the next note of discipline 3; its body is prefetched once the ids are known.
        waitIdleUntil { sentAfter(before, "app_note_detail", "2023") }
        val beforeSwitch = server.requests.size
        // A slow vertical drag from 90% to 10% of the root's height is the gesture that moves to
        // the next note.
        rule.onRoot().performTouchInput { swipeUp(startY = bottom * 0.9f, endY = bottom * 0.1f, durationMillis = 400) }
        waitText("色环素材分享")
        // The body is still asked for again after the switch, even though it was prefetched
        // before.
        assertTrue(sentAfter(beforeSwitch, "app_note_detail", "2023"))
        waitText("1/3") // the new note opens on its first image

        // Back leaves the detail screen altogether: the first note's title is found again in the
        // grid, and the detail notice is gone.
        pressSystemBack()
        waitText("自制光谱仪第一版")
        assertFalse(hasText("仅供浏览，暂不支持互动"))
    }

    @Test
    fun videoNotePlaysFirstVideoAndNextFromPrefetchedFile() {
        // Robolectric's default network is cellular, where nothing is prefetched: make it Wi-Fi.
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // A fresh capabilities object holding only the Wi-Fi transport is attached to the active
        // network.
        val wifi = ShadowNetworkCapabilities.newInstance()
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // NetworkMonitor is reset so it reads the new capabilities. The finally block resets it
        // again so later tests don't inherit Wi-Fi.
        NetworkMonitor.resetForTest()
        val cache = VideoCacheHolder.get(rule.activity)
        // Clearing first makes the isCached check below depend only on this test's download.
        cache.clear()
        val base = server.baseUrl
        val before = server.fileRequests.size
        try {
            openNote("一年的天空颜色")
            waitIdleUntil { shownPlayerUri() == "$base/media/video.mp4" }
            // The next video is downloaded into the app's cache ...
            waitIdleUntil { cache.isCached("$base/media/video2.mp4") }
            // Comparing against fileRequests after the mark shows the file was fetched during this
            // test.
            assertTrue("/media/video2.mp4" in server.fileRequests.drop(before))
            // ... and played from that file when its page comes up.
            rule.onAllNodesWithContentDescription("视频").onFirst().performTouchInput { swipeLeft() }
            waitText("2/2")
            // Uri.fromFile yields a file URI, so a match proves the player was given the cached
            // copy instead of the server URL.
            val file = Uri.fromFile(cache.fileFor("$base/media/video2.mp4")).toString()
            waitIdleUntil { shownPlayerUri() == file }
        } finally {
            NetworkMonitor.resetForTest()
        }
    }

    @Test
    fun switchingNotesShowsOnlyTheLastOneAndKeepsAnUnavailableNotesMessage() {
        waitText("订阅方式调整通知")
        // The view model is built directly on the UI thread, outside any screen. 9999 is an id the
        // server answers with the not-found message checked below.
        val vm = rule.runOnUiThread { NoteDetailViewModel("9999") }
        waitIdleUntil { vm.error.value != null }
        assertEquals("笔记不存在或不可见", vm.error.value)
        server.delayNextContentMs = 1_500 // 2019 is still on its way when 9999 is opened again
        rule.runOnUiThread { vm.switchTo("2019") }
        rule.runOnUiThread { vm.switchTo("9999") }
        // The cached mark shows at once, while the note is asked for again.
        assertEquals("笔记不存在或不可见", vm.error.value)
        // Sleeping past the delay lets the late 2019 response arrive. detail must still be null
        // afterwards, so that stale response was discarded.
        Thread.sleep(2_000)
        rule.waitForIdle()
        assertEquals(null, vm.detail.value)
        // The shared store keeps the unavailable mark for 9999, which is what lets the message
        // show before the refetch finishes.
        assertTrue(NoteDetailStore.shared.renderable("9999") is NoteDetailStore.Entry.Unavailable)
    }
}
