/*
 * Drives MainActivity's feed, the feed's first-load failure and the discovery grid through Compose
 * semantics, and checks what reached the shared StubServer. Each test waits for the first page's
 * titles and records server.requests.size as a mark. It then scrolls or taps and inspects only the
 * requests logged after that mark, so loads from earlier tests on the same server never enter the
 * assertions. Failures and latency are injected by setting failNextContent or delayNextContentMs
 * on the server before the action that sends the request.
 */
package cn.brirarex.prismera

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedTest : AppTestBase() {
    /**
     * Only list requests are kept, so other commands sent in the same window, such as detail
     * fetches, don't upset the single() calls below.
     */
    private fun listsAfter(from: Int) =
        server.requests.drop(from).filter { it["command_type"] == "miniprogram_read_list" }

    @Test
    fun firstPageThenNextPageNearTheEndAndTapOpensReader() {
        waitText("订阅方式调整通知") // 128, newest
        waitText("延时素材：日落色彩变化") // 127
        val before = server.requests.size
        // Reaching this index is what makes the feed ask for page 2. The wait below polls the
        // request log, not the UI, because nothing on screen changes until the response arrives.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19) // last item of page 1 (20 a page)
        rule.waitUntil(15_000) { listsAfter(before).any { it["page"] == "2" } }
        // single() also asserts that reaching the end of page 1 sent exactly one list request, so
        // a duplicate page load fails here.
        val page2 = listsAfter(before).single()
        assertEquals("read_list", page2["applicants"])
        assertEquals("20", page2["step"])
        rule.waitUntil(15_000) { // index 27 is out of bounds until page 2 is in
            // performScrollToIndex throws while index 27 is past the loaded items, and runCatching
            // turns that into a false that waitUntil retries. With 20 + 8 = 28 items, index 27
            // exists only once page 2 has been merged.
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(27) }.isSuccess &&
                hasText("光学实验室开放日报名开启") // 101, the 28th and last
        }
        waitText("没有更多了")
        rule.onNodeWithText("光学实验室开放日报名开启").performClick()
        rule.waitUntil(15_000) { !hasText("全部") } // the reader replaces the list and chips
        waitText("光学实验室开放日报名开启") // top bar title
        // The tab label is gone as well, so the reader covers the whole home shell, not just the
        // tab content.
        assertFalse(hasText("发现"))
    }

    @Test
    fun filterChipsSendDisciplineOrVideoAndShowOnlyThose() {
        waitText("订阅方式调整通知")
        var before = server.requests.size
        // Pairing the text with isSelectable() picks the chip, not some other node that shows the
        // same word.
        rule.onNode(withText("文章") and isSelectable()).performClick()
        rule.waitUntil(15_000) { !hasText("订阅方式调整通知") && hasText("为什么天空是蓝色的") } // 126, discipline 2
        val article = listsAfter(before).single()
        // The article chip goes out as discipline=2, while the video chip below sends is_video=1
        // with no discipline key at all.
        assertEquals("2", article["discipline"])
        assertFalse(hasText("订阅方式调整通知") || hasText("延时素材：日落色彩变化"))

        before = server.requests.size
        rule.onNode(withText("视频") and isSelectable()).performClick()
        waitText("延时素材：日落色彩变化") // 127, video, discipline 3
        val video = listsAfter(before).single()
        assertEquals("1", video["is_video"])
        assertFalse("discipline" in video)
        assertFalse(hasText("订阅方式调整通知") || hasText("天文台公布本月流星雨观测时间"))
    }

    @Test
    fun filterChosenWhileTheNextPageLoadsShowsOnlyThatFilter() {
        waitText("订阅方式调整通知")
        val before = server.requests.size
        server.delayNextContentMs = 1_500 // page 2 of 全部 is still on its way when the filter changes
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.waitUntil(15_000) { listsAfter(before).any { it["page"] == "2" } }
        rule.onNode(withText("视频") and isSelectable()).performClick()
        waitText("延时素材：日落色彩变化")
        // The sleep outlasts the 1.5 s delay, so the late page 2 of the old filter has arrived
        // before the list is checked. waitUntil can't serve here because the assertion is about
        // something being absent.
        Thread.sleep(2_000)
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(7) // after the 7 videos
        assertFalse(hasText("读者来信精选")) // 108, the first of 全部's page 2
        waitText("没有更多了")
    }
}

class FeedFirstLoadErrorTest : AppTestBase() {
    init {
        server.failNextContent = 1 // before the activity starts: its first page fails
    }

    @After
    fun reset() {
        // Resets the counter in case the failure was never used up, since the server lives in the
        // companion and is shared by every test class.
        server.failNextContent = 0
    }

    @Test
    fun failedFirstLoadShowsErrorAndRetryLoads() {
        waitText("重试")
        assertFalse(hasText("订阅方式调整通知"))
        rule.onNodeWithText("重试").performClick()
        waitText("订阅方式调整通知")
        assertFalse(hasText("重试"))
    }
}

/**
 * Checks the discovery grid's two-column layout from the bounds of two pinned cards, then opens
 * one note.
 */
class DiscoveryTest : AppTestBase() {
    @Test
    fun noteCardsInTwoColumnsAndTapOpensNote() {
        waitText("订阅方式调整通知")
        rule.onNodeWithText("发现").performClick()
        waitText("激光笔穿过烟雾") // 2014, pinned video
        waitText("自制光谱仪第一版") // 2003, pinned
        val a = rule.onNodeWithText("激光笔穿过烟雾").fetchSemanticsNode().boundsInRoot
        val b = rule.onNodeWithText("自制光谱仪第一版").fetchSemanticsNode().boundsInRoot
        val width = rule.onRoot().fetchSemanticsNode().boundsInRoot.width
        assertEquals(a.top, b.top)
        // Equal tops, a left-to-right order, and each card narrower than half the root width
        // together mean the two cards sit side by side in separate columns.
        assertTrue(a.right <= b.left && b.width < width / 2 && a.width < width / 2)
        // Each card is one merged node carrying its title, the pinned text and, for the video note
        // only, a content description.
        rule.onNode(withText("激光笔穿过烟雾") and withText("置顶") and hasContentDescription("视频")).assertExists()
        rule.onNode(withText("自制光谱仪第一版") and withText("置顶") and !hasContentDescription("视频")).assertExists()
        rule.onNodeWithText("激光笔穿过烟雾").performClick()
        waitText("仅供浏览，暂不支持互动")
        assertFalse(hasText("问答"))
    }
}
