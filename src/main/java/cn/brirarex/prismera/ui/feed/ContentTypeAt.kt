package cn.brirarex.prismera.ui.feed

import cn.brirarex.prismera.data.ReadItem

/** Maps a row index to the content type of the item at that index. */
internal class ContentTypeAt(
        private val contentType: (ReadItem) -> Any?,
        private val items: List<ReadItem>,
) : (Int) -> Any? {
  /**
   * An index outside items throws; the lambda receives the item, never the index.
   */
  override fun invoke(index: Int): Any? =
          contentType(items[index])
}
