/*
 * Lazily creates one process-wide VideoCache rooted at cacheDir/video_cache, using double-checked
 * locking: the volatile field serves the unlocked fast path, and the synchronized re-check stops
 * two threads from each creating an instance.
 */
package cn.brirarex.prismera.data

import android.content.Context
import java.io.File

/**
 * [VideoCache] 进程内单例持有者：缓存目录基于 applicationContext 的 cacheDir，各页面复用同一份缓存。
 */
object VideoCacheHolder {
    private const val DIR_NAME = "video_cache"

    @Volatile
    private var instance: VideoCache? = null

    /** 首次调用创建（目录于首次下载时再建）；之后返回同一实例。 */
    fun get(context: Context): VideoCache =
        instance ?: synchronized(this) {
            // applicationContext keeps the singleton from holding the caller's Activity.
            instance ?: VideoCache(File(context.applicationContext.cacheDir, DIR_NAME))
                .also { instance = it }
        }

    /** 仅供单测：清掉单例，下次 [get] 时重建。 */
    internal fun resetForTest() {
        synchronized(this) { instance = null }
    }
}
