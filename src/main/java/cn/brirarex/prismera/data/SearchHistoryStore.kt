/*
 * Keeps a separate list of past search queries for each SearchScope, stored in SharedPreferences
 * and mirrored in a StateFlow map. The map is loaded once, when the instance is built, by reading
 * each scope's stored string. record and clear both go through write, which saves the new list and
 * then replaces that scope's entry so collectors see the change. One shared instance is obtained
 * through get.
 */
package cn.brirarex.prismera.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 三份独立的搜索历史：文章 / 笔记 / 问答 各一份；同一份历史切换筛选条件仍共用；
 * 不同搜索定义（如文章 vs 笔记）历史互不干扰。
 */
class SearchHistoryStore private constructor(context: Context) {

    /**
     * The application context is used so the long-lived singleton does not keep hold of whatever
     * context the caller passed in.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("prismera_search", Context.MODE_PRIVATE)

    /**
     * Reads storage synchronously during construction, giving one entry for every SearchScope
     * entry.
     */
    private val _history = MutableStateFlow(
        SearchScope.entries.associateWith { read(it) }
    )
    val history: StateFlow<Map<SearchScope, List<String>>> = _history.asStateFlow()

    fun of(scope: SearchScope): List<String> = _history.value[scope].orEmpty()

    fun record(scope: SearchScope, query: String) {
        // The new list is whatever SearchHistoryPolicy.add returns for the current list plus the
        // query.
        write(scope, SearchHistoryPolicy.add(of(scope), query))
    }

    fun clear(scope: SearchScope) = write(scope, emptyList())

    private fun read(scope: SearchScope): List<String> {
        // A missing key means no history yet, so the result is an empty list.
        val raw = sp.getString(keyOf(scope), null) ?: return emptyList()
        return SearchHistoryPolicy.sanitize(NoteDetail.parseStringArray(raw))
    }

    private fun write(scope: SearchScope, list: List<String>) {
        // Saves the list as a JSON-style array. Backslashes are escaped before quotes so the
        // backslashes added for quotes are not doubled again; for example, a"b is stored as
        // ["a\"b"].
        sp.edit()
            .putString(
                keyOf(scope),
                list.joinToString(prefix = "[", postfix = "]") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" },
            )
            .apply()
        // A new map is built because the held map is read-only, and StateFlow only emits when the
        // new value differs by equals.
        _history.value = _history.value.toMutableMap().also { it[scope] = list }
    }

    private fun keyOf(scope: SearchScope) = "searchHistory_${scope.key}"

    companion object {
        @Volatile private var instance: SearchHistoryStore? = null

        /**
         * Double-checked locking: only the context from the first successful call is used.
         */
        fun get(context: Context): SearchHistoryStore =
            instance ?: synchronized(this) {
                instance ?: SearchHistoryStore(context).also { instance = it }
            }

        /**
         * Drops the instance so the next get builds a new one from storage.
         */
        internal fun resetForTest() {
            synchronized(this) { instance = null }
        }
    }
}
