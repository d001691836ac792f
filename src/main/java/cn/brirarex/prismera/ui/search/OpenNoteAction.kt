/*
 * Builds the click action for one note result.
 */
package cn.brirarex.prismera.ui.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.brirarex.prismera.data.NoteItem

private fun openNoteAction(
    keyboard: SoftwareKeyboardController?,
    onOpenNote: (NoteItem) -> Unit,
    item: NoteItem,
): () -> Unit {
    // Hiding comes before opening, and a null keyboard skips only the hide.
    return {
        keyboard?.hide()
        onOpenNote(item)
    }
}
