/*
 * Merges accumulated overscroll deltas and an absolute finger offset by keeping whichever has the
 * larger magnitude. consumeDelta returns only the change since its last call.
 */
package cn.brirarex.prismera.data

import kotlin.math.abs

class PullSignalMerger {

    private var overscroll = 0f

    private var finger = 0f

    private var lastFed = 0f

    fun reset() {
        overscroll = 0f
        finger = 0f
        lastFed = 0f
    }

    fun addOverscroll(delta: Float) {
        overscroll += delta
    }

    fun setFinger(total: Float) {
        finger = total
    }

    /** 取绝对值较大的一路信号。 */
    fun effective(): Float = if (abs(overscroll) >= abs(finger)) overscroll else finger

    fun consumeDelta(): Float {
        val now = effective()
        // For example, effective values of 10 and then 25 yield 10 and then 15. A switch of source
        // can yield a negative delta.
        val d = now - lastFed
        lastFed = now
        return d
    }
}
