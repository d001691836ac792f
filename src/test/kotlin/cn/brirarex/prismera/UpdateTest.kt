package cn.brirarex.prismera

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** The start-up update check through MainActivity; the served update info is switched per test. */
class UpdateTest : AppTestBase() {
    /**
     * Index into server.fileRequests when this test starts; drop(logStart) leaves only the GETs
     * this test caused.
     */
    private var logStart = 0

    /** Outside the activity rule, so the switches are in place when the activity checks at launch. */
    @get:Rule(order = Int.MIN_VALUE)
    val updateSwitches = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                // versionCode 4 is the app's own version, so only sameVersionShowsNothing is
                // offered no update; 5 is served as versionName "1.4", from "1.${code - 1}".
                server.updateVersionCode = if (d.methodName == "sameVersionShowsNothing") 4 else 5
                // A minimum of 5 is above the app's version 4, which makes the update required for
                // the tests named required*.
                server.updateMinSupported = if (d.methodName.startsWith("required")) 5 else 1
                // A 64-character hex value, shaped like a SHA-256 digest, is served in place of
                // the APK's real digest.
                server.updateSha256Override = if (d.methodName == "wrongSha256ShowsFailureAndKeepsNoFile") "ab".repeat(32) else null
                // Taken before base.evaluate launches the activity, so the launch's own
                // version.json GET counts for this test.
                logStart = server.fileRequests.size
                // FileProvider keeps its roots in a static map, which would still hold an earlier test's cache dir.
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                // The finally block restores the defaults even when a test fails, and clears any
                // failNextApk count a test left unconsumed.
                try {
                    base.evaluate()
                } finally {
                    server.updateVersionCode = 4
                    server.updateMinSupported = 1
                    server.updateSha256Override = null
                    server.failNextApk = 0
                }
            }
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The download is expected here, named prismera-5.apk after the served versionCode.
     */
    private val updatesDir get() = File(app.cacheDir, "updates")

    @Test
    fun optionalPromptIsDismissedByLater() {
        waitText("发现新版本 1.4")
        rule.onNodeWithText("当前版本 1.3，最新版本 1.4").assertExists()
        rule.onNodeWithText("修复若干问题，提升视频加载速度。").assertExists()
        rule.onNodeWithText("稍后再说").performClick()
        // Dismissal takes effect asynchronously, so the test waits for the title to go rather than
        // asserting at once.
        rule.waitUntil(15_000) { !hasText("发现新版本 1.4") }
        assertFalse(hasText("立即更新"))
    }

    @Test
    fun requiredPromptHasNoDismissButton() {
        waitText("需要更新")
        rule.onNodeWithText("立即更新").assertExists()
        assertFalse(hasText("稍后再说"))
    }

    @Test
    fun updateNowDownloadsAndStartsTheInstaller() {
        waitText("立即更新")
        rule.onNodeWithText("立即更新").performClick()
        // waitForIdle runs the main looper, where the finished download hands over to the installer.
        rule.waitUntil(15_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("cn.brirarex.prismera.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The expected bytes come from the same resource the stub serves, so equality shows the
        // whole file was written.
        val apk = javaClass.getResourceAsStream("/stubs/media/app.apk")!!.use { it.readBytes() }
        assertArrayEquals(apk, File(updatesDir, "prismera-5.apk").readBytes())
        // Exactly one APK GET: the download was not repeated.
        assertEquals(listOf("/update/app.apk"), server.fileRequests.drop(logStart).filter { it.endsWith(".apk") })
        rule.waitForIdle()
        assertFalse(hasText("立即更新") || hasText("正在下载更新"))
    }

    @Test
    fun wrongSha256ShowsFailureAndKeepsNoFile() {
        waitText("立即更新")
        rule.onNodeWithText("立即更新").performClick()
        waitText("更新失败")
        rule.onNodeWithText("安装包校验失败，请重试").assertExists()
        rule.onNodeWithText("重试").assertExists()
        // orEmpty covers the case where the directory was never created, since File.list gives
        // null then.
        assertEquals(emptyList<String>(), updatesDir.list().orEmpty().toList())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun requiredUpdateRetryAfterAFailedDownloadPromptsAgainAndDownloads() {
        // Set after launch but before the click, so the first APK GET gets HTTP 500 and the
        // retried one succeeds.
        server.failNextApk = 1
        waitText("需要更新")
        rule.onNodeWithText("立即更新").performClick()
        waitText("更新失败")
        rule.onNodeWithText("重试").performClick()
        // 重试 goes back to the same required prompt, whose 立即更新 downloads again.
        waitText("需要更新")
        assertFalse(hasText("稍后再说"))
        rule.onNodeWithText("立即更新").performClick()
        rule.waitUntil(15_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        // One failed and one successful APK GET.
        assertEquals(2, server.fileRequests.drop(logStart).count { it.endsWith(".apk") })
        assertTrue(File(updatesDir, "prismera-5.apk").exists())
    }

    @Test
    fun sameVersionShowsNothing() {
        // Waits until the launch's version.json GET appears among this test's requests, so the
        // check has actually run.
        rule.waitUntil(15_000) { "/update/version.json" in server.fileRequests.drop(logStart) }
        waitText("订阅方式调整通知")
        // The answer is handled on the main looper, which waitForIdle runs once it has arrived.
        Thread.sleep(1_500)
        rule.waitForIdle()
        // substring = true matches the new-version title whatever version follows it.
        assertFalse(hasText("发现新版本", substring = true) || hasText("需要更新") || hasText("立即更新"))
    }
}
