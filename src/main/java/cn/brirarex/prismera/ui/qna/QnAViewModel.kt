/*
 * Keeps a paged Q&A list in a StateFlow. loadFirstPage (also run at construction), refresh and
 * loadMore each set their loading flag, then fetch loads a page in viewModelScope and either
 * replaces the list or appends to it. The page counter is shared between them and changes only
 * after a successful fetch.
 */
package cn.brirarex.prismera.ui.qna

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.ui.common.ListUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 互动问答列表：下拉刷新（重拉第一页）+ 上滑加载（按页追加）。
 */
class QnAViewModel(private val api: ContentApi = ContentApi()) : ViewModel() {

    /**
     * Also the hasMore threshold: 20 items back means more may follow, while 7 ends the list.
     */
    private val step = 20

    private val _state = MutableStateFlow(ListUiState<AdviceItem>())
    val state: StateFlow<ListUiState<AdviceItem>> = _state.asStateFlow()

    private var page = 1

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        page = 1
        _state.value = _state.value.copy(isFirstLoading = true, error = null)
        fetch(page = 1, append = false)
    }

    /** 下拉刷新：重拉第一页，不追加 */
    fun refresh() {
        _state.value = _state.value.copy(isRefreshing = true, error = null)
        fetch(page = 1, append = false, isRefresh = true)
    }

    /** 上滑加载更多：追加下一页 */
    fun loadMore() {
        val s = _state.value
        // Skips the call while any load is running, after a short last page, or while the list is
        // still empty.
        if (s.isLoadingMore || s.isRefreshing || s.isFirstLoading || !s.hasMore || s.items.isEmpty()) return
        _state.value = s.copy(isLoadingMore = true)
        fetch(page = page + 1, append = true)
    }

    private fun fetch(page: Int, append: Boolean, isRefresh: Boolean = false) {
        viewModelScope.launch {
            try {
                val data = api.adviceList(page = page, step = step)
                // After page 2 has loaded, a failed request for page 3 leaves this at 2, so the
                // next loadMore asks for page 3 again.
                this@QnAViewModel.page = page
                _state.value = if (append) {
                    _state.value.copy(
                        items = _state.value.items + data,
                        isLoadingMore = false,
                        hasMore = data.size >= step,
                    )
                } else {
                    // Builds a fresh state from only items and hasMore, so every other field, the
                    // loading flags and error included, takes its constructor default.
                    ListUiState(items = data, hasMore = data.size >= step)
                }
            } catch (e: ApiError) {
                _state.value = when {
                    append || isRefresh -> _state.value.copy(
                        isRefreshing = false,
                        isLoadingMore = false,
                        error = e.message,
                    )
                    else -> _state.value.copy(isFirstLoading = false, error = e.message)
                }
            }
        }
    }
}
