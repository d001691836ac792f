package cn.brirarex.prismera.ui.qna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.ReadItem

/**
 * 问答详情：问题、回答、提问人与日期、只读提示，以及相关文章列表。
 *
 * 相关文章通过 [AdviceDetailViewModel.loadRelated] 加载：加载完成显示标题（点按打开），
 * 加载中显示"正在加载"，取不到时显示"暂不可用"。
 */
@Composable
fun AdviceDetailScreen(
    item: AdviceItem,
    modifier: Modifier = Modifier,
    /** Called with the tapped related article. */
    onOpenRead: (ReadItem) -> Unit = {},
    viewModel: AdviceDetailViewModel = viewModel(),
) {
    val articles by viewModel.articles.collectAsStateWithLifecycle()
    val unavailable by viewModel.unavailable.collectAsStateWithLifecycle()
    val locale = LocalConfiguration.current.locales[0].toLanguageTag()

    // The view model keys articles by the trimmed id and skips blank ones, so the rows are built
    // from the same trimmed, non-blank ids; a blank id would otherwise show "loading" forever.
    val relatedIds = remember(item.relatedArticleIds) {
        item.relatedArticleIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }
    // Runs again only when another advice item with other ids is shown; ids already loaded or
    // negative-cached are not fetched again.
    LaunchedEffect(item.relatedArticleIds) { viewModel.loadRelated(item.relatedArticleIds) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // 问题
        Text(
            stringResource(R.string.qna_question_label),
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            item.question,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        // 提问人 · 日期；昵称与性别都为空时显示"匿名用户"。
        Text(
            listOf(
                item.displayName.ifBlank { stringResource(R.string.anonymous_user) },
                item.createDate,
            ).filter { it.isNotEmpty() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // 回答：未回答时不显示该段。
        if (item.isAnswered()) {
            Spacer(Modifier.height(20.dp))
            Text(
                stringResource(R.string.qna_answer_label),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(6.dp))
            // 正文行高为字号的 1.6 倍
            Text(
                item.answer,
                lineHeight = MaterialTheme.typography.bodyLarge.fontSize * 1.6,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // 相关文章
        if (relatedIds.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            Text(
                stringResource(R.string.qna_related_articles),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(4.dp))
            relatedIds.forEach { id ->
                RelatedArticleRow(
                    id = id,
                    article = articles[id],
                    unavailable = id in unavailable,
                    locale = locale,
                    onOpenRead = onOpenRead,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }

        Spacer(Modifier.height(24.dp))
        // Shown on every advice item: the screen is view-only.
        Text(
            stringResource(R.string.qna_readonly_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * 一条相关文章：已加载显示标题并可点按；否则显示文章编号与"加载中"/"暂不可用"。
 */
@Composable
private fun RelatedArticleRow(
    id: String,
    article: ReadItem?,
    unavailable: Boolean,
    locale: String,
    onOpenRead: (ReadItem) -> Unit,
) {
    if (article != null) {
        Text(
            article.titleFor(locale),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenRead(article) }
                .padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        // Neither loaded nor negative-cached means the fetch is still running.
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
            Text(
                stringResource(R.string.qna_article_id, id),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(
                    if (unavailable) R.string.qna_article_unavailable else R.string.qna_article_loading,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
