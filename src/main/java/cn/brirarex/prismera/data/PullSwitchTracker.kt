/*
 * Accumulates vertical drag into a signed pull, where upward (negative) pulls mean Next and
 * downward pulls mean Prev once past a small dead zone. Reserve is taken off the magnitude before
 * it is compared with the threshold. feedback is polled during the drag to get a phase, and
 * onRelease decides the switch and then resets.
 */
package cn.brirarex.prismera.data

import kotlin.math.abs

class PullSwitchTracker(
    private val threshold: Float = THRESHOLD_DP,
    private val reserve: Float = RESERVE_DP,
    private val hintRatio: Float = HINT_RATIO,
) {
    enum class Direction { Next, Prev }

    enum class Phase { None, Upcoming, Release, NoMore }

    data class Feedback(
        val direction: Direction?,

        val phase: Phase,

        val effective: Float,

        val justReachedThreshold: Boolean,
    )

    private var accumulated = 0f

    private var active = false

    private var wasOverThreshold = false

    fun onDragStart() {
        accumulated = 0f
        wasOverThreshold = false
        active = true
    }

    fun onDrag(deltaY: Float) {
        if (!active) active = true
        // 反向拖动时从零重新累计。
        if (accumulated > 0f && deltaY < 0f) accumulated = 0f
        if (accumulated < 0f && deltaY > 0f) accumulated = 0f
        accumulated += deltaY
    }

    fun onRelease(): Direction? {
        val direction = direction()
        // With defaults, accumulated -150 gives 122 ≥ 120, so the result is Next, while -140 gives
        // 112, so the result is null.
        val dir = if (direction != null && effectivePull() >= threshold) direction else null
        reset()
        return dir
    }

    fun cancel() = reset()

    private fun reset() {
        accumulated = 0f
        wasOverThreshold = false
        active = false
    }

    private fun direction(): Direction? = when {
        accumulated <= -MIN_TRIGGER -> Direction.Next
        accumulated >= MIN_TRIGGER -> Direction.Prev
        else -> null
    }

    /**
     * Example: |accumulated| 28 or less gives 0, and 100 gives 72.
     */
    fun effectivePull(): Float = (abs(accumulated) - reserve).coerceAtLeast(0f)

    fun feedback(hasNext: Boolean, hasPrev: Boolean): Feedback {
        val dir = direction()
        val effective = effectivePull()

        // wasOverThreshold is updated on every call, so the flag fires only on the first poll at
        // or above the threshold, and fires again after the pull drops below it and re-crosses.
        val justReached = effective >= threshold && !wasOverThreshold
        wasOverThreshold = effective >= threshold

        // dir is null within 6 of zero, and effective is 0 while |accumulated| is at or below the
        // reserve.
        if (dir == null || effective <= 0f) {
            return Feedback(dir, Phase.None, effective, false)
        }

        val hasContent = when (dir) {
            Direction.Next -> hasNext
            Direction.Prev -> hasPrev
        }

        val phase = when {
            effective >= threshold && !hasContent -> Phase.NoMore
            effective >= threshold -> Phase.Release
            // With defaults, the hint starts at an effective pull of 40, which is |accumulated| of
            // 68.
            effective >= threshold * hintRatio -> Phase.Upcoming
            else -> Phase.None
        }
        // The crossing flag is suppressed when there is nothing in that direction, even though the
        // phase reports NoMore.
        return Feedback(dir, phase, effective, justReached && hasContent)
    }

    companion object {
        const val THRESHOLD_DP = 120f

        const val RESERVE_DP = 28f

        const val HINT_RATIO = 1f / 3f

        private const val MIN_TRIGGER = 6f
    }
}
