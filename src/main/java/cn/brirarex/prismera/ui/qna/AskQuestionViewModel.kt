/*
 * Keeps the ask-question form in one StateFlow of Form and the guide page in two separate flows
 * for its content and its loading flag. Each on*Change call copies the Form through update. submit
 * checks the form, then runs submitAction in viewModelScope and records the outcome in that same
 * Form. loadGuide fetches the page at most once, and its ApiError also lands in the form's error
 * field. reset returns all three flows to their starting values.
 */
package cn.brirarex.prismera.ui.qna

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
 * "在线提问"页的 ViewModel。
 *
 * 设计要点：
 *  - 拉取说明页（id=12「在线提问说明」）的正文，作为表单上方的内容展示；
 *  - 表单字段持有最后一次输入，提交校验通过后调用 [submitAction]；
 *  - VM 仅维护 `submitting / error / submitted`。
 */
class AskQuestionViewModel(
    private val api: ContentApi = ContentApi(),
    /** 提交动作，参数依次为：昵称、问题、性别值、来自、邮箱。 */
    private val submitAction: suspend (String, String, Int, String, String) -> Unit =
        { nickName, question, gender, from, email ->
            api.submitAdvice(nickName, question, gender, from, email)
        },
) : ViewModel() {

    // value is the Int handed to submitAction; for example, Ms sends 2.
    enum class Gender(val value: Int) {
        Mr(1), Ms(2), Other(3)
    }

    data class Form(
        val nickName: String = "",
        val gender: Gender = Gender.Mr,
        val from: String = "",
        val email: String = "",
        val question: String = "",
        val agreed: Boolean = false,
        val submitting: Boolean = false,
        val error: String? = null,
        val submitted: Boolean = false,
    ) {
        /**
         * agreed is not part of this check, so submit reports REQUIRED_AGREE_ERROR only for forms
         * that pass it; blank from and email still pass.
         */
        val canSubmit: Boolean
            get() = !submitting && nickName.isNotBlank() && question.isNotBlank()
    }

    private val _form = MutableStateFlow(Form())
    val form: StateFlow<Form> = _form.asStateFlow()

    /** 在线提问说明页内容（id=12），加载失败由 [form] 里的 error 接住。 */
    private val _guide = MutableStateFlow<ReadItem?>(null)
    val guide: StateFlow<ReadItem?> = _guide.asStateFlow()
    private val _guideLoading = MutableStateFlow(false)
    val guideLoading: StateFlow<Boolean> = _guideLoading.asStateFlow()

    fun onNickNameChange(v: String) = update { it.copy(nickName = v) }
    fun onGenderChange(v: Gender) = update { it.copy(gender = v) }
    fun onFromChange(v: String) = update { it.copy(from = v) }
    fun onEmailChange(v: String) = update { it.copy(email = v) }
    fun onQuestionChange(v: String) = update { it.copy(question = v) }
    fun onAgreedChange(v: Boolean) = update { it.copy(agreed = v) }

    fun reset() {
        _form.value = Form()
        // Clearing the guide lets the next loadGuide call fetch it again.
        _guide.value = null
        _guideLoading.value = false
    }

    fun clearError() = update { it.copy(error = null) }

    /** 拉取在线提问说明页（id=12）的正文。 */
    fun loadGuide() {
        // Once the guide is loaded or a request is in flight, repeat calls return without doing
        // anything.
        if (_guide.value != null || _guideLoading.value) return
        viewModelScope.launch {
            _guideLoading.value = true
            try {
                _guide.value = api.pageContent(GUIDE_PAGE_ID)
            } catch (e: ApiError) {
                update { it.copy(error = e.message) }
            } finally {
                // finally clears the flag whether the request succeeded or threw.
                _guideLoading.value = false
            }
        }
    }

    fun submit() {
        // Snapshot of the form: edits made after this call do not change the values sent.
        val current = _form.value
        // Because canSubmit includes !submitting, a second submit is ignored while one is running.
        if (!current.canSubmit) return
        if (!current.agreed) {
            update { it.copy(error = REQUIRED_AGREE_ERROR) }
            return
        }
        viewModelScope.launch {
            // Any earlier error is cleared when a new attempt starts.
            update { it.copy(submitting = true, error = null) }
            try {
                // Text fields are trimmed, and gender is sent as its Int value.
                submitAction(
                    current.nickName.trim(),
                    current.question.trim(),
                    current.gender.value,
                    current.from.trim(),
                    current.email.trim(),
                )
                update { it.copy(submitting = false, submitted = true) }
            } catch (e: ApiError) {
                update { it.copy(submitting = false, error = e.message) }
            }
        }
    }

    // Every form change goes through here, replacing the Form with the transform of its current
    // value.
    private fun update(transform: (Form) -> Form) {
        _form.value = transform(_form.value)
    }

    companion object {
        /** 在线提问说明页 id。 */
        const val GUIDE_PAGE_ID = 12
        const val REQUIRED_AGREE_ERROR = "请勾选：已阅读并同意《在线提问说明》"
    }
}
