package cn.brirarex.prismera.ui.qna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.ui.common.FeedListSkeleton
import cn.brirarex.prismera.ui.feed.ComposableSingletonsContentFeedScreenKt
import cn.brirarex.prismera.ui.feed.EmptyBox
import cn.brirarex.prismera.ui.feed.ErrorBox
import cn.brirarex.prismera.ui.feed.PullRefreshBox

/**
 * 互动问答列表：顶部"我要提问"入口 + 下拉刷新 / 上滑加载的问答列表。
 *
 * 首次加载显示骨架，首屏失败显示可重试的错误框，无内容时显示空状态；
 * 列表底部按状态追加"加载中"或"没有更多"。
 */
@Composable
fun QnAScreen(
    modifier: Modifier = Modifier,
    /** Called with the tapped [AdviceItem]. */
    onOpenAdvice: (AdviceItem) -> Unit = {},
    /** Called when the ask entry is tapped. */
    onAsk: () -> Unit = {},
    viewModel: QnAViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Load-more trigger, as in the other lists: fire once the last visible item gets within 3
    // items of the end (the total includes the trailing footer). loadMore() ignores repeated calls.
    LaunchedEffect(listState) {
        snapshotFlow {
            (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to
                listState.layoutInfo.totalItemsCount
        }.collect { (lastVisible, total) ->
            if (total > 0 && lastVisible >= total - 3) viewModel.loadMore()
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // 提问入口：在骨架、错误、空状态下同样可用。
        FilledTonalButton(
            onClick = onAsk,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(stringResource(R.string.ask_entry))
        }

        // Pull-to-refresh wraps every branch, so the user can also refresh from the skeleton,
        // error or empty views.
        PullRefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Branch order: first-load skeleton, then a first-page error, then the empty state.
            // Once items exist, a failed refresh or load-more keeps the list on screen.
            when {
                state.isFirstLoading -> FeedListSkeleton()
                state.isFirstError -> ErrorBox(
                    message = state.error ?: "",
                    onRetry = viewModel::loadFirstPage,
                )

                state.isEmpty -> EmptyBox()

                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Not keyed by id: a question posted between two page fetches shifts the
                    // pages, so the same id can arrive twice and duplicate keys would throw.
                    items(state.items) { item ->
                        AdviceRow(item = item, onClick = { onOpenAdvice(item) })
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 16.dp),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                    }

                    // 底部固定项：追加中显示转圈；分页结束且有内容时显示"没有更多"。
                    if (state.isLoadingMore) {
                        item(content = ComposableSingletonsContentFeedScreenKt.LoadingMoreFooter)
                    }
                    if (!state.hasMore && state.items.isNotEmpty()) {
                        item(content = ComposableSingletonsContentFeedScreenKt.EndOfListFooter)
                    }
                }
            }
        }
    }
}

/**
 * 单条问答：问题（最多三行），下方为提问人、日期与"已回答"标记。
 */
@Composable
internal fun AdviceRow(item: AdviceItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = item.question,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 昵称与性别都为空时显示"匿名用户"。
            Text(
                text = item.displayName.ifBlank { stringResource(R.string.anonymous_user) },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (item.createDate.isNotEmpty()) {
                Text(
                    text = item.createDate,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // 已回答：胶囊标记；未回答不显示。
            if (item.isAnswered()) {
                Text(
                    text = stringResource(R.string.qna_answer_label),
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
