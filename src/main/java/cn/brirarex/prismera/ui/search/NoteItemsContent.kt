/*
 * Draws one note result row of a lazy list by index, followed by a divider. Tapping the row hides
 * the software keyboard, if there is one, and then hands the note to onOpenNote.
 */
package cn.brirarex.prismera.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.brirarex.prismera.data.NoteItem

public class NoteItemsContent(private val items: List<NoteItem>, private val onOpenNote: (NoteItem) -> Unit, private val keyboard: SoftwareKeyboardController?) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, so the list's item count has to come from items.size.
        val note = items[index]
        val open = remember(keyboard, onOpenNote, note) {
            {
                keyboard?.hide()
                onOpenNote(note)
            }
        }
        NoteResultRow(note, open)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
