/*
 * Tests ApiClient's envelope parsing, the JsonObject readers str, strOrNull, int, double and bool,
 * and call. call posts a form and maps each kind of failure to an ApiError subtype. The first two
 * tests work only on literal strings. The third starts a loopback HttpServer that picks its answer
 * by path, plus a raw socket that drops every connection; both are closed in finally.
 */
package cn.brirarex.prismera.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    /**
     * One OkHttpClient shared by every ApiClient built in this class.
     */
    private val client = OkHttpClient()

    @Test
    fun parseEnvelopeReadsResultServerErrorsAndRejectsMalformedBodies() {
        val api = ApiClient("http://127.0.0.1:1/", client)
        // Only the first entry's outcome matters here: the failing second entry does not make
        // parsing fail.
        val rows = api.parseEnvelope("""{"api":[{"succeed":"1","result":[{"id":"101"}]},{"succeed":"0"}]}""")
        assertEquals("101", rows.jsonArray[0].jsonObject.str("id"))
        // A succeeding entry without "result" gives JsonNull, not an error.
        assertEquals(JsonNull, api.parseEnvelope("""{"api":[{"succeed":"1"}]}"""))

        val e = assertThrows(ApiError.Server::class.java) {
            api.parseEnvelope("""{"api":[{"succeed":"0","msg_debug":"笔记不存在或不可见"}]}""")
        }
        assertEquals("笔记不存在或不可见", e.message)
        // A blank msg_debug falls back to the generic message, and succeed "true" counts as
        // failure, just like "0".
        for (failed in listOf("""{"api":[{"succeed":"0","msg_debug":" "}]}""", """{"api":[{"succeed":"true"}]}""")) {
            assertEquals("服务器返回错误", assertThrows(ApiError.Server::class.java) { api.parseEnvelope(failed) }.message)
        }

        // The bad bodies are: empty, not JSON, an array, no api key, an empty api array, api as an
        // object, and an entry that is not an object. Passing bad as the assertion message names
        // the failing case.
        for (bad in listOf("", "<html>502 Bad Gateway</html>", "[]", "{}", """{"api":[]}""", """{"api":{"succeed":"1"}}""", """{"api":["1"]}""")) {
            assertThrows(bad, ApiError.InvalidResponse::class.java) { api.parseEnvelope(bad) }
        }
    }

    @Test
    fun readersTakeTheFormsTheServerSends() {
        val o = Json.parseToJsonElement(
            """{"hit":"807","fav":4,"has":true,"top":"1","liked":"0","on":"true","gone":null,"ratio":"1.7778",
               "videos":"[\"a.mp4\"]","list":[1,2],"empty":"","word":"abc"}""",
        ).jsonObject
        // An array gives its JSON text and a number gives its digits; a string holding JSON comes
        // back as that inner string.
        assertEquals("[\"a.mp4\"]", o.strOrNull("videos"))
        assertEquals("[1,2]", o.strOrNull("list"))
        assertEquals("4", o.strOrNull("fav"))
        // A JSON null and a missing key both give null from strOrNull, while str turns null into
        // "".
        assertNull(o.strOrNull("gone"))
        assertNull(o.strOrNull("missing"))
        assertEquals("", o.str("gone"))

        // Numeric strings and numbers both parse. Null and non-numeric text give the default
        // passed in, and empty text gives 0 when no default is given.
        assertEquals(807, o.int("hit"))
        assertEquals(4, o.int("fav"))
        assertEquals(1, o.int("gone", 1))
        assertEquals(7, o.int("word", 7))
        assertEquals(0, o.int("empty"))

        assertEquals(1.7778, o.double("ratio"), 1e-9)
        assertEquals(4.0, o.double("fav"), 1e-9)
        assertEquals(0.0, o.double("word"), 1e-9)

        // True for "1", true and "true"; false for "0", for "807" although it is non-zero, and for
        // null and missing keys.
        assertTrue(o.bool("top") && o.bool("has") && o.bool("on"))
        assertFalse(o.bool("liked") || o.bool("hit") || o.bool("gone") || o.bool("missing"))
    }

    @Test
    fun callPostsTheFormAndMapsEachFailureToItsApiError() = runBlocking {
        // Written by the server's handler thread; it holds the body of the last request received.
        var form = ""
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            form = ex.requestBody.readBytes().decodeToString()
            // The path picks the answer; every other path, including /fail, gets HTTP 500.
            val (code, body) = when (ex.requestURI.path) {
                "/ok" -> 200 to """{"api":[{"succeed":"1","result":{"id":"2001"}}]}"""
                "/denied" -> 200 to """{"api":[{"succeed":"0","msg_debug":"不可见"}]}"""
                "/junk" -> 200 to "<html>maintenance</html>"
                else -> 500 to "stub: forced failure"
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        // Accepts and closes at once: the connection drops before any response.
        val dropper = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // A daemon thread, so the endless accept loop cannot keep the JVM alive. runCatching ends
        // the loop once dropper.close makes accept throw.
        thread(isDaemon = true) { runCatching { while (true) dropper.accept().close() } }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // The null-valued discipline is left out of the posted form, as the assertion on form
            // shows.
            val result = ApiClient("$base/ok", client).call("app_note_detail", mapOf("id" to 2001, "discipline" to null))
            assertEquals("2001", result.jsonObject.str("id"))
            assertEquals("command_type=app_note_detail&id=2001", form)

            // Returns the ApiError that call throws, or null if call succeeds.
            suspend fun failure(url: String) = try {
                ApiClient(url, client).call("app_note_list")
                null
            } catch (e: ApiError) {
                e
            }
            assertEquals(500, (failure("$base/fail") as ApiError.Http).code)
            assertEquals("不可见", (failure("$base/denied") as ApiError.Server).message)
            assertTrue(failure("$base/junk") is ApiError.InvalidResponse)
            assertTrue(failure("http://127.0.0.1:${dropper.localPort}/content") is ApiError.Network)
        } finally {
            server.stop(0)
            dropper.close()
        }
    }
}
