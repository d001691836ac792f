package cn.brirarex.prismera.data

import java.io.File

/**
 * 视频字节搬运：把一个 URL 的响应体写入指定文件（路径管理、原子化、并发去重由上一层 [VideoCache] 负责）。
 */
interface VideoFetcher {
    /**
     * 拉取 [url] 写入 [dest]。成功返回 true，失败返回 false。
     */
    suspend fun fetchTo(url: String, dest: File): Boolean
}
