/*
 * Covers the Q&A tab: paging the question list, opening an answered question with its related
 * articles, following one into the reader, and the ask form's validation and submission. Requests
 * are filtered by command_type after a size mark on the shared server. A submitted question is
 * checked twice: once as the request that was sent, and once as the entry the server stored in
 * savedQuestions.
 */
package cn.brirarex.prismera

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.brirarex.prismera.ui.qna.AskQuestionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class QnaTest : AppTestBase() {
    private fun openQnaTab() {
        waitText("订阅方式调整通知")
        // hasClickAction picks the tab, not a top bar title showing the same text.
        rule.onNode(textIs("问答") and hasClickAction()).performClick()
    }

    /**
     * Requests after the mark that carry the given command.
     */
    private fun after(from: Int, command: String) = server.requests.drop(from).filter { it["command_type"] == command }

    @Test
    fun listPagesThenDetailShowsAnswerAndRelatedArticlesAndOpensReader() {
        openQnaTab()
        waitText("工作坊还会再办吗？") // 326, newest
        val before = server.requests.size
        // As in the feed, reaching index 19 makes the list ask for page 2.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.waitUntil(15_000) { after(before, "miniprogram_advice_list").any { it["page"] == "2" } }
        // The scroll is repeated on every check, so the list reaches its new end once page 2 has
        // been merged.
        rule.waitUntil(15_000) {
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(textIs("没有更多了"))
            hasText("三棱镜和光栅分光有什么区别？") // 301, oldest, on page 2
        }

        // 312: answered, related 119 and the missing 9999
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(textIs("素材可以商用吗？"))
        rule.onNodeWithText("素材可以商用吗？").performClick()
        waitText("标注“可商用”的素材可以，其余请先联系编辑部。")
        waitText("光谱示意图（可商用）")
        waitText("文章暂不可用")
        // The related article that couldn't be loaded still gets a placeholder row labelled with
        // its id.
        rule.onNodeWithText("文章 9999").assertExists()

        val opened = server.requests.size
        rule.onNodeWithText("光谱示意图（可商用）").performClick()
        rule.waitUntil(15_000) { !hasText("相关文章") }
        rule.waitUntil(15_000) {
            // The reader loads the chosen related article with applicants=read and its id.
            after(opened, "miniprogram_read_list").any { it["applicants"] == "read" && it["id"] == "119" }
        }
        rule.onNodeWithText("光谱示意图（可商用）").assertExists() // reader's top bar
    }

    @Test
    fun askFormNeedsNameQuestionAndAgreementThenServerStoresIt() {
        openQnaTab()
        rule.onNodeWithText("我要提问").performClick()
        waitText("提问")
        val submit = rule.onNode(textIs("提交") and hasClickAction())
        fun field(label: String) = rule.onNode(hasSetTextAction() and textIs(label))
        // Submit starts disabled, and it needs both a name and a question that aren't blank.
        submit.assertIsNotEnabled()
        field("昵称").performTextInput("小明")
        submit.assertIsNotEnabled() // blank question
        // nanoTime makes the question unique, so this run's entry can be picked out of the shared
        // server's stored questions.
        val question = "测试提问 ${System.nanoTime()}"
        field("问题").performTextInput(question)
        submit.assertIsEnabled()
        field("昵称").performTextClearance()
        // A name made only of spaces counts as blank.
        field("昵称").performTextInput("   ")
        submit.assertIsNotEnabled() // blank name
        field("昵称").performTextClearance()
        field("昵称").performTextInput("小明")

        val before = server.requests.size
        submit.performScrollTo().performClick()
        // Submitting without ticking the agreement shows the view model's error and sends nothing.
        waitText(AskQuestionViewModel.REQUIRED_AGREE_ERROR)
        assertEquals(0, after(before, "miniprogram_advice_save").size)

        rule.onNodeWithText("女士").performScrollTo().performClick()
        field("来自").performTextInput("杭州")
        field("邮箱").performTextInput("xm@example.com")
        rule.onNodeWithText("我已阅读并同意").performScrollTo().performClick()
        submit.performScrollTo().performClick()
        waitText("提交成功")
        val sent = after(before, "miniprogram_advice_save").single()
        // The form sends gender as 2 for 女士, while the stored entry below holds the label 女士.
        assertEquals(
            listOf("小明", question, "2", "杭州", "xm@example.com"),
            listOf(sent["xm"], sent["nr"], sent["gender"], sent["Nfrom"], sent["email"]),
        )
        // last with a match on the unique question finds this run's entry even if other questions
        // were saved earlier.
        val saved = server.savedQuestions.last { it["nr"] == question }
        assertEquals(listOf("小明", "女士", "杭州"), listOf(saved["xm"], saved["gender"], saved["Nfrom"]))

        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { !hasText("提交成功") }
        waitText("我要提问") // back on the list
        // The agreement error does not survive leaving the form.
        assertFalse(hasText(AskQuestionViewModel.REQUIRED_AGREE_ERROR))
    }
}
