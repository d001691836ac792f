package cn.brirarex.prismera.ui.feed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads the next page once the observed index (first) comes within three items
 * of the total item count (second).
 */
internal class LoadMoreCollector(private val viewModel: ContentFeedViewModel) :
    FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    val totalItems = value.second
    // With 20 items, indexes 17 and above trigger a load; an empty list never does.
    if (totalItems > 0 && value.first >= totalItems - 3) {
      viewModel.loadMore()
    }
  }
}
