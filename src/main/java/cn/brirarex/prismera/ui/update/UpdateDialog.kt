/*
 * Renders the self-update dialog purely from the view model's state flow, which is collected with
 * lifecycle awareness so collection pauses while the UI is stopped. Each state maps to one dialog:
 * Idle shows nothing, Prompt offers the update, Downloading shows progress and Failed offers a
 * retry. Every button and dismiss request calls back into the view model, which changes the state
 * and so recomposes this function. Dismissing the failure dialog also calls retry, so it goes back
 * to the prompt rather than simply closing. The dialog keeps no state of its own beyond the scroll
 * position of the prompt text.
 */
package cn.brirarex.prismera.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.brirarex.prismera.BuildConfig
import cn.brirarex.prismera.R

// 更新弹窗中复用的按钮文字与标题内容。
internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_later))
}
internal val updateNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_now))
}
// 空内容占位。
internal val emptyContent: @Composable () -> Unit =
    { }
internal val downloadingTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.update_downloading)) }
internal val okButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
internal val failedTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.update_failed_title)) }

/** 更新弹窗：检查到新版本/下载中/失败。可选 → 稍后、必须 → 强制。 */
@Composable
fun UpdateDialog(viewModel: UpdateViewModel) {
    // The when covers every subtype of the sealed State, so adding a state fails to compile until
    // a branch is added here; s is smart-cast, so each branch reads its own fields.
    when (val s = viewModel.state.collectAsStateWithLifecycle().value) {
        is UpdateViewModel.State.Idle -> Unit

        is UpdateViewModel.State.Prompt -> AlertDialog(
            onDismissRequest = { if (!s.required) viewModel.dismiss() },
            title = {
                Text(
                    if (s.required) stringResource(R.string.update_required_title)
                    else stringResource(R.string.update_available_title, s.info.versionName),
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Shows the installed version next to the new one; when the new versionName is
                    // empty, the versionCode is shown instead, e.g. an empty name with code 42
                    // gives 42.
                    Text(
                        stringResource(
                            R.string.update_version_line,
                            BuildConfig.VERSION_NAME,
                            s.info.versionName.ifEmpty { s.info.versionCode.toString() },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The notes and their spacer appear only when the notes are non-empty, so an
                    // update without notes leaves no blank gap.
                    if (s.info.notes.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(s.info.notes, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.update_install_hint),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = { TextButton(onClick = viewModel::download) { Text(stringResource(R.string.update_now)) } },
            dismissButton = if (s.required) {
                // A required update gets no Later button, and its onDismissRequest ignores back
                // presses and outside taps, so Update now is the only way out.
                null
            } else {
                { TextButton(onClick = viewModel::dismiss) { Text(stringResource(R.string.update_later)) } }
            },
        )

        is UpdateViewModel.State.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.update_downloading)) },
            text = {
                Column {
                    // This dialog has an empty dismiss handler and no button content, so it cannot
                    // be closed while downloading; a progress of 0 or more is a percentage, and -1
                    // means nothing has been reported yet.
                    if (s.progress >= 0) {
                        // The indicator takes a fraction, so a progress of 45 fills 0.45 of the
                        // bar.
                        LinearProgressIndicator(progress = { s.progress / 100f }, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // The polite live region lets screen readers announce percentage changes
                        // without interrupting other speech.
                        Text(
                            stringResource(R.string.update_progress, s.progress),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // 进度未知时显示不确定的圆形进度
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.update_downloading_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )

        is UpdateViewModel.State.Failed -> AlertDialog(
            onDismissRequest = viewModel::retry,
            title = { Text(stringResource(R.string.update_failed_title)) },
            text = { Text(s.message) },
            confirmButton = { TextButton(onClick = viewModel::retry) { Text(stringResource(R.string.retry)) } },
        )
    }
}
