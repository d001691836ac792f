/*
 * An item-key function that returns null for every item.
 */
package cn.brirarex.prismera.ui.search

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
