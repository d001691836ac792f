package cn.brirarex.prismera

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import cn.brirarex.prismera.data.VideoCacheHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows

/** Every view under the activity's window, the Compose-hosted ones (WebView, PlayerView) included. */
fun Activity.viewsUnder(): List<View> {
    val out = mutableListOf<View>()
    fun walk(v: View) {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

/** The URI the shared controller's ExoPlayer was last given, as seen through the on-screen PlayerView. */
fun AppTestBase.shownPlayerUri(): String? = rule.activity.viewsUnder().filterIsInstance<PlayerView>().firstOrNull()
    ?.player?.currentMediaItem?.localConfiguration?.uri?.toString()

/** waitUntil for a condition outside the Compose tree: idles the main looper on each check, so coroutines resume. */
fun AppTestBase.waitIdleUntil(cond: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); cond() }

fun AppTestBase.hasContentDesc(desc: String) = rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()

fun AppTestBase.pressSystemBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

class ReaderTest : AppTestBase() {
    private fun webViewHtml(): String? = rule.activity.viewsUnder().filterIsInstance<WebView>().firstOrNull()
        ?.let { Shadows.shadowOf(it).lastLoadDataWithBaseURL?.data }

    @Test
    fun articleDetailRendersIntoWebView() {
        waitText("订阅方式调整通知")
        val before = server.requests.size
        rule.onNodeWithText("订阅方式调整通知").performClick()
        waitIdleUntil { server.requests.drop(before).any { it["applicants"] == "read" && it["id"] == "128" } }
        waitIdleUntil { webViewHtml()?.contains("电子周刊调整为双周刊") == true }
        // No video: no player above the text.
        assertTrue(rule.activity.viewsUnder().none { it is PlayerView })
    }

    @Test
    fun videoArticlePlaysAboveTextAndFullscreenLeavesOnBack() {
        VideoCacheHolder.get(rule.activity).clear()
        val title = "延时素材：日落色彩变化"
        waitText(title)
        rule.onNodeWithText(title).performClick()
        waitIdleUntil { webViewHtml()?.contains("日落时天空由橙到紫") == true }
        // The mini-program copy is the article's video when it has one.
        waitIdleUntil { shownPlayerUri() == "${server.baseUrl}/media/video_low.mp4" }
        val views = rule.activity.viewsUnder()
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        assertTrue(top(views.first { it is PlayerView }) < top(views.first { it is WebView }))

        rule.onNodeWithContentDescription("全屏").performClick()
        waitIdleUntil { hasContentDesc("退出全屏") }
        // Full screen hides the app bar with the article title.
        assertFalse(hasText(title))

        pressSystemBack()
        waitIdleUntil { !hasContentDesc("退出全屏") }
        waitText(title)
        assertFalse(hasText("发现"))
        pressSystemBack()
        waitText("发现")
    }
}
