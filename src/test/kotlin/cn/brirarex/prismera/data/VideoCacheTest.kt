/*
 * Tests VideoCache against a loopback HttpServer whose path chooses a normal, slow, empty,
 * truncated or 404 answer, while hits counts requests per path. TemporaryFolder gives each test a
 * fresh cache directory, and the server is stopped after each test.
 */
package cn.brirarex.prismera.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VideoCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * 50,000 bytes cycling through 0..250, so a truncated or reordered copy does not match.
     */
    private val video = ByteArray(50_000) { (it % 251).toByte() }
    /**
     * Keyed by request path, without the query string.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            when (path) {
                "/media/empty.mp4" -> ex.sendResponseHeaders(200, -1)
                "/media/cut.mp4" -> {
                    // Promises the whole file, sends a tenth of it and drops the connection.
                    ex.sendResponseHeaders(200, video.size.toLong())
                    // Only 5,000 of the 50,000 promised bytes are sent.
                    ex.responseBody.write(video, 0, 5_000)
                    ex.responseBody.flush()
                }
                "/media/missing.mp4" -> ex.sendResponseHeaders(404, -1)
                else -> {
                    // Slow enough that a second caller arrives while the first download is still running.
                    if (path == "/media/video2.mp4") Thread.sleep(300)
                    ex.sendResponseHeaders(200, video.size.toLong())
                    ex.responseBody.write(video)
                }
            }
            // Wrapped in runCatching so an exception from close stays inside the handler.
            runCatching { ex.close() }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun cache() = VideoCache(tmp.root.resolve("video_cache"), HttpVideoFetcher(OkHttpClient()))

    @Test
    fun downloadsOnceThenServesTheFile() = runBlocking {
        val cache = cache()
        // The query string and the upper-case extension check that the cached file still ends in
        // "mp4", while the hit is counted under the bare path.
        val url = "$base/media/clip.MP4?t=1"
        val file = cache.download(url)!!
        assertArrayEquals(video, file.readBytes())
        assertEquals("mp4", file.extension)
        assertTrue(cache.isCached(url))
        // A new VideoCache on the same directory finds the file without another request.
        assertEquals(file, cache().download(url))
        assertEquals(1, hits["/media/clip.MP4"]!!.get())

        // Two callers at once share one download.
        val other = "$base/media/video2.mp4"
        val a = async { cache.download(other) }
        val b = async { cache.download(other) }
        // assertSame: both concurrent callers get the very same File object.
        assertSame(a.await(), b.await())
        assertEquals(1, hits["/media/video2.mp4"]!!.get())
        // Exactly the two downloaded files, with no partial files left behind.
        assertEquals(2, tmp.root.resolve("video_cache").list()!!.size)
    }

    @Test
    fun failedDownloadsLeaveNothingCached() = runBlocking {
        val cache = cache()
        for (name in listOf("missing", "empty", "cut")) {
            val url = "$base/media/$name.mp4"
            assertNull(name, cache.download(url))
            assertFalse(name, cache.isCached(url))
        }
        // Failures are not remembered: a second try at missing.mp4 makes a new request, so that
        // path has 2 hits.
        assertNull(cache.download("$base/media/missing.mp4"))
        assertEquals(2, hits["/media/missing.mp4"]!!.get())
        assertEquals(emptyList<String>(), tmp.root.resolve("video_cache").list()!!.toList())
        assertEquals(0L, cache.sizeBytes())
    }
}
