/*
 * Wraps OkHttp to talk to a form-posting server API and to fetch plain text. call and confirm both
 * go through send, which posts the command and parameters to baseUrl, then has parseEnvelope
 * unwrap the JSON envelope. getText uses the companion's short-timeout quickClient and maps
 * failures to null instead of throwing. The clients and the Json parser live in the companion and
 * are shared by all instances.
 */
package cn.brirarex.prismera.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 服务端接口客户端。
 *
 *  - [call]：POST 表单（`command_type` + 参数），解析响应信封并返回 `result`。
 *  - [getText]：GET 一个完整 URL，返回响应文本。
 *  - [confirm]：发送确认指令，只关心"成功与否"。
 */
class ApiClient(
    private val baseUrl: String = CONTENT_BASE_URL,
    private val client: OkHttpClient = defaultClient,
) {
    suspend fun call(
        command: String,
        params: Map<String, Any?> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        // Catching ApiError first means it is rethrown unchanged rather than rewrapped by the
        // IOException branch. Any other exception type propagates as is.
        try {
            send(commandType = command, params = params)
        } catch (e: ApiError) {
            throw e
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "网络连接失败")
        }
    }

    /** GET 一个完整 URL，返回响应文本；请求失败或内容为空白时返回 null。 */
    suspend fun getText(url: String, noCache: Boolean = false): String? = withContext(Dispatchers.IO) {
        try {
            val rb = Request.Builder().url(url).get().header("User-Agent", "PrismEraAndroid/1.0")
            if (noCache) rb.header("Cache-Control", "no-cache")
            // Uses quickClient, not the constructor's client, so an injected client has no effect
            // here.
            quickClient.newCall(rb.build()).await().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                // Whitespace-only bodies also yield null.
                body.ifBlank { null }
            }
        } catch (e: IOException) {
            // 网络异常静默返回 null，不抛错。
            null
        }
    }

    /** 发确认指令，只关心成功与否。 */
    suspend fun confirm(command: String, params: Map<String, Any?> = emptyMap()) = withContext(Dispatchers.IO) {
        // The result is discarded, but a server-side failure in the envelope still throws
        // ApiError.Server through send.
        try {
            send(commandType = command, params = params)
            Unit
        } catch (e: ApiError) {
            throw e
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "网络连接失败")
        }
    }

    private suspend fun send(
        commandType: String,
        params: Map<String, Any?>,
    ): JsonElement {
        val body = FormBody.Builder().apply {
            add("command_type", commandType)
            // Null values are dropped and others are sent via toString. For example, mapOf("id" to
            // 5, "tag" to null) sends command_type and id=5 only.
            for ((k, v) in params) if (v != null) add(k, v.toString())
        }.build()
        // Every command posts to the same baseUrl, and only command_type distinguishes them.
        val request = Request.Builder().url(baseUrl).post(body).header("User-Agent", "PrismEraAndroid/1.0").build()
        val text = client.newCall(request).await().use { resp ->
            if (!resp.isSuccessful) throw ApiError.Http(resp.code)
            resp.body?.string() ?: throw ApiError.InvalidResponse()
        }
        // Parsing runs after use has closed the response.
        return parseEnvelope(text)
    }

    /** 解析信封：取 `api[0]`，`succeed == "1"` 取 `result`，否则 `msg_debug` 抛服务端错误。 */
    internal fun parseEnvelope(body: String): JsonElement {
        // Malformed JSON and a root that is not an object both end up as InvalidResponse.
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw ApiError.InvalidResponse()
        }
        val api = root["api"] as? JsonArray ?: throw ApiError.InvalidResponse()
        // Only the first element of api is read. An empty array or a non-object first entry is
        // invalid.
        val env = api.firstOrNull() as? JsonObject ?: throw ApiError.InvalidResponse()
        // succeed is compared as text. A successful envelope without result returns JsonNull
        // rather than failing.
        if (env.str("succeed") == "1") return env["result"] ?: JsonNull
        throw ApiError.Server(env.strOrNull("msg_debug"))
    }

    companion object {
        /**
         * The prismera.content.url system property overrides the default endpoint.
         */
        val CONTENT_BASE_URL: String = System.getProperty("prismera.content.url", "https://api.example/quick_app_prismera_content.php")
        const val USER_BASE_URL = "https://api.example/quick_app_user.php"

        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /** 短超时（8s）克隆客户端，供 [getText] 使用。 */
        private val quickClient = defaultClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()

        /**
         * Lenient parsing accepts loosely formatted server JSON.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    }
}
