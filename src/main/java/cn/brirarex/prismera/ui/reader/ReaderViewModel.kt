/*
 * Loads one ReadItem by id and table from ContentApi and exposes it, a loading flag and an error
 * message as StateFlows. An initial item, if given, is shown at once and replaced when the detail
 * arrives.
 */
package cn.brirarex.prismera.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.ReadItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 阅读正文：首屏可先用传入的列表项占位，再拉详情覆盖渲染。
 */
class ReaderViewModel(
    private val api: ContentApi = ContentApi(),
    private val id: String,
    private val table: String = "news",
    private val initial: ReadItem? = null,
) : ViewModel() {

    private val _item = MutableStateFlow(initial)
    val item: StateFlow<ReadItem?> = _item.asStateFlow()

    /**
     * readDetail 失败时的错误文案；已有占位内容时保持 null、只用占位静默展示。
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _loading = MutableStateFlow(initial == null)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only when there is nothing to display yet, so an existing item
            // stays on screen during a reload.
            _loading.value = _item.value == null
            _error.value = null
            try {
                // A null result leaves the current item in place instead of clearing it.
                api.readDetail(id = id, table = table)?.let { _item.value = it }
            } catch (e: ApiError) {
                // 有占位内容时静默；否则把错误暴露给界面
                if (_item.value == null) _error.value = e.message
            } finally {
                _loading.value = false
            }
        }
    }
}
