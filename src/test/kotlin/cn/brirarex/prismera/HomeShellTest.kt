/*
 * Checks the home shell: three bottom tabs that swap both the screen and the title, the top bar's
 * search and settings entries, and the order in which system back unwinds stacked screens. Text
 * counts serve as layout checks, since a tab's label appears twice while it is also the top bar
 * title.
 */
package cn.brirarex.prismera

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeShellTest : AppTestBase() {
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Icon buttons in layout order: the top bar's come first (search, settings; or close). */
    private fun iconButton(i: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[i]

    private fun systemBack() {
        // Dispatches back on the UI thread, then idles so the resulting navigation is composed
        // before the next check.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun startsOnFeedWithThreeTabs() {
        waitText("资讯")
        waitText("订阅方式调整通知")
        rule.onNodeWithText("发现").assertExists()
        rule.onNodeWithText("问答").assertExists()
    }

    @Test
    fun tabsSwitchScreenAndTitle() {
        waitText("订阅方式调整通知")
        rule.onNodeWithText("发现").performClick()
        waitText("激光笔穿过烟雾")
        assertEquals(2, count("发现")) // top bar title + tab label
        assertFalse(hasText("订阅方式调整通知"))
        rule.onNodeWithText("问答").performClick()
        waitText("工作坊还会再办吗？")
        assertEquals(2, count("问答"))
        // Leaving 发现 drops its count back to the single tab label.
        assertEquals(1, count("发现"))
        rule.onNodeWithText("资讯").performClick()
        waitText("订阅方式调整通知")
        assertEquals(1, count("问答"))
    }

    @Test
    fun searchAndSettingsOpenAndClose() {
        waitText("订阅方式调整通知")
        // Index 0 is search in the feed's top bar. On the search screen the same index is its
        // close button.
        iconButton(0).performClick()
        waitText("搜索")
        // The search screen hides the tab bar and the feed.
        assertFalse(hasText("发现") || hasText("订阅方式调整通知"))
        iconButton(0).performClick() // close
        waitText("订阅方式调整通知")
        assertFalse(hasText("搜索"))

        // Index 1 is settings in the feed's top bar.
        iconButton(1).performClick()
        waitText("播放设置")
        assertFalse(hasText("发现"))
        // Settings is closed with system back, not with a button.
        systemBack()
        waitText("订阅方式调整通知")
        assertFalse(hasText("播放设置"))
    }

    @Test
    fun systemBackClosesArticleBeforeTheAdviceUnderIt() {
        waitText("订阅方式调整通知")
        rule.onNodeWithText("问答").performClick()
        waitText("光谱仪自己能做吗？")
        rule.onNodeWithText("光谱仪自己能做吗？").performClick()
        waitText("三棱镜为何能分解白光") // the related article, loaded by id
        rule.onNodeWithText("三棱镜为何能分解白光").performClick()
        rule.waitUntil(15_000) { !hasText("相关文章") }
        // Exactly one node means the advice page, which also lists this title, is no longer
        // composed above the reader.
        assertEquals(1, count("三棱镜为何能分解白光")) // the reader's top bar title
        systemBack()
        waitText("相关文章") // the advice is still open
        systemBack()
        waitText("工作坊还会再办吗？")
        assertFalse(hasText("相关文章"))
        // Two nodes again means 问答 is both the selected tab label and the top bar title, so both
        // back presses were used.
        assertEquals(2, count("问答"))
    }
}
