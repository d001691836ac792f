package cn.brirarex.prismera.ui.common

/** 分页列表的界面状态：数据、首屏加载 / 下拉刷新 / 加载更多标记、是否还有下一页与错误信息。 */
data class ListUiState<T>(
    val items: List<T> = emptyList(),
    val isFirstLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null,
) {
    /** 首屏失败：没有任何数据且带有错误信息。已有数据时的刷新或加载更多失败不算。 */
    val isFirstError: Boolean
        get() = items.isEmpty() && error != null

    /** 加载结束、没有错误且没有数据。 */
    val isEmpty: Boolean
        get() = items.isEmpty() && !isFirstLoading && error == null
}
