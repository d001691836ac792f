package cn.brirarex.prismera

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class HomeShellTest : AppTestBase() {
    @Test
    fun startsOnFeedWithThreeTabs() {
        waitText("资讯")
        waitText("订阅方式调整通知")
        rule.onNodeWithText("发现").assertExists()
        rule.onNodeWithText("问答").assertExists()
    }
}
