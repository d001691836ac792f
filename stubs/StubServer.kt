// STAND-IN, test code only: an in-process HTTPS server that replaces PrismEra's content gateway, its
// update host and its media hosts in tests. Not the real server. Data and placeholder media come
// from stubs/data/ (see stubs/README.md).
package cn.brirarex.prismera.stubs

import cn.brirarex.prismera.stubs.StubContent.Companion.text
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in server on a free port of 127.0.0.1, over HTTPS.
 *
 *  - `POST /content`: the content gateway (`command_type` + form fields), see [StubContent].
 *  - `GET /update/version.json`: update info built from the served APK and the `update*` fields.
 *  - `GET /update/app.apk`: the placeholder APK.
 *  - `GET /media/NAME`: placeholder covers, images and videos (Range requests answered with 206).
 *
 * TLS: the first [start] in a JVM writes a self-signed certificate for IP 127.0.0.1 (made with the
 * JDK's keytool) into the PKCS12 file named by `javax.net.ssl.trustStore` (password
 * `javax.net.ssl.trustStorePassword`; when unset they are set to a temp file and "prismera"). The file
 * is overwritten. The same file is the server's key store and the JVM's trust store, so [start] must
 * run BEFORE anything in the JVM creates an SSL context or an OkHttpClient (the app's ApiClient builds
 * its client once, in a companion object), or that client keeps the old trust store.
 *
 * URLs in the data carry the placeholder `{BASE}`, replaced with [baseUrl] when served.
 */
class StubServer private constructor() {
    private val content = StubContent()
    private val server: HttpsServer
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }

    /** `https://127.0.0.1:PORT`. */
    val baseUrl: String

    /** The content endpoint (POST form). */
    val contentUrl: String get() = "$baseUrl/content"

    /** The update info document (GET). */
    val updateInfoUrl: String get() = "$baseUrl/update/version.json"

    private val contentLog = CopyOnWriteArrayList<Map<String, String>>()
    private val fileLog = CopyOnWriteArrayList<String>()

    /** Form fields of every content POST, in order (including those answered with a forced failure). */
    val requests: List<Map<String, String>> get() = contentLog.toList()

    /** Paths of every GET (media, APK, update info), in order. */
    val fileRequests: List<String> get() = fileLog.toList()

    /**
     * Questions stored by `miniprogram_advice_save`, oldest first, as listed by
     * `miniprogram_advice_list` (`id`, `xm`, `gender` as text, `Nfrom`, `email`, `nr`, `hf` = "", ...).
     */
    val savedQuestions: List<Map<String, String>>
        get() = content.saved.map { o -> o.keys.associateWith { o.text(it) } }

    /** Answers the next N content POSTs with HTTP 500. */
    @Volatile var failNextContent: Int = 0

    /** Holds the answer to the next content POST back for this many milliseconds. */
    @Volatile var delayNextContentMs: Long = 0

    /** `versionCode` of the update info; 4 is the app's own version, so by default no update is offered. */
    @Volatile var updateVersionCode: Int = 4

    /** `minSupportedVersionCode` of the update info; above 4 makes the update required. */
    @Volatile var updateMinSupported: Int = 1

    /** Answers the next N APK GETs with HTTP 500. */
    @Volatile var failNextApk: Int = 0

    /** When set, served as `sha256` instead of the APK's real digest. */
    @Volatile var updateSha256Override: String? = null

    init {
        val file = keyStoreFile
        val password = keyStorePassword
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, password) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Throwable) {
                e.printStackTrace()
                runCatching { ex.send(500, "text/plain", "stub error: $e".toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.start()
        baseUrl = "https://127.0.0.1:${server.address.port}"
    }

    /** Sets the JVM properties the app reads for its content and update URLs. */
    fun pointAppAtMe() {
        System.setProperty("prismera.content.url", contentUrl)
        System.setProperty("prismera.update.url", updateInfoUrl)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST" && path == "/content") {
            val form = ex.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
            }
            contentLog.add(form)
            val delay = synchronized(this) { delayNextContentMs.also { delayNextContentMs = 0 } }
            if (delay > 0) Thread.sleep(delay)
            val fail = synchronized(this) { (failNextContent > 0).also { if (it) failNextContent-- } }
            if (fail) return ex.send(500, "text/plain", "stub: forced failure".toByteArray())
            return ex.sendJson(content.handle(form).toString())
        }
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") return ex.send(405, "text/plain", ByteArray(0))
        fileLog.add(path)
        when {
            path == "/update/version.json" -> ex.sendJson(
                buildJsonObject {
                    put("versionCode", updateVersionCode)
                    put("versionName", "1.${updateVersionCode - 1}")
                    put("apkUrl", "$baseUrl/update/app.apk")
                    put("sha256", updateSha256Override ?: apkSha256)
                    put("sizeBytes", apk.size)
                    put("notes", "修复若干问题，提升视频加载速度。")
                    put("minSupportedVersionCode", updateMinSupported)
                }.toString(),
            )
            path == "/update/app.apk" && synchronized(this) { (failNextApk > 0).also { if (it) failNextApk-- } } ->
                ex.send(500, "text/plain", "stub: forced failure".toByteArray())
            path == "/update/app.apk" -> ex.sendFile(apk, "application/vnd.android.package-archive")
            path.startsWith("/media/") -> {
                val name = path.removePrefix("/media/")
                val bytes = if (name.matches(Regex("[A-Za-z0-9_.-]+"))) media(name) else null
                if (bytes == null) ex.send(404, "text/plain", "not found".toByteArray()) else ex.sendFile(bytes, mimeOf(name))
            }
            else -> ex.send(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun HttpExchange.sendJson(json: String) =
        send(200, "application/json; charset=utf-8", json.replace("{BASE}", baseUrl).toByteArray())

    /** Whole file, or one `bytes=a-b` / `bytes=a-` / `bytes=-n` range with 206. */
    private fun HttpExchange.sendFile(bytes: ByteArray, type: String) {
        responseHeaders.set("Accept-Ranges", "bytes")
        val m = requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(200, type, bytes)
        val (a, b) = m.destructured
        val size = bytes.size
        val start = if (a.isEmpty()) size - (b.toIntOrNull() ?: 0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (start < 0 || start >= size || end < start) {
            responseHeaders.set("Content-Range", "bytes */$size")
            return send(416, type, ByteArray(0))
        }
        responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        send(206, type, bytes.copyOfRange(start, end + 1))
    }

    private fun HttpExchange.send(code: Int, type: String, body: ByteArray) {
        responseHeaders.set("Content-Type", type)
        if (requestMethod == "HEAD" || body.isEmpty()) {
            if (requestMethod == "HEAD") responseHeaders.set("Content-Length", body.size.toString())
            sendResponseHeaders(code, -1)
            return
        }
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    companion object {
        /** Starts a new server; the first call in a JVM also writes the certificate (see the class doc). */
        fun start(): StubServer = StubServer()

        private val mediaCache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

        private fun media(name: String): ByteArray? = mediaCache[name]
            ?: StubServer::class.java.getResourceAsStream("/stubs/media/$name")?.use { it.readBytes() }?.also { mediaCache[name] = it }

        private val apk: ByteArray by lazy { media("app.apk") ?: error("stand-in APK /stubs/media/app.apk missing") }
        private val apkSha256: String by lazy {
            MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        }

        private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }

        private val keyStorePassword: CharArray get() = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()

        /** Written once per JVM, before the first server opens. */
        private val keyStoreFile: File by lazy {
            val path = System.getProperty("javax.net.ssl.trustStore")
                ?: File.createTempFile("prismera-stub", ".p12").apply { deleteOnExit() }.path
                    .also { System.setProperty("javax.net.ssl.trustStore", it) }
            if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {
                System.setProperty("javax.net.ssl.trustStorePassword", "prismera")
            }
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            // A system property marks the file as made, because a Robolectric sandbox loads this class again in
            // the same JVM, whose default SSL context has already read the file.
            if (System.getProperty("prismera.stub.keystore") == path) return@lazy File(path)
            val file = File(path).apply { parentFile?.mkdirs(); delete() }
            val password = String(keyStorePassword)
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().decodeToString()
            check(p.waitFor() == 0 && file.isFile) { "keytool failed: $out" }
            System.setProperty("prismera.stub.keystore", path)
            file
        }
    }
}
