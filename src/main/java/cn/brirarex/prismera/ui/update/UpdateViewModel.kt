/*
 * Holds the self-update flow as one state flow that the update dialog observes. check fetches the
 * update info once and turns the decision into a Prompt. download moves from Prompt to Downloading
 * and then either to Idle, handing the file to the installer, or to Failed. retry and dismiss lead
 * back to the saved prompt or to Idle. The coroutines launched here run in viewModelScope and are
 * cancelled when the view model is cleared.
 */
package cn.brirarex.prismera.ui.update

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cn.brirarex.prismera.BuildConfig
import cn.brirarex.prismera.data.UpdateChecker
import cn.brirarex.prismera.data.UpdateDecision
import cn.brirarex.prismera.data.UpdateInfo

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 自更新状态机。
 * 启动校验 version.json → 判定 → [state] 驱动更新弹窗。
 */
class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    sealed interface State {
        data object Idle : State
        data class Prompt(val info: UpdateInfo, val required: Boolean) : State
        /**
         * progress is a percentage, or -1 while no progress has been reported.
         */
        data class Downloading(val progress: Int) : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * When the JVM system property prismera.update.url is set, it overrides the built-in update
     * URL.
     */
    private val checker = UpdateChecker(System.getProperty("prismera.update.url", BuildConfig.UPDATE_INFO_URL))
    /**
     * This is set before the coroutine starts, so a second check during the fetch also returns
     * early; it is never reset, so a failed fetch is not repeated by this view model.
     */
    private var checked = false
    /**
     * download saves the prompt here so that retry can show it again after a failure.
     */
    private var lastPrompt: State.Prompt? = null

    /** 启动校验一次（防重复）。 */
    fun check(currentVersionCode: Int = BuildConfig.VERSION_CODE) {
        if (checked) return
        checked = true
        viewModelScope.launch {
            val info = checker.fetch()
            // Only Optional and Required decisions show a prompt; any other decision leaves the
            // dialog hidden.
            when (val d = UpdateDecision.decide(info, currentVersionCode)) {
                is UpdateDecision.Optional -> _state.value = State.Prompt(d.info, required = false)
                is UpdateDecision.Required -> _state.value = State.Prompt(d.info, required = true)
                else -> _state.value = State.Idle
            }
        }
    }

    /** 关闭更新提示，回到空闲态。 */
    fun dismiss() {
        // Calls outside Prompt are ignored, so a stray dismiss cannot hide a download or a
        // failure.
        if (_state.value is State.Prompt) _state.value = State.Idle
    }

    fun download() {
        // A download starts only from a Prompt, so calls made once the state has moved to
        // Downloading do nothing.
        val prompt = _state.value as? State.Prompt ?: return
        lastPrompt = prompt
        val info = prompt.info
        viewModelScope.launch {
            // A value of -1 makes the dialog show the indeterminate spinner until the first
            // progress callback.
            _state.value = State.Downloading(-1)
            when (val r = ApkUpdater.download(getApplication(), info) { p ->
                _state.value = State.Downloading(p)
            }) {
                is ApkUpdater.DownloadResult.Failed -> _state.value = State.Failed(r.message)
                is ApkUpdater.DownloadResult.Success -> {
                    // The state goes to Idle before installing so the dialog closes; if install
                    // throws, the state becomes Failed, using a fixed fallback text when the
                    // exception has no message.
                    _state.value = State.Idle
                    // 安装器可能无法启动——捕获避免崩溃。
                    runCatching {
                        ApkUpdater.install(getApplication(), r.file)
                    }.onFailure { e ->
                        _state.value = State.Failed(e.message ?: "无法启动安装程序")
                    }
                }
            }
        }
    }

    /** 下载失败后的「重试」：回到发起下载的更新提示。 */
    fun retry() { _state.value = lastPrompt ?: State.Idle }

    /** 已下载的本地 APK 文件。 */
    fun downloadedFile(info: UpdateInfo): File =
        ApkUpdater.targetFile(getApplication(), info)
}
