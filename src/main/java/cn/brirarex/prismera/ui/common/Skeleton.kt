/*
 * Draws grey placeholder layouts shown while content loads: a list of six thumbnail-and-text rows,
 * and a two-column grid of three rows of cards. Both public layouts mark their root as a polite
 * live region with a localized loading description, so accessibility services can announce loading
 * without interrupting. Private helpers paint every shape in the theme's surfaceVariant color.
 */
package cn.brirarex.prismera.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.brirarex.prismera.R

@Composable
fun FeedListSkeleton(modifier: Modifier = Modifier) {
    // Read here because stringResource is composable and cannot be called inside the
    // non-composable semantics block.
    val loadingDesc = stringResource(R.string.a11y_loading)
    Column(
        modifier
            .fillMaxSize()
            .semantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = loadingDesc
            },
    ) {
        // The row count is fixed at six and does not adapt to screen height.
        repeat(6) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // 缩略图骨架
                SkeletonBox(
                    Modifier
                        .width(132.dp)
                        .aspectRatio(1.6f)
                        .clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(12.dp))
                // Weight gives the text column whatever width is left after the 132dp thumbnail
                // and 12dp spacer, so the line fractions below are fractions of that remainder.
                Column(Modifier.weight(1f)) {
                    SkeletonLine(widthFraction = 0.95f, heightDp = 14)
                    Spacer(Modifier.height(8.dp))
                    SkeletonLine(widthFraction = 0.7f, heightDp = 14)
                    Spacer(Modifier.height(10.dp))
                    // Thinner, shorter bar standing in for a metadata line under the two title
                    // lines.
                    SkeletonLine(widthFraction = 0.35f, heightDp = 10)
                }
            }
        }
    }
}

@Composable
fun WaterfallSkeleton(modifier: Modifier = Modifier) {
    val loadingDesc = stringResource(R.string.a11y_loading)
    Column(
        modifier
            .fillMaxSize()
            .padding(8.dp)
            .semantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = loadingDesc
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        repeat(3) {
            // IntrinsicSize.Max sizes each row to its taller card. At 180dp card width the square
            // cover is 180dp high and the 0.75 cover is 240dp.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equal weights split the width left after the 8dp gap. Different cover ratios
                // stagger the card heights like a waterfall grid.
                SkeletonCard(Modifier.weight(1f), coverAspect = 1f)
                SkeletonCard(Modifier.weight(1f), coverAspect = 0.75f)
            }
        }
    }
}

@Composable
private fun SkeletonCard(modifier: Modifier, coverAspect: Float) {
    // Clip comes before background so the surface color follows the 10dp rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        SkeletonBox(
            Modifier
                .fillMaxWidth()
                .aspectRatio(coverAspect)
                .clip(RoundedCornerShape(10.dp)),
        )
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            SkeletonLine(widthFraction = 0.9f, heightDp = 14)
            Spacer(Modifier.height(6.dp))
            SkeletonLine(widthFraction = 0.6f, heightDp = 14)
        }
    }
}

@Composable
private fun SkeletonLine(widthFraction: Float = 1f, heightDp: Int = 14) {
    // The fraction is taken of the parent's maximum width, so 0.35 in a 200dp column gives a 70dp
    // bar.
    Box(
        Modifier
            .fillMaxWidth(widthFraction)
            .height(heightDp.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

@Composable
private fun SkeletonBox(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size and clip it sets bound the background painted
    // here.
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
}
