/*
 * Builds the per-index content for a lazy list of advice results: each slot casts its entry to
 * AdviceItem and draws a clickable row followed by a divider, and a click hides the soft keyboard
 * before opening that advice.
 */
package cn.brirarex.prismera.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.brirarex.prismera.data.AdviceItem

/**
 * The cast is unchecked, so every index passed in must hold an AdviceItem or the call throws.
 */
internal fun AdviceItemsContent(
    items: List<Any?>,
    onOpenAdvice: (AdviceItem) -> Unit,
    keyboard: SoftwareKeyboardController?,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index] as AdviceItem
    AdviceResultRow(
        item = item,
        onClick = {
            keyboard?.hide()
            onOpenAdvice(item)
        },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
