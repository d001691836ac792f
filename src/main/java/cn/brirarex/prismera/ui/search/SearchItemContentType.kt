/*
 * Maps an index to its item's content type; the index must lie within items.
 */
package cn.brirarex.prismera.ui.search

internal fun searchItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
