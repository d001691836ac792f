package cn.brirarex.prismera.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * Loading announcement, as the skeletons set it: a polite live region that reads [label] without
 * interrupting current speech.
 */
fun Modifier.loadingSemantics(label: String): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
    contentDescription = label
}
