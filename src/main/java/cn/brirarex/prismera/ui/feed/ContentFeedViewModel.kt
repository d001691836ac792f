/*
 * Keeps a paged list of ReadItem for one table together with the chosen filter, and exposes both
 * as StateFlow. Every entry point (the first load from init, refresh, loadMore and selectFilter)
 * sets loading flags and then goes through fetch, which launches one coroutine that calls
 * readList. That call either replaces the list or appends to it. The page and job fields are
 * shared between calls, and page moves forward only after a successful fetch.
 */
package cn.brirarex.prismera.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.ui.common.ListUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 内容类 Tab 共用的分页列表 ViewModel。 */
class ContentFeedViewModel(
    private val api: ContentApi = ContentApi(),
    private val table: String = "news",
) : ViewModel() {
    private val _state = MutableStateFlow(ListUiState<ReadItem>())
    val state: StateFlow<ListUiState<ReadItem>> = _state.asStateFlow()

    private val _filter = MutableStateFlow(Filter.All)
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /**
     * Last page that loaded successfully; loadMore asks for page + 1.
     */
    private var page = 1
    private val step = 20
    /**
     * Latest launched fetch; only selectFilter cancels it.
     */
    private var job: Job? = null

    init { loadFirstPage() }

    fun selectFilter(next: Filter) {
        if (_filter.value == next) return
        _filter.value = next
        page = 1
        // Drops the previous filter's items and its running request, so they never mix with the new list.
        job?.cancel()
        _state.value = ListUiState(isFirstLoading = true)
        fetch(page = 1, append = false)
    }

    fun loadFirstPage() {
        page = 1
        _state.value = _state.value.copy(isFirstLoading = true, error = null)
        fetch(page = 1, append = false)
    }

    fun refresh() {
        _state.value = _state.value.copy(isRefreshing = true, error = null)
        fetch(page = 1, append = false, isRefresh = true)
    }

    fun loadMore() {
        val current = _state.value
        // Refuses to start another request while any load is already in flight, so two appends
        // cannot race.
        if (current.isLoadingMore || current.isRefreshing || current.isFirstLoading) return
        // An empty list or a short last page means there is nothing further to fetch.
        if (!current.hasMore || current.items.isEmpty()) return
        _state.value = _state.value.copy(isLoadingMore = true)
        fetch(page = page + 1, append = true)
    }

    private fun fetch(page: Int, append: Boolean, isRefresh: Boolean = false) {
        job = viewModelScope.launch {
            // The filter is read when the coroutine runs, so the request uses whichever filter is
            // current at that moment.
            val f = _filter.value
            try {
                val items = api.readList(
                    table = table, page = page, step = step,
                    firstPage = page <= 1,
                    discipline = f.discipline, onlyVideo = f.onlyVideo,
                )
                // Set only on success, so a failed loadMore retries the same page next time.
                this@ContentFeedViewModel.page = page
                // hasMore assumes a full page means more may follow: with step 20, getting 20
                // items keeps it true, while getting 13 makes it false.
                _state.value = if (append) {
                    _state.value.copy(
                        items = _state.value.items + items,
                        isLoadingMore = false,
                        hasMore = items.size >= step,
                    )
                } else {
                    ListUiState(items = items, hasMore = items.size >= step)
                }
            } catch (e: ApiError) {
                // An append or refresh failure keeps the items already shown and clears only its
                // own flag.
                _state.value = if (append || isRefresh) {
                    _state.value.copy(isRefreshing = false, isLoadingMore = false, error = e.message)
                } else {
                    _state.value.copy(isFirstLoading = false, error = e.message)
                }
            }
        }
    }

    /** 内容列表筛选：学科分类 或 仅视频。 */
    enum class Filter(val discipline: String?, val onlyVideo: Boolean) {
        /**
         * All sends no discipline and no video restriction to readList.
         */
        All(null, false),
        News("1", false),
        Article("2", false),
        Material("3", false),
        Other("4", false),
        Video(null, true),
    }
}
