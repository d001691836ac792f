/*
 * Keeps a paged list of notes in one StateFlow that the UI observes. Each entry point launches a
 * coroutine in viewModelScope, calls noteList with a fixed page size, and then replaces or extends
 * the state. First load and refresh fetch page 1, while loadMore requests the page after the last
 * loaded one and appends it. Only ApiError is caught.
 */
package cn.brirarex.prismera.ui.discovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.ui.common.ListUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 瀑布流：进入页面即加载第一页 [ContentApi.noteList]，提供刷新、触底加载更多、失败重试。
 */
class WaterfallViewModel(private val api: ContentApi = ContentApi()) : ViewModel() {

    private val _state = MutableStateFlow(ListUiState<NoteItem>())
    val state = _state.asStateFlow()

    /**
     * Page size. A response with at least 20 items sets hasMore to true (20 gives true, 13 gives
     * false).
     */
    private val step = 20
    /**
     * Number of the last page loaded successfully. It changes only after a fetch succeeds, so a
     * failure leaves the next loadMore target unchanged.
     */
    private var page = 1

    init { loadFirstPage() }  // 进页立即加载第一页

    fun loadFirstPage() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isFirstLoading = true, error = null)
            try {
                val list = api.noteList(1, step)
                page = 1
                // Builds a new ListUiState with only items and hasMore set, so every other field
                // takes its default.
                _state.value = ListUiState(items = list, hasMore = list.size >= step)
            } catch (e: ApiError) {
                _state.value = _state.value.copy(isFirstLoading = false, error = e.message)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isRefreshing = true, error = null)
            try {
                val list = api.noteList(1, step)
                page = 1
                _state.value = ListUiState(items = list, hasMore = list.size >= step)
            } catch (e: ApiError) {
                // 刷新失败保留旧数据，仅设置错误信息
                _state.value = _state.value.copy(isRefreshing = false, error = e.message)
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Checked on a snapshot before launching. Empty items means the first page has not loaded.
        if (s.isLoadingMore || s.isRefreshing || !s.hasMore || s.items.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingMore = true)
            try {
                val next = page + 1
                val list = api.noteList(next, step)
                // An empty page turns paging off without advancing page.
                if (list.isEmpty()) {  // 无更多数据 → 关闭分页
                    _state.value = _state.value.copy(isLoadingMore = false, hasMore = false)
                } else {
                    page = next
                    // Appends to the items read at this moment, not to the earlier snapshot s.
                    _state.value = _state.value.copy(
                        isLoadingMore = false,
                        items = _state.value.items + list,
                        hasMore = list.size >= step,
                    )
                }
            } catch (e: ApiError) {
                // 加载更多失败保留已载项
                _state.value = _state.value.copy(isLoadingMore = false, error = e.message)
            }
        }
    }
}
