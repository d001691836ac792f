package cn.brirarex.prismera.ui.feed

import cn.brirarex.prismera.data.ReadItem

/**
 * Click handler that passes the [ReadItem] it was created for to the
 * screen's article-open handler.
 */
internal class OpenArticleAction(
        private val onOpenArticle: (ReadItem) -> Unit,
        private val item: ReadItem,
) : () -> Unit {
  /**
   * The item is fixed at construction, so every click opens that same item.
   */
  override fun invoke() {
    onOpenArticle(item)
  }
}
