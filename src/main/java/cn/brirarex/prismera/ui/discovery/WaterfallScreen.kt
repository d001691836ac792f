package cn.brirarex.prismera.ui.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.ui.common.WaterfallSkeleton
import cn.brirarex.prismera.ui.discovery.ComposableSingletonsWaterfallScreenKt.EndOfListFooter
import cn.brirarex.prismera.ui.discovery.ComposableSingletonsWaterfallScreenKt.LoadingMoreFooter
import cn.brirarex.prismera.ui.feed.EmptyBox
import cn.brirarex.prismera.ui.feed.ErrorBox
import cn.brirarex.prismera.ui.feed.PullRefreshBox
import coil.compose.AsyncImage

/**
 * Mosaic (waterfall) view of the feed.
 *
 * Items are laid out in rows of two cards inside one [LazyColumn], wrapped in a
 * pull-to-refresh box. A skeleton is shown on the first load, an error box with
 * retry on a first-page failure, and an empty box when there is nothing to show.
 * More pages are loaded as the list nears its end.
 */
@Composable
fun WaterfallScreen(
    modifier: Modifier = Modifier,
    /**
     * Called with the tapped [NoteItem].
     */
    onOpenNote: (NoteItem) -> Unit = {},
    viewModel: WaterfallViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Load-more trigger: fire once the last *visible* item gets within 3 items of
    // the end of the list (totalItemsCount includes the trailing footer items).
    LaunchedEffect(listState) {
        // snapshotFlow re-emits whenever the pair changes, so loadMore() can be called several
        // times while scrolling near the end and must tolerate repeated calls. For example, with
        // 10 rows plus a loading footer, total is 11 and the trigger fires once the last visible
        // index reaches 8. The total > 0 guard keeps an unattached or empty list, which reports
        // index -1, from triggering.
        snapshotFlow {
            (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to
                    listState.layoutInfo.totalItemsCount
        }.collect { (lastVisible, total) ->
            if (total > 0 && lastVisible >= total - 3) viewModel.loadMore()
        }
    }

    // Group the items into rows of two; chunking keeps each card's row and column
    // stable as more pages append.
    val rows = remember(state.items) { state.items.chunked(2) }

    // Pull-to-refresh wraps every branch, so the user can also refresh from the skeleton, error or
    // empty views.
    PullRefreshBox(
        refreshing = state.isRefreshing,
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // Branch order matters: first-load skeleton wins over the error, and the error wins over
        // the empty state. Once items exist, a refresh keeps the list on screen under the pull
        // indicator.
        when {
            state.isFirstLoading -> WaterfallSkeleton()
            state.isFirstError -> ErrorBox(
                message = state.error ?: "",
                onRetry = viewModel::loadFirstPage,
            )

            state.isEmpty -> EmptyBox()

            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row is keyed by its first item's id, so ids must be unique across the feed,
                // because LazyColumn throws on duplicate keys. chunked(2) never yields an empty
                // row, so first() always has an element.
                itemsIndexed(rows, key = { _, row -> row.first().id }) { index, row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { item ->
                            NoteCard(
                                item = item,
                                modifier = Modifier.weight(1f),
                                onClick = { onOpenNote(item) },
                            )
                        }
                        // A lone card on the last row takes only its half so it never
                        // stretches full-width and distorts the mosaic rhythm.
                        if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                    }
                }

                // Trailing footers, added as full-width items below the rows: one
                // while a page append is in flight, one once the list has ended.
                if (state.isLoadingMore) item { LoadingMoreFooter() }

                // The end marker appears only once paging has stopped and at least one item
                // exists.
                if (!state.hasMore && state.items.isNotEmpty()) {
                    item { EndOfListFooter() }
                }
            }
        }
    }
}

/**
 * A single mosaic card: cover sized by [NoteItem.displayRatio] plus title, on a
 * rounded surface. Video and pinned badges are overlaid on the cover.
 */
@Composable
private fun NoteCard(
    item: NoteItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val locale = LocalConfiguration.current.locales[0].toLanguageTag()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
    ) {
        Box {
            // The cover box takes its height from the item's aspect ratio, so it
            // does not resize as the image arrives.
            if (item.cover.isNotEmpty()) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatioFor(item)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // With no cover, a placeholder of the same ratio stands in, so the card keeps the
                // height it would have with an image.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatioFor(item)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
            }

            // Video marker — a white play glyph centered over the cover.
            if (item.isVideo) {
                Icon(
                    imageVector = Icons.Filled.PlayCircle,
                    contentDescription = stringResource(R.string.badge_video),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(34.dp),
                    tint = Color.White,
                )
            }

            // Pinned marker in the top-start corner.
            if (item.isTop) {
                // The first padding sits outside the clip and background as a margin from the
                // cover edge. The second sits inside them and pads the label.
                Text(
                    text = stringResource(R.string.badge_pinned),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xCC000000))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // ifEmpty only covers an empty title, so a whitespace-only title is shown as it is.
            Text(
                text = item.title.ifEmpty { stringResource(R.string.untitled) },
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}

/**
 * aspectRatio requires a ratio above zero, so a zero, negative or NaN displayRatio throws during
 * composition. Height is width divided by ratio: a 160dp card with ratio 0.75 gets a cover about
 * 213dp tall.
 */
private fun Modifier.aspectRatioFor(item: NoteItem): Modifier =
    aspectRatio(item.displayRatio.toFloat())
