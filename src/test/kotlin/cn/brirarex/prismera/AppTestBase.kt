package cn.brirarex.prismera

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brirarex.prismera.stubs.StubServer
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * MainActivity under Robolectric, pointed at the stand-in server. Conscrypt is off: as the sandbox's first
 * provider it breaks the JDK's TLS, which the stand-in and OkHttp use here.
 */
@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN")
abstract class AppTestBase {
    val server: StubServer = shared.also {
        it.pointAppAtMe()
        // AndroidViewModelFactory keeps the sandbox's first Application in a static, which would hand this test's
        // AndroidViewModels an earlier test's cache dir and instrumentation.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun hasText(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { hasText(text, substring) }

    companion object {
        val shared: StubServer by lazy { StubServer.start() }
    }
}
