/*
 * Downloads the update descriptor text from a fixed URL on the IO dispatcher and turns it into
 * UpdateInfo.
 */
package cn.brirarex.prismera.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取最新版信息；任何网络/解析错误一律返回 null。 */
class UpdateChecker(
    private val url: String,
    private val client: ApiClient = ApiClient(),
) {
    suspend fun fetch(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // Null text skips parsing, and parseOrNull may also return null.
            client.getText(url, true)?.let(UpdateInfo::parseOrNull)
        } catch (_: Exception) {
            null
        }
    }
}
