/*
 * Turns both leftover nested scroll and raw finger drags into one pull signal that switches to the
 * next or previous item, and renders the resulting feedback as a floating hint. Both input paths
 * add to the same PullSignalMerger, and its consumed delta is fed to PullSwitchTracker. After
 * every update the tracker's feedback is pushed to the caller. Only the finger path resets the
 * merger, starts the tracker and resolves a direction on release. PullSwitchHintHost positions
 * PullSwitchHint according to the feedback's direction.
 */
package cn.brirarex.prismera.ui.note

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.PullSignalMerger
import cn.brirarex.prismera.data.PullSwitchTracker

/**
 * 为内容区附加"拉动切换上一条 / 下一条"的手势。
 *
 * 输入由两路提供：
 * 1. **过度滚动**：内容未消费的滚动量经 [NestedScrollConnection] 的 post-scroll 累加到 [PullSignalMerger]。
 * 2. **手指拉动**：在 Initial Pass 读取指针 y，以相对按下点的位移交给 [PullSignalMerger]。
 *
 * 每次更新后把 [PullSwitchTracker] 的反馈交给 [onFeedback]；抬指时若判定出切换方向且仍启用，调用 [onCommit]。
 */
@Composable
fun Modifier.pullToSwitch(
    tracker: PullSwitchTracker,
    merger: PullSignalMerger,
    density: Float,
    enabled: Boolean,
    hasNext: Boolean,
    hasPrev: Boolean,
    onFeedback: (PullSwitchTracker.Feedback) -> Unit,
    onCommit: (PullSwitchTracker.Direction) -> Unit,
): Modifier {
    // These states let the long-lived connection and gesture coroutine read the latest flags and
    // callbacks without being rebuilt; only tracker, merger and density are remember keys.
    val enabledState = rememberUpdatedState(enabled)
    val hasNextState = rememberUpdatedState(hasNext)
    val hasPrevState = rememberUpdatedState(hasPrev)
    val onFeedbackState = rememberUpdatedState(onFeedback)
    val onCommitState = rememberUpdatedState(onCommit)

    val connection = remember(tracker, merger, density) {
        object : NestedScrollConnection {
            /**
             * It returns Offset.Zero, so it claims none of the leftover scroll and ancestors still
             * receive the full amount. Dividing by density turns pixels into density-independent
             * units, the same scale the finger path uses.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y != 0f) {
                    merger.addOverscroll(available.y / density)
                    tracker.onDrag(merger.consumeDelta())
                    onFeedbackState.value(tracker.feedback(hasNextState.value, hasPrevState.value))
                }
                return Offset.Zero
            }
        }
    }

    val touchModifier = remember(tracker, merger, density) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // The Initial pass sees events before children do, so the pull is tracked even
                // when a scrolling child handles the drag. Nothing is consumed, so children still
                // get every event.
                val down = awaitPointerEvent(PointerEventPass.Initial)
                if (down.changes.none { it.pressed }) return@awaitEachGesture
                // 未启用时只等本次手势结束，不更新跟踪状态。
                if (!enabledState.value) {
                    waitForUpOrCancellationInitial()
                    return@awaitEachGesture
                }
                merger.reset()
                tracker.onDragStart()
                // The finger amount is absolute displacement from this press point. For example,
                // moving from y=300px to y=420px at density 2 passes 60 to setFinger.
                var startY = down.changes.first { it.pressed }.position.y
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Only the first change is examined. The loop ends when that pointer lifts or
                    // when an event carries no changes.
                    val change = event.changes.firstOrNull()
                    if (change == null || !change.pressed) break
                    // 指针相对按下点的位移（按 density 换算）作为手指拉动量。
                    merger.setFinger((change.position.y - startY) / density)
                    tracker.onDrag(merger.consumeDelta())
                    onFeedbackState.value(tracker.feedback(hasNextState.value, hasPrevState.value))
                }
                // Feedback is sent once more after release so the hint can reflect the settled
                // state. The commit fires only if a direction was resolved and the modifier is
                // still enabled at lift time.
                val direction = tracker.onRelease()
                onFeedbackState.value(tracker.feedback(hasNextState.value, hasPrevState.value))
                if (direction != null && enabledState.value) onCommitState.value(direction)
            }
        }
    }

    return this.nestedScroll(connection).then(touchModifier)
}

/** 在 Initial Pass 等待所有指针抬起（不消费事件）。 */
private suspend fun AwaitPointerEventScope.waitForUpOrCancellationInitial() {
    // Loops until an event arrives in which no pointer is pressed.
    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent(PointerEventPass.Initial)
    }
}

/** 过渡文案：将要/已经切换时的提示。 */
@Composable
fun PullSwitchHint(feedback: PullSwitchTracker.Feedback, modifier: Modifier = Modifier) {
    val direction = feedback.direction
    // Nothing is drawn when there is no phase or no direction.
    if (feedback.phase == PullSwitchTracker.Phase.None || direction == null) return

    val text = when (feedback.phase) {
        PullSwitchTracker.Phase.Upcoming -> when (direction) {
            PullSwitchTracker.Direction.Next -> stringResource(R.string.pull_next)
            PullSwitchTracker.Direction.Prev -> stringResource(R.string.pull_prev)
        }
        // The release text is the same for both directions.
        PullSwitchTracker.Phase.Release -> stringResource(R.string.pull_release)
        PullSwitchTracker.Phase.NoMore -> when (direction) {
            PullSwitchTracker.Direction.Next -> stringResource(R.string.pull_no_next)
            PullSwitchTracker.Direction.Prev -> stringResource(R.string.pull_no_prev)
        }
        PullSwitchTracker.Phase.None -> return
    }

    // 随拉动深度渐显
    val alpha = if (feedback.phase == PullSwitchTracker.Phase.Upcoming) {
        // Opacity ramps linearly during Upcoming. Effective 40 or less gives 0.45, 120 or more
        // gives 1.0, and 80 gives t=0.5 and alpha 0.725. Every other phase is fully opaque.
        val t = ((feedback.effective - 40f) / 80f).coerceIn(0f, 1f)
        0.45f + 0.55f * t
    } else 1f

    Box(modifier.alpha(alpha)) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xCC000000))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * 在内容区之上叠加过渡文案。
 *
 * 切换到下一条的文案锚在底部，其余锚在顶部；上下各留出边距。
 */
@Composable
fun PullSwitchHintHost(feedback: PullSwitchTracker.Feedback, modifier: Modifier = Modifier) {
    // A Prev direction or a null direction both anchor the hint at the top.
    val alignment = when (feedback.direction) {
        PullSwitchTracker.Direction.Next -> Alignment.BottomCenter
        else -> Alignment.TopCenter
    }
    // The padding keeps the hint 72dp from the top edge and 96dp from the bottom edge, whichever
    // alignment is chosen.
    Box(modifier.padding(top = 72.dp, bottom = 96.dp), contentAlignment = alignment) {
        PullSwitchHint(feedback)
    }
}
