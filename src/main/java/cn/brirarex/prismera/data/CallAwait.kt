package cn.brirarex.prismera.data

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import kotlin.coroutines.resumeWithException

/**
 * 挂起执行 OkHttp 请求：成功返回 [Response]（调用方负责关闭），失败抛出请求的 [IOException]。
 * 协程取消时同时取消请求。
 */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation {
        // Cancelling the call makes OkHttp report onFailure, which a cancelled continuation
        // ignores.
        cancel()
    }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // A response that arrives after cancellation is closed rather than leaked.
            cont.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
}
