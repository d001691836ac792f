package cn.brirarex.prismera.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.ui.feed.FeedRow
import cn.brirarex.prismera.ui.qna.AdviceRow

import coil.compose.AsyncImage

/**
 * An article result: the feed's own row.
 */
@Composable
fun ArticleResultRow(item: ReadItem, onClick: () -> Unit) {
    FeedRow(item, onClick)
}

/**
 * A note result: a small square cover (when there is one) beside the title.
 */
@Composable
fun NoteResultRow(note: NoteItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (note.cover.isNotEmpty()) {
            AsyncImage(
                model = note.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
        }
        Text(
            text = note.title.ifEmpty { stringResource(R.string.untitled) },
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * An advice result: the Q&A list's own row.
 */
@Composable
fun AdviceResultRow(item: AdviceItem, onClick: () -> Unit) {
    AdviceRow(item, onClick)
}
