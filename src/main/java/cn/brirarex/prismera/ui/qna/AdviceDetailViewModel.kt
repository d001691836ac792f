package cn.brirarex.prismera.ui.qna

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.ReadItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds a single advice detail screen's state — the loaded article bodies
 * keyed by their id. Held in a ViewModel so the fetches survive config
 * changes and live for the duration of the detail screen.
 */
class AdviceDetailViewModel(
    private val loadArticle: suspend (String) -> ReadItem? = defaultLoader,
) : ViewModel() {

    private val _articles = MutableStateFlow<Map<String, ReadItem?>>(emptyMap())
    val articles: StateFlow<Map<String, ReadItem?>> = _articles.asStateFlow()

    /** Ids whose load returned null (missing or threw) — negative-cached. */
    private val _unavailable = MutableStateFlow<Set<String>>(emptySet())
    val unavailable: StateFlow<Set<String>> = _unavailable.asStateFlow()

    /**
     * Loads (once) the article for each related id, in parallel.
     * Blank ids are skipped, a null result is negative-cached so retries
     * don't refetch it, and a load exception is treated as null (id
     * negative-cached) rather than propagating out of the viewModelScope.
     */
    fun loadRelated(ids: List<String>) {
        // Trim once for fetching and keying so lookups by the trimmed id match.
        val trimmedIds = ids.map { it.trim() }
        val toFetch = trimmedIds.filter {
            // Whitespace-only ids become empty after trimming and are skipped here.
            it.isNotEmpty() &&
                it !in _articles.value &&
                it !in _unavailable.value
        }
        // An id still loading from an earlier call is in neither map yet, so only duplicates
        // within this call are collapsed, e.g. ["a", " a"] launches one fetch.
        toFetch.distinct().forEach { id ->
            viewModelScope.launch {
                val result = try {
                    loadArticle(id)
                } catch (_: Throwable) {
                    null
                }
                if (result != null) {
                    // viewModelScope resumes on the main thread, so these read-then-write updates
                    // from parallel loads don't interleave and drop entries.
                    _articles.value = _articles.value + (id to result)
                } else {
                    // Once listed here, the id is filtered out of every later call, so it is never
                    // retried.
                    _unavailable.value = _unavailable.value + id
                }
            }
        }
    }

    companion object {
        /**
         * [ContentApi] is constructed lazily, on first use of the default
         * loader below, so a caller passing its own `loadArticle` never
         * instantiates one.
         */
        private val api: ContentApi by lazy { ContentApi() }

        /** The default loader, backed by [ContentApi.articleById]. */
        internal val defaultLoader: suspend (String) -> ReadItem? = { id -> api.articleById(id) }
    }
}
