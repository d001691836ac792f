package cn.brirarex.prismera.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.brirarex.prismera.R

// 更新弹窗中复用的按钮文字与标题内容。
internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_later))
}
/**
 * Button labels use a RowScope receiver so they can be passed straight in as a Material3 button's
 * content slot.
 */
internal val updateNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_now))
}
// 空内容占位。
internal val emptyContent: @Composable () -> Unit =
    { }
/**
 * Titles take no receiver because a dialog title slot expects a plain composable.
 */
internal val downloadingTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.update_downloading)) }
internal val okButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
internal val failedTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.update_failed_title)) }
