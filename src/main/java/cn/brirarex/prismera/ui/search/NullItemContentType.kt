/*
 * A content-type function that returns null for every item.
 */
package cn.brirarex.prismera.ui.search

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
