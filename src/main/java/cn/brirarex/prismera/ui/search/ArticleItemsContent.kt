/*
 * Builds the per-index content for a lazy list of article results: each slot casts its entry to
 * ReadItem and draws a clickable row followed by a divider, and a click hides the soft keyboard
 * before opening that article.
 */
package cn.brirarex.prismera.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.brirarex.prismera.data.ReadItem

/**
 * The cast is unchecked, so every index passed in must hold a ReadItem or the call throws.
 */
internal fun ArticleItemsContent(
    items: List<Any?>,
    onOpenArticle: (ReadItem) -> Unit,
    keyboard: SoftwareKeyboardController?,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index] as ReadItem
    ArticleResultRow(
        item = item,
        onClick = {
            keyboard?.hide()
            onOpenArticle(item)
        },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
