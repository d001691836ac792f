package cn.brirarex.prismera.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [VideoCache] 默认的 [VideoFetcher]：用 OkHttp GET 一个 URL，把响应体写入目标文件。
 * 成功返回 true；HTTP 错误、网络异常、写盘失败等一律返回 false。
 */
class HttpVideoFetcher(
    private val client: OkHttpClient = defaultClient,
) : VideoFetcher {
    override suspend fun fetchTo(url: String, dest: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).get().header("User-Agent", "PrismEraAndroid/1.0").build()
            client.newCall(request).await().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body ?: return@withContext false
                // outputStream() truncates, so the file holds only this response's bytes.
                dest.outputStream().use { out -> body.byteStream().copyTo(out) }
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A malformed URL throws IllegalArgumentException from Request.Builder; it also
            // counts as failure.
            false
        }
    }

    companion object {
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
