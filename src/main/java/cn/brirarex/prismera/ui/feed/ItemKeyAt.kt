package cn.brirarex.prismera.ui.feed

import cn.brirarex.prismera.data.ReadItem

/** Maps a row index to the key of the item at that index. */
internal class ItemKeyAt(
        private val key: (ReadItem) -> Any?,
        private val items: List<ReadItem>,
) : (Int) -> Any? {
  /**
   * An index outside items throws IndexOutOfBoundsException instead of returning null.
   */
  override fun invoke(index: Int): Any? =
          key(items[index])
}
