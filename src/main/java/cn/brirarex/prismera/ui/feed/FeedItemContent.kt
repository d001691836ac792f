package cn.brirarex.prismera.ui.feed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.brirarex.prismera.data.ReadItem

/**
 * Item content for the feed list: the row for the [ReadItem] at the given index,
 * followed by a divider inset from the start.
 * The [OpenArticleAction] is [remember]ed per row and only rebuilt when the
 * handler or the item changes.
 */
internal class FeedItemContent(private val items: List<ReadItem>,
        private val onOpenArticle: (ReadItem) -> Unit,
) {
  /**
   * The index must be valid for items. The divider's 16dp start inset matches the 16dp padding the
   * footers use, so row and footer edges line up.
   */
  val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    val onOpen: () -> Unit =
            remember(onOpenArticle, item) { OpenArticleAction(onOpenArticle, item) }
    FeedRow(item, onOpen)
    HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
    )
  }
}
