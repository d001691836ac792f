/*
 * Maps an index to its item's key; the index must lie within the items list.
 */
package cn.brirarex.prismera.ui.search

internal fun searchItemKey(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> key(items[index]) }
