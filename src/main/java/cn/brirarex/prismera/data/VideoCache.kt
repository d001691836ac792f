/*
 * Keeps videos as files under a root directory, each named by the SHA-1 of its URL plus an
 * extension, so a repeat request returns the existing non-empty file. download first checks for
 * that file, then under a mutex either joins an in-flight CompletableDeferred for the URL or
 * registers one and becomes its owner. The owner runs doDownload, which has the fetcher write a
 * ".part" sibling and renames it into place only when it is non-empty. The owner then removes the
 * map entry and completes the deferred, including when the download throws.
 */
package cn.brirarex.prismera.data

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App 私有的**视频本地缓存**：缓存单支直链视频，重复打开不再二次下载。
 *
 *  - 位置 `context.cacheDir/video_cache`（见 [VideoCacheHolder]）：系统清缓存 / 空间压力会回收。
 *  - 文件名由 URL 的 SHA-1 决定，重复下载同一地址复用本地文件。
 *  - 下载原子化：先写 `.part` 再重命名，中断/半截文件不会被当成「已缓存」。
 *  - 并发去重：同一 URL 的多个下载请求共享一次下载（进程内 map + CompletableDeferred）。
 *
 * 字节搬运委托 [VideoFetcher]（可注入），本类只管路径、原子化、缓存命中与并发。
 */
class VideoCache(
    private val root: File,
    private val fetcher: VideoFetcher = HttpVideoFetcher(),
) {
    /** 进行中下载：url → 完成信号（null 表示下载失败）。 */
    private val inFlight = mutableMapOf<String, CompletableDeferred<File?>>()
    /**
     * Guards inFlight; every read and write of the map happens inside withLock.
     */
    private val inFlightLock = Mutex()

    /** url 对应的（可能不存在的）本地缓存文件，仅算路径。 */
    fun fileFor(url: String): File = File(root, fileNameFor(url))

    /** 已有**完整**缓存文件则返回，否则 null（半截/空文件算未缓存）。 */
    fun cachedFile(url: String): File? = fileFor(url).takeIf { it.isFile && it.length() > 0L }

    fun isCached(url: String): Boolean = cachedFile(url) != null

    /**
     * 拉取 [url] 到本地缓存并返回文件；已缓存直接返回，下载失败返回 null。
     * 同一 URL 的并发调用复用同一次下载。
     */
    suspend fun download(url: String): File? {
        cachedFile(url)?.let { return it }

        // Lookup and insert share one locked block, so two concurrent callers for one URL cannot
        // both become owner.
        val (owner, deferred) = inFlightLock.withLock {
            inFlight[url]?.let { false to it } ?: run {
                val d = CompletableDeferred<File?>()
                inFlight[url] = d
                true to d
            }
        }
        // Waiters receive the owner's result, which is null when the owner's download failed or
        // threw.
        if (!owner) return deferred.await()

        val result = try {
            doDownload(url)
        } catch (e: Throwable) {
            // 出错也要释放等待者，再原样抛出。
            inFlightLock.withLock { inFlight.remove(url) }
            // Waiters get null instead of the exception; only the owner rethrows it.
            deferred.complete(null)
            throw e
        }
        // Removing the entry lets a later call start a new download after a null result.
        inFlightLock.withLock { inFlight.remove(url) }
        deferred.complete(result)
        return result
    }

    private suspend fun doDownload(url: String): File? {
        val target = fileFor(url)
        val part = File(target.parentFile, "${target.name}$PART_SUFFIX")
        return try {
            root.mkdirs()
            // Clears a leftover part file from an earlier attempt so the fetcher starts from an
            // empty file.
            part.delete()
            if (fetcher.fetchTo(url, part) && part.isFile && part.length() > 0L) {
                // The old target is cleared so the rename has no existing file in its way.
                target.delete()
                if (part.renameTo(target)) target else {
                    part.delete()
                    null
                }
            } else {
                part.delete()
                null
            }
        } catch (e: Exception) {
            // 任何异常都收敛：丢半截、返回 null，不向上抛。
            part.delete()
            null
        }
    }

    /** 删除全部缓存文件；返回删除个数。 */
    fun clear(): Int {
        var n = 0
        // A missing directory gives null from listFiles, so the result is 0.
        root.listFiles()?.forEach { if (it.isFile && it.delete()) n++ }
        return n
    }

    /** 缓存目录总占用字节。 */
    fun sizeBytes(): Long = root.listFiles().orEmpty().sumOf { if (it.isFile) it.length() else 0L }

    companion object {
        const val PART_SUFFIX = ".part"

        /** url 的稳定文件名：sha1 十六进制 + 原扩展名。 */
        fun fileNameFor(url: String): String = "${sha1Hex(url)}.${extensionOf(url)}"

        /**
         * url 路径末段的扩展名（小写、仅字母数字、≤5 位）；无或不规范时回落 `mp4`。
         */
        fun extensionOf(url: String): String {
            // 截掉 query / fragment 再取末段，避免其内容收进扩展名。
            val path = url.substringBefore('?').substringBefore('#').substringAfterLast('/', "")
            // Example: ".../clip.MP4?t=1" gives path "clip.MP4" and ext "mp4"; a last segment with
            // no dot gives "", which falls back to "mp4".
            val ext = path.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.lowercase()
            return ext.takeIf { it.isNotEmpty() && it.length <= 5 } ?: "mp4"
        }

        private fun sha1Hex(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
