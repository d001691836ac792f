/*
 * Turns a SearchHistoryStore into a function that records each scope and query it receives.
 */
package cn.brirarex.prismera.ui.search

import cn.brirarex.prismera.data.SearchHistoryStore
import cn.brirarex.prismera.data.SearchScope

private fun recordSearchA(store: SearchHistoryStore): (SearchScope, String) -> Unit {
    return { scope, query -> store.record(scope, query) }
}
