/*
 * Exercises the search screen for each home tab. It checks the command and query key each tab
 * sends, which results are listed, the per-scope history order and clearing, and that a late
 * result from a closed search is not shown. Before each test the history singleton is rebuilt for
 * this activity and every scope is cleared. The helpers open search through the first top bar icon
 * button, type and submit a query, and return the one request it caused.
 */
package cn.brirarex.prismera

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.brirarex.prismera.data.SearchHistoryStore
import cn.brirarex.prismera.data.SearchScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SearchTest : AppTestBase() {
    @Before
    fun freshHistory() {
        // The store is a singleton that may come from an earlier test's context.
        SearchHistoryStore.resetForTest()
        // runOnIdle runs the clears on the UI thread after the activity has settled.
        rule.runOnIdle { SearchScope.entries.forEach { SearchHistoryStore.get(rule.activity).clear(it) } }
        waitText("订阅方式调整通知")
    }

    /** Icon buttons without text, top to bottom, left to right: the top bar's come first. */
    private fun iconButton(index: Int) {
        // Sorting by top and then left makes index 0 the first top bar icon, whatever order the
        // semantics tree lists them in.
        val node = rule.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
        ).fetchSemanticsNodes().sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))[index]
        rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()
    }

    private fun search(text: String): Map<String, String> {
        val before = server.requests.size
        // The search field is matched as the node with a set-text action.
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput(text)
        // The IME action submits the query. The wait ends at the first new request, and single()
        // fails if the query caused more than one.
        field.performImeAction()
        rule.waitUntil(15_000) { server.requests.size > before }
        return server.requests.drop(before).single()
    }

    private fun tab(label: String) = rule.onNode(textIs(label) and hasClickAction()).performClick()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun feedSearchSendsQListsMatchesKeepsHistoryAndOpensArticle() {
        iconButton(0)
        // The feed scope sends the query under q.
        assertEquals("偏振", search("偏振")["q"])
        waitText("偏振光在日常生活中的应用") // 114, the only match
        assertFalse(hasText("订阅方式调整通知") || hasText("光学实验室开放日报名开启"))
        search("Laser")
        waitText("激光与普通光有什么不同") // 122 (title_en "Laser vs ...")
        search("zzz无此词")
        waitText("没有找到相关结果")
        // laser differs from Laser only in case, and afterwards the history shows only laser, so
        // the earlier Laser entry is no longer listed.
        search("laser")

        rule.onNode(hasSetTextAction()).performTextClearance()
        waitText("搜索历史")
        assertFalse(hasText("Laser"))
        // Newest first: laser, then zzz无此词, then 偏振.
        assertTrue(top("laser") < top("zzz无此词") && top("zzz无此词") < top("偏振"))
        // Clearing removes the whole history section, heading included.
        rule.onNodeWithText("清空").performClick()
        rule.waitUntil(15_000) { !hasText("搜索历史") }
        assertFalse(hasText("偏振"))

        search("偏振")
        waitText("偏振光在日常生活中的应用")
        val opened = server.requests.size
        rule.onNodeWithText("偏振光在日常生活中的应用").performClick()
        rule.waitUntil(15_000) {
            server.requests.drop(opened).any { it["applicants"] == "read" && it["id"] == "114" }
        }
        assertFalse(hasText("搜索历史") || hasText("搜索"))
    }

    @Test
    fun discoveryAndQnaSearchTheirOwnListsAndHistories() {
        tab("发现")
        iconButton(0)
        val notes = search("焦散")
        // Discovery sends app_note_list with the term under keyword, not q.
        assertEquals(listOf("app_note_list", "焦散"), listOf(notes["command_type"], notes["keyword"]))
        waitText("窗边的焦散")
        assertFalse(hasText("短片素材：光线穿过水杯")) // the article that also matches
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitText("搜索历史")

        iconButton(0) // close
        tab("问答")
        iconButton(0)
        waitText("搜索")
        rule.waitForIdle()
        assertFalse(hasText("搜索历史")) // the Q&A history is its own
        val qna = search("焦散")
        // Q&A sends the advice list command with the term under q.
        assertEquals(listOf("miniprogram_advice_list", "焦散"), listOf(qna["command_type"], qna["q"]))
        waitText("水杯里的亮线叫什么？") // 324
        assertFalse(hasText("窗边的焦散") || hasText("工作坊还会再办吗？"))
        rule.onNodeWithText("水杯里的亮线叫什么？").performClick()
        waitText("叫焦散，是弯曲的水面把光线会聚而成。") // its detail
        waitText("相关文章")
        // Only the Q&A search is in the Qna scope. The discovery search above went into its own
        // scope.
        assertEquals(listOf("焦散"), SearchHistoryStore.get(rule.activity).of(SearchScope.Qna))
    }

    @Test
    fun searchStillRunningWhenTheScopeChangesIsDropped() {
        iconButton(0)
        server.delayNextContentMs = 1_500 // the feed's search is still on its way when 发现 opens its own
        search("偏振")
        iconButton(0) // close
        tab("发现")
        iconButton(0)
        waitText("搜索")
        // The sleep lasts longer than the delay, so the stale feed result has arrived. Its title
        // must not appear in the discovery search.
        Thread.sleep(2_000)
        rule.waitForIdle()
        assertFalse(hasText("偏振光在日常生活中的应用"))
    }
}
