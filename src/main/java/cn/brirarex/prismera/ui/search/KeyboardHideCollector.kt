/*
 * Collects a Boolean flow and hides the soft keyboard each time true arrives; false values and a
 * null keyboard do nothing.
 */
package cn.brirarex.prismera.ui.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.FlowCollector

internal class KeyboardHideCollector(
    private val keyboard: SoftwareKeyboardController?,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            keyboard?.hide()
        }
    }
}
