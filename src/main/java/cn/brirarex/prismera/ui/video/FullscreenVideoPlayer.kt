package cn.brirarex.prismera.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.brirarex.prismera.R

/**
 * Full-screen video: the [controller]'s video fills the screen on black, with the player's own
 * controls ([VideoPlayer] / [VideoControlBar]) and an exit button in the top-start corner that
 * calls [onExit].
 */
@Composable
fun FullscreenVideoPlayer(
    controller: VideoPlaybackController,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // No fullscreen entry is passed, so the control bar shows no fullscreen button here.
        VideoPlayer(controller = controller, modifier = Modifier.fillMaxSize())
        // Drawn after the player so it sits above the surface and its tap handling.
        Icon(
            imageVector = Icons.Filled.FullscreenExit,
            contentDescription = stringResource(R.string.action_exit_fullscreen),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .clip(CircleShape)
                .background(Color(0x66000000))
                .clickable(onClick = onExit)
                .padding(8.dp)
                .size(24.dp),
            tint = Color.White,
        )
    }
}
