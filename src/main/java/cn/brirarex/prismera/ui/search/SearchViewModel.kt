/*
 * Holds the search screen's state as read-only StateFlows, each backed by a private
 * MutableStateFlow: scope, query, loading, error, result and searched. search trims the query and
 * reports it through onRecord. It then cancels any running job and launches a new one, which calls
 * the ContentApi method matching the current scope and wraps the list in the matching Result
 * subtype. setScope and clearResult also cancel the job and reset the state, so a superseded
 * search is cancelled before anything else replaces it.
 */
package cn.brirarex.prismera.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.data.SearchScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

public class SearchViewModel @JvmOverloads constructor( private val api: ContentApi = ContentApi()
) : ViewModel() {
    /**
     * Article is the scope until setScope picks another.
     */
    private val _scope: MutableStateFlow<SearchScope> = MutableStateFlow(SearchScope.Article)

    public val scope: StateFlow<SearchScope> = _scope.asStateFlow()

    private val _query: MutableStateFlow<String> = MutableStateFlow("")

    public val query: StateFlow<String> = _query.asStateFlow()

    private val _loading: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error: MutableStateFlow<String?> = MutableStateFlow(null)

    public val error: StateFlow<String?> = _error.asStateFlow()

    private val _result: MutableStateFlow<Result?> = MutableStateFlow(null)

    public val result: StateFlow<Result?> = _result.asStateFlow()

    private val _searched: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val searched: StateFlow<Boolean> = _searched.asStateFlow()

    /**
     * The search coroutine last launched, kept so the next search or a reset can cancel it.
     */
    private var job: Job? = null

    public fun setScope(scope: SearchScope) {
        // Picking the current scope again keeps the query, the result and any running search.
        if (_scope.value == scope) return
        // Switching scope resets the current search, a running one included.
        _scope.value = scope
        _query.value = ""
        clearResult()
    }

    public fun setQuery(text: String) {
        _query.value = text
    }

    public fun search(rawQuery: String = _query.value, onRecord: (SearchScope, String) -> Unit = { _, _ -> }) {
        val q = rawQuery.trim()
        // Blank input does nothing at all: for example "   " trims to "", onRecord is not called
        // and a running search goes on.
        if (q.isEmpty()) return
        // The trimmed text replaces the query, so "  cat " becomes "cat".
        _query.value = q
        // Called before the new job starts, with the scope as it stands at this call.
        onRecord(_scope.value, q)
        job?.cancel()
        job = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                _result.value = when (_scope.value) {
                    SearchScope.Article -> Result.Articles(api.readList(query = q))
                    SearchScope.Note -> Result.Notes(api.noteList(keyword = q))
                    SearchScope.Qna -> Result.Advices(api.adviceList(query = q))
                }
            } catch (e: ApiError) {
                _error.value = e.message
                // On failure show an empty result list for the current scope.
                _result.value = when (_scope.value) {
                    SearchScope.Article -> Result.Articles(emptyList())
                    SearchScope.Note -> Result.Notes(emptyList())
                    SearchScope.Qna -> Result.Advices(emptyList())
                }
            } finally {
                // Runs after success or an ApiError alike; a cancelled search leaves the state to
                // whoever cancelled it.
                if (isActive) {
                    _loading.value = false
                    _searched.value = true
                }
            }
        }
    }

    /**
     * Returns to the initial state, except that scope and query are left as they are.
     */
    public fun clearResult() {
        job?.cancel()
        _result.value = null
        _searched.value = false
        _error.value = null
        _loading.value = false
    }

    /**
     * The subtype tells the UI which list it holds, while a null result means no search has
     * finished.
     */
    public sealed interface Result {
        public data class Articles(val items: List<ReadItem>) : Result

        public data class Notes(val items: List<NoteItem>) : Result

        public data class Advices(val items: List<AdviceItem>) : Result
    }
}
