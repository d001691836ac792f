package cn.brirarex.prismera.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.data.SearchHistoryStore
import cn.brirarex.prismera.data.SearchScope
import cn.brirarex.prismera.ui.common.loadingSemantics
import cn.brirarex.prismera.ui.feed.ErrorBox

/**
 * Search for the host's current tab: the [scope] follows the tab, the field searches on the
 * keyboard's search action and every search is recorded in that scope's history. Before a search
 * the scope's history is shown; afterwards the results, a spinner while loading, or the error.
 */
@Composable
fun SearchScreen(
    scope: SearchScope,
    modifier: Modifier = Modifier,
    onArticleClick: (ReadItem) -> Unit = {},
    onNoteClick: (NoteItem) -> Unit = {},
    onAdviceClick: (AdviceItem) -> Unit = {},
    viewModel: SearchViewModel = viewModel(),
) {
    val context = LocalContext.current
    val store = remember { SearchHistoryStore.get(context) }
    val record = remember(store) { recordSearch(store) }
    val keyboard = LocalSoftwareKeyboardController.current
    val currentScope by viewModel.scope.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val result by viewModel.result.collectAsStateWithLifecycle()
    val history by store.history.collectAsStateWithLifecycle()

    // Reselecting the same scope keeps the current search; another scope resets it.
    LaunchedEffect(scope) { viewModel.setScope(scope) }

    Column(modifier = modifier.fillMaxSize()) {
        TextField(
            value = query,
            onValueChange = { text ->
                viewModel.setQuery(text)
                // Emptying the field drops the results, so the history shows again.
                if (text.isEmpty()) viewModel.clearResult()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            label = { Text(stringResource(R.string.search_title)) },
            placeholder = { Text(stringResource(scopeLabel(currentScope))) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboard?.hide()
                viewModel.search(onRecord = record)
            }),
        )
        val current = result
        // The spinner wins over the error, and the error over the results it leaves empty.
        when {
            loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .loadingSemantics(stringResource(R.string.a11y_loading)),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // Retrying repeats the current query without recording it again.
            error != null -> ErrorBox(message = error ?: "", onRetry = { viewModel.search() })

            current == null -> SearchHistoryList(
                entries = history[currentScope].orEmpty(),
                onEntry = { entry ->
                    keyboard?.hide()
                    viewModel.search(entry, record)
                },
                onClear = { store.clear(currentScope) },
            )

            else -> SearchResultList(
                result = current,
                keyboard = keyboard,
                onArticleClick = onArticleClick,
                onNoteClick = onNoteClick,
                onAdviceClick = onAdviceClick,
            )
        }
    }
}

private fun scopeLabel(scope: SearchScope): Int = when (scope) {
    SearchScope.Article -> R.string.scope_article
    SearchScope.Note -> R.string.scope_note
    SearchScope.Qna -> R.string.scope_qna
}

/**
 * The scope's history, newest first; tapping an entry searches it again. Nothing is shown when
 * the history is empty.
 */
@Composable
private fun SearchHistoryList(entries: List<String>, onEntry: (String) -> Unit, onClear: () -> Unit) {
    if (entries.isEmpty()) return
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.search_history),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClear) { Text(stringResource(R.string.action_clear)) }
        }
        entries.forEach { entry ->
            Text(
                text = entry,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEntry(entry) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Results of one scope, or the no-result text when the list is empty. The keyboard hides while
 * the list scrolls.
 */
@Composable
private fun SearchResultList(
    result: SearchViewModel.Result,
    keyboard: SoftwareKeyboardController?,
    onArticleClick: (ReadItem) -> Unit,
    onNoteClick: (NoteItem) -> Unit,
    onAdviceClick: (AdviceItem) -> Unit,
) {
    val type = SearchResultTypeSwitch.switchDispatch(result, 0)
    val list: List<Any?> = when (type) {
        0 -> (result as SearchViewModel.Result.Articles).items
        1 -> (result as SearchViewModel.Result.Notes).items
        2 -> (result as SearchViewModel.Result.Advices).items
        else -> emptyList()
    }
    if (list.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = stringResource(R.string.search_no_result),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }
    val listState = rememberLazyListState()
    LaunchedEffect(listState, keyboard) {
        snapshotFlow { listState.isScrollInProgress }.collect(KeyboardHideCollector(keyboard))
    }
    // NullItemKey gives null keys, which the lazy list replaces by position keys; the cast only
    // widens the declared return type to the one items() asks for.
    @Suppress("UNCHECKED_CAST")
    val key = searchItemKey(NullItemKey, list) as (Int) -> Any
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        when (type) {
            0 -> items(
                count = list.size,
                key = key,
                contentType = searchItemContentType(NullItemContentType, list),
                itemContent = ArticleItemsContent(list, onArticleClick, keyboard),
            )
            1 -> {
                val noteRow = NoteItemsContent((result as SearchViewModel.Result.Notes).items, onNoteClick, keyboard)
                items(
                    count = list.size,
                    key = key,
                    contentType = searchItemContentType(NoteItemContentType, list),
                    itemContent = { index -> noteRow(this, index) },
                )
            }
            2 -> items(
                count = list.size,
                key = key,
                contentType = searchItemContentType(NullItemContentType, list),
                itemContent = AdviceItemsContent(list, onAdviceClick, keyboard),
            )
        }
    }
}
