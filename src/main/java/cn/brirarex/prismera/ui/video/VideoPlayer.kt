/*
 * Renders a video area in Compose. It stacks an optional Media3 PlayerView surface, a centered
 * status overlay and a bottom control bar, all driven by one VideoPlaybackController.
 * VideoStatusOverlay and VideoControlBar read the controller's state on each recomposition:
 * playing, failed, feedback, hasStarted, positionMs, durationMs, muted and rate. User actions go
 * back through the controller's methods: togglePlayPause, retry, seekTo, toggleMute and applyRate.
 * The only UI state kept locally is the control bar's in-progress drag value and the open flag of
 * its rate menu.
 */
package cn.brirarex.prismera.ui.video

import android.os.Build
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.TimeFormat
import cn.brirarex.prismera.data.VideoRate
import cn.brirarex.prismera.data.VideoStartupTracker

/**
 * Player surface + custom overlay controls + loading / error / slow-network feedback.
 *
 * The surface is a [PlayerView] wrapped with `useController = false`; all chrome is our own
 * [VideoControlBar].
 *
 * - [showSurface]: set false to skip attaching the video surface; the controls still render.
 * - [onFullscreen]: optional handler; when given, the control bar shows a fullscreen entry.
 */
@Composable
fun VideoPlayer(
    controller: VideoPlaybackController,
    modifier: Modifier = Modifier,
    showSurface: Boolean = true,
    onFullscreen: (() -> Unit)? = null,
) {
    // These strings are resolved here because the semantics lambda below is not a composable
    // scope, so stringResource cannot be called inside it.
    val videoDesc = stringResource(R.string.a11y_video)
    val playDesc = stringResource(R.string.a11y_play)
    val pauseDesc = stringResource(R.string.a11y_pause)
    val playingDesc = stringResource(R.string.a11y_playing)
    val pausedDesc = stringResource(R.string.a11y_paused)

    Box(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                // Accessibility: expose play state on the player area — not just visually.
                role = Role.Button
                // This is re-evaluated from controller.playing whenever the semantics block runs,
                // so the announced state follows playback.
                val state = if (controller.playing) playingDesc else pausedDesc
                // From API 30 (R) up, the play state goes into its own stateDescription. Below
                // that, it is appended to the content description after a full-width comma.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    contentDescription = videoDesc
                    stateDescription = state
                } else {
                    contentDescription = videoDesc + "，" + state
                }
                // The action label names what a click will do, which is the opposite of the
                // current state: while playing, the label is the pause text.
                onClick(label = if (controller.playing) pauseDesc else playDesc) {
                    controller.togglePlayPause()
                    // Returning true reports the accessibility click as handled.
                    true
                }
            }
            .pointerInput(Unit) {
                // Tap toggles play/pause.
                detectTapGestures(onTap = { controller.togglePlayPause() })
            },
        contentAlignment = Alignment.Center,
    ) {
        // With showSurface false, no PlayerView is created, but the overlay and control bar below
        // still read and drive the controller.
        if (showSurface) {
            // factory builds the view once. update runs on recomposition and reassigns
            // controller.player, so the view follows a player instance that changes after
            // creation.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false // we render our own controls
                        player = controller.player
                        // FIT scales the video to fit inside the box while keeping its aspect
                        // ratio.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // Transparent shutter instead of the default black one.
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                        // Match-parent params make the PlayerView fill the AndroidView, which
                        // itself fills the Box.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                update = { view -> view.player = controller.player },
            )
        }

        // Children draw in order, so the overlay sits above the surface and the control bar is
        // drawn last, on top.
        VideoStatusOverlay(controller, Modifier.align(Alignment.Center))

        // The fullscreen entry is enabled simply by passing a handler.
        VideoControlBar(
            controller = controller,
            modifier = Modifier.align(Alignment.BottomCenter),
            showFullscreen = onFullscreen != null,
            onFullscreen = onFullscreen,
        )
    }
}

/** Centered loading spinner / error-with-retry, and a slow-network hint (both retryable). */
@Composable
fun VideoStatusOverlay(controller: VideoPlaybackController, modifier: Modifier = Modifier) {
    // Resolved outside the spinner's semantics lambda for the same reason as in VideoPlayer.
    val loadingDesc = stringResource(R.string.a11y_loading)
    // The first matching branch wins: failure beats the slow-network hint, which beats the
    // spinner. Any other feedback value renders nothing.
    when {
        controller.failed -> Column(
            modifier = modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The error text is white with no backing of its own, unlike the slow-network hint
            // below.
            Text(
                text = stringResource(R.string.video_load_failed),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Both retry buttons call the same controller.retry().
            Button(onClick = { controller.retry() }) {
                Text(stringResource(R.string.retry))
            }
        }
        // The translucent rounded backdrop keeps the white text readable over video frames.
        controller.feedback == VideoStartupTracker.Feedback.SlowNetwork -> Column(
            modifier = modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xCC000000))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.video_slow_network),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = { controller.retry() }) {
                Text(stringResource(R.string.retry))
            }
        }
        // Spinner feedback comes from VideoStartupTracker, not from a local buffering check.
        controller.feedback == VideoStartupTracker.Feedback.Spinner -> Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading spinner, labeled for accessibility.
            CircularProgressIndicator(
                color = Color.White,
                modifier = Modifier
                    .size(30.dp)
                    .semantics { contentDescription = loadingDesc },
            )
            // "Buffering…" is only shown below the spinner once playback has started.
            if (controller.hasStarted) {
                // Before the first start only the bare spinner shows, so initial loading and
                // mid-play buffering look different.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.video_buffering),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Bottom gradient controller: seek slider, play/pause, time, mute toggle, playback-rate menu, and an
 * optional fullscreen entry shown when [showFullscreen] is set and [onFullscreen] is given.
 */
@Composable
fun VideoControlBar(
    controller: VideoPlaybackController,
    modifier: Modifier = Modifier,
    showFullscreen: Boolean,
    onFullscreen: (() -> Unit)? = null,
    visible: Boolean = true,
) {
    // Returning before the remember calls drops their slots while hidden. A drag in progress or an
    // open rate menu is therefore not kept; both start fresh when shown again.
    if (!visible) return
    // seekValue holds the dragged position in milliseconds, as a float. It only drives the slider
    // while seeking is true.
    var seekValue by remember { mutableFloatStateOf(0f) }
    // While seeking, the thumb ignores controller.positionMs, so live progress updates do not pull
    // it away from the user's finger.
    var seeking by remember { mutableStateOf(false) }
    var rateExpanded by remember { mutableStateOf(false) }

    // A negative duration is treated as 0.
    val duration = controller.durationMs.coerceAtLeast(0L)
    // Outside a drag, the thumb follows the controller's live position.
    val position = if (seeking) seekValue else controller.positionMs.toFloat()
    // With no known duration the range falls back to 0..1 so the slider still has a valid range.
    // For example, duration 0 and position 3000 clamps to 1f, putting the thumb at the end.
    val range = if (duration > 0) duration.toFloat() else 1f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x99000000))))
            .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
    ) {
        // A seek is issued only once, when the drag finishes, not on every move.
        // seekValue.toLong() drops any fractional millisecond.
        Slider(
            value = position.coerceIn(0f, range),
            onValueChange = { seeking = true; seekValue = it },
            valueRange = 0f..range,
            onValueChangeFinished = {
                controller.seekTo(seekValue.toLong())
                seeking = false
            },
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color(0x66FFFFFF),
            ),
            modifier = Modifier.fillMaxWidth().height(20.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon shows the action a tap will perform: pause while playing, play while
            // paused.
            val playPauseIcon = if (controller.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow
            // The icon's description is chosen by the same playing flag as the icon itself, so the
            // two always agree.
            val playPauseDesc = stringResource(if (controller.playing) R.string.a11y_pause else R.string.a11y_play)
            Icon(
                imageVector = playPauseIcon,
                contentDescription = playPauseDesc,
                tint = Color.White,
                modifier = Modifier.clip(CircleShape)
                    .clickable { controller.togglePlayPause() }.padding(6.dp).size(22.dp),
            )
            // Position is announced with a label (Accessibility).
            val timeText = TimeFormat.clock(controller.positionMs) + " / " + TimeFormat.clock(duration)
            // The label is prefixed to the time text so the two are announced together.
            val positionLabel = stringResource(R.string.a11y_playback_position)
            // The visible time uses the clamped duration, so an unknown duration shows as
            // TimeFormat.clock(0).
            Text(
                text = timeText,
                modifier = Modifier.semantics { contentDescription = positionLabel + " " + timeText },
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
            // The weighted spacer pushes the mute, rate and fullscreen controls to the right end
            // of the row.
            Spacer(Modifier.weight(1f))
            // The mute icon reflects the current state rather than the action: VolumeOff while
            // muted.
            val muteIcon = if (controller.muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp
            val muteDesc = stringResource(if (controller.muted) R.string.a11y_muted else R.string.a11y_sound_on)
            Icon(
                imageVector = muteIcon,
                contentDescription = muteDesc,
                tint = Color.White,
                modifier = Modifier.clip(CircleShape)
                    .clickable { controller.toggleMute() }.padding(6.dp).size(22.dp),
            )
            // Wrapping the rate text and the menu in one Box anchors the DropdownMenu to that
            // text.
            Box {
                Text(
                    text = controller.rate.displayName,
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable { rateExpanded = true }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                )
                // Dismissing the menu only closes it; the rate is unchanged.
                DropdownMenu(expanded = rateExpanded, onDismissRequest = { rateExpanded = false }) {
                    // The menu has one item per VideoRate entry, in declaration order.
                    VideoRate.entries.forEach { rate ->
                        DropdownMenuItem(
                            text = { Text(rate.displayName) },
                            // Rate chosen here becomes the current setting.
                            onClick = { controller.applyRate(rate); rateExpanded = false },
                        )
                    }
                }
            }
            // Both checks are needed because onFullscreen is nullable. The null check also
            // smart-casts it so it can be invoked below.
            if (showFullscreen && onFullscreen != null) {
                val fullscreenDesc = stringResource(R.string.action_fullscreen)
                Icon(
                    imageVector = Icons.Filled.Fullscreen,
                    contentDescription = fullscreenDesc,
                    tint = Color.White,
                    modifier = Modifier.clip(CircleShape)
                        .clickable { onFullscreen() }.padding(6.dp).size(22.dp),
                )
            }
        }
    }
}
