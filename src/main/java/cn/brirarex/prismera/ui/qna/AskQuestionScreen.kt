/*
 * Renders a question form whose field values, shared error message and submitting and submitted
 * flags all come from AskQuestionViewModel's form state, with every edit and tap sent back to the
 * view model. A guide link opens a dialog that asks the view model to load the guide and shows a
 * spinner until it arrives. Once loaded, the guide is built into HTML by ReaderHtml in the
 * device's first locale and rendered by ArticleHtmlView. The screen resets the view model when it
 * enters composition, and after a successful submission it shows a dialog whose dismissal calls
 * onSubmitted. The only screen-local state is whether the guide dialog is visible.
 */
package cn.brirarex.prismera.ui.qna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.brirarex.prismera.R
import cn.brirarex.prismera.ui.reader.ArticleHtmlView
import cn.brirarex.prismera.ui.reader.ReaderHtml

@Composable
fun AskQuestionScreen(
    modifier: Modifier = Modifier,
    onSubmitted: () -> Unit = {},
    viewModel: AskQuestionViewModel = viewModel(),
) {
    // The three flows are collected with lifecycle awareness, so each emission recomposes the
    // screen while it is visible.
    val form by viewModel.form.collectAsStateWithLifecycle()
    val guide by viewModel.guide.collectAsStateWithLifecycle()
    val guideLoading by viewModel.guideLoading.collectAsStateWithLifecycle()
    // This is held with remember, not rememberSaveable, so an open guide dialog closes after a
    // configuration change recreates the composition.
    var showGuide by remember { mutableStateOf(false) }

    // The key is Unit, so reset runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reset() }
    // This is keyed on submitted, so it also runs on first composition. It closes the guide dialog
    // whenever the form is in the not-submitted state, for example after the reset above.
    LaunchedEffect(form.submitted) {
        if (!form.submitted) showGuide = false
    }

    // There is one shared error message, and a field is marked as an error only while that message
    // exists and the field is blank. For example, with an error set, a nickname of "  " yields the
    // message, but "Li" yields null.
    val nickNameError = form.error?.takeIf { form.nickName.isBlank() }
    val questionError = form.error?.takeIf { form.question.isBlank() }

    if (showGuide) {
        // The guide picks its title by the first locale's language tag. Until the guide is loaded,
        // the link text is used as the title.
        val guideTitle = guide?.let {
            it.titleFor(LocalConfiguration.current.locales[0].toLanguageTag())
        } ?: stringResource(R.string.ask_guide_link)
        val guideHtml = guide?.let {
            // The HTML is rebuilt on each recomposition while the dialog is open. The string
            // resource supplies accessible text for long images inside the guide.
            ReaderHtml.build(
                it,
                LocalConfiguration.current.locales[0].toLanguageTag(),
                stringResource(R.string.a11y_reader_long_image),
            )
        }
        // 指南尚未返回时显示 loading。
        val showGuideLoading = guideLoading && guide == null
        // This is shown only while showGuide is true, and a null html also makes the dialog show
        // its spinner.
        GuideDialog(
            title = guideTitle,
            html = guideHtml,
            loading = showGuideLoading,
            onDismiss = { showGuide = false },
        )
    }

    // 已提交成功：对话框提示。
    if (form.submitted) {
        // Both the outside tap and OK call onSubmitted, but this dialog stays composed until
        // form.submitted turns false again.
        AlertDialog(
            onDismissRequest = onSubmitted,
            confirmButton = {
                TextButton(onClick = onSubmitted) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.ask_success_title)) },
            text = { Text(stringResource(R.string.ask_success_body)) },
        )
    }

    // The whole form scrolls, so the six-line question field and the buttons stay reachable on
    // short screens and when the keyboard is open.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.ask_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.ask_anonymous_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // 必填：你的名字（NickName）
        OutlinedTextField(
            value = form.nickName,
            onValueChange = viewModel::onNickNameChange,
            label = { Text(stringResource(R.string.ask_nickname)) },
            supportingText = { Text(askRequiredHint()) },
            isError = nickNameError != null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )

        // 可选：性别单选
        Column {
            Text(
                stringResource(R.string.ask_gender),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip is drawn for every Gender entry. The when has no else branch, so a new
                // entry fails to compile until it gets a label.
                AskQuestionViewModel.Gender.entries.forEach { g ->
                    val label = when (g) {
                        AskQuestionViewModel.Gender.Mr -> stringResource(R.string.ask_gender_mr)
                        AskQuestionViewModel.Gender.Ms -> stringResource(R.string.ask_gender_ms)
                        AskQuestionViewModel.Gender.Other -> stringResource(R.string.ask_gender_other)
                    }
                    // A chip counts as selected only when it matches form.gender. Tapping an
                    // already selected chip calls onGenderChange with the same value again.
                    FilterChip(
                        selected = form.gender == g,
                        onClick = { viewModel.onGenderChange(g) },
                        label = { Text(label) },
                    )
                }
            }
        }

        // 可选：来自哪里（From）
        OutlinedTextField(
            value = form.from,
            onValueChange = viewModel::onFromChange,
            label = { Text(stringResource(R.string.ask_from)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )

        // 可选：跟进使用的邮箱（Email）
        OutlinedTextField(
            value = form.email,
            onValueChange = viewModel::onEmailChange,
            label = { Text(stringResource(R.string.ask_email)) },
            supportingText = { Text(askRequiredHint()) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )

        // 必填：问题（Question）
        OutlinedTextField(
            value = form.question,
            onValueChange = viewModel::onQuestionChange,
            label = { Text(stringResource(R.string.ask_question)) },
            isError = questionError != null,
            modifier = Modifier.fillMaxWidth(),
            minLines = 6,
        )

        // 同意须知
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The toggleable modifier makes the checkbox and its prefix text one tap target with
            // checkbox semantics. The guide link sits outside this row, so tapping the link does
            // not change the agreement.
            Row(
                Modifier
                    .toggleable(
                        value = form.agreed,
                        onValueChange = viewModel::onAgreedChange,
                        role = Role.Checkbox,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so the Checkbox does not handle clicks itself. A tap is
                // handled once by the parent toggleable, not toggled twice.
                Checkbox(checked = form.agreed, onCheckedChange = null)
                Text(
                    stringResource(R.string.ask_agree_prefix),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                stringResource(R.string.ask_guide_link),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .clickable {
                        // The dialog is shown before loading starts, so it first appears with its
                        // spinner and fills in when the guide flow emits.
                        showGuide = true
                        viewModel.loadGuide()
                    }
                    .padding(vertical = 4.dp),
            )
        }

        // 错误提示
        form.error?.let {
            // The full error text is shown here, while the fields above only change their error
            // colour.
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                // 以 liveRegion 播报，辅助无障碍用户立刻得知。
                modifier = Modifier.semantics {
                    // Assertive makes accessibility services announce each new error right away,
                    // interrupting current speech.
                    liveRegion = LiveRegionMode.Assertive
                    contentDescription = it
                },
            )
        }

        Spacer(Modifier.height(4.dp))

        // Whether the button is enabled is decided entirely by the view model's canSubmit, so this
        // screen does no validation of its own.
        Button(
            onClick = viewModel::submit,
            enabled = form.canSubmit,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While submitting, a small spinner coloured for the primary button background is
            // placed before the label.
            if (form.submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.ask_submit))
        }
        Text(
            stringResource(R.string.ask_public_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * This wraps the required-field hint string so the text fields can share it inside their
 * supportingText lambdas.
 */
@Composable
fun askRequiredHint(): String = stringResource(R.string.ask_required_hint)

/** 提交中的转圈提示。 */
@Composable
fun AskSubmitting(modifier: Modifier = Modifier) {
    // This shows a 20dp spinner centred within whatever size the caller's modifier gives.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp))
    }
}

// 弹窗里展示指南，用 ArticleHtmlView 渲染。
@Composable
private fun GuideDialog(
    title: String,
    html: String?,
    loading: Boolean,
    onDismiss: () -> Unit,
) {
    // Both the OK button and an outside tap call onDismiss, which the caller uses to hide the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
        },
        title = { Text(title) },
        text = {
            // 固定高度的 Box 承载 HTML 内容。
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(420.dp),
            ) {
                // The spinner and the HTML view fill the same fixed 420dp box, so the dialog keeps
                // its size when loading finishes.
                if (loading || html == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                } else {
                    ArticleHtmlView(html = html)
                }
            }
        },
    )
}
