package cn.brirarex.prismera.ui.note

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import cn.brirarex.prismera.ui.video.VideoPlaybackController

/** Releases the player when the effect leaves composition. */
internal fun DisposableEffectScope.ControllerDisposer(controller: VideoPlaybackController): DisposableEffectResult =
    onDispose { controller.release() }
