/*
 * Keeps a StateFlow that says whether the default network lacks cellular transport. A one-off
 * probe at construction sets the first value, and a default-network callback registered in init
 * overwrites it afterwards; get() shares one instance per process.
 */
package cn.brirarex.prismera.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络是否为非蜂窝的判定：回调型单例 + 种子探针。
 *
 * 判定语义：`isNonCellular == true` ⟺ 当前网络没有 TRANSPORT_CELLULAR。
 * 无活动网络或探测失败时视作非蜂窝。
 */
class NetworkMonitor(context: Context) {
    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * This must follow cm, because property initializers run in order and probeNow reads cm.
     */
    private val _isNonCellular = MutableStateFlow(probeNow())
    val isNonCellular: StateFlow<Boolean> = _isNonCellular.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // A network that has cellular among several transports counts as cellular.
            _isNonCellular.value = !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        }

        override fun onLost(network: Network) {
            // 默认网络丢失 → 视作非蜂窝。
            _isNonCellular.value = true
        }
    }

    /**
     * This block runs after callback is assigned, because it comes after callback in the class
     * body.
     */
    init {
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            // 注册失败时忽略，保持探针初值。
        }
    }

    private fun probeNow(): Boolean = try {
        val nc = cm.getNetworkCapabilities(cm.activeNetwork)
        nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    } catch (_: Throwable) {
        true
    }

    companion object {
        @Volatile private var INSTANCE: NetworkMonitor? = null

        /**
         * Only the first call uses the context; later calls return the cached instance.
         */
        fun get(context: Context): NetworkMonitor = INSTANCE ?: synchronized(this) {
            INSTANCE ?: NetworkMonitor(context).also { INSTANCE = it }
        }

        /** 仅测试用：重置进程内单例。 */
        internal fun resetForTest() {
            synchronized(this) { INSTANCE = null }
        }
    }
}
