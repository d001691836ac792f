/*
 * Renders the app's root screen: one Scaffold whose top bar, bottom navigation and content all
 * follow from a small set of local state flags (current tab, open note, article, advice, ask form,
 * search, settings). Each screen reports its navigation through callbacks that only set or clear
 * these flags, and the composable then redraws from them. The top bar, the content and
 * AppBackPolicy check the overlays in nearly the same order: search, settings, note, article, then
 * the QnA screens. System back and the close buttons undo that state one layer at a time, and an
 * update check runs once alongside.
 */
package cn.brirarex.prismera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.brirarex.prismera.data.AdviceItem
import cn.brirarex.prismera.data.NoteItem
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.data.SearchScope
import cn.brirarex.prismera.ui.common.AppBackAction
import cn.brirarex.prismera.ui.common.AppBackPolicy
import cn.brirarex.prismera.ui.discovery.WaterfallScreen
import cn.brirarex.prismera.ui.feed.ContentFeedScreen
import cn.brirarex.prismera.ui.note.NoteDetailScreen
import cn.brirarex.prismera.ui.qna.AdviceDetailScreen
import cn.brirarex.prismera.ui.qna.AskQuestionScreen
import cn.brirarex.prismera.ui.qna.QnAScreen
import cn.brirarex.prismera.ui.reader.ReaderScreen
import cn.brirarex.prismera.ui.search.SearchScreen
import cn.brirarex.prismera.ui.settings.PlaybackSettingsScreen
import cn.brirarex.prismera.ui.update.UpdateDialog
import cn.brirarex.prismera.ui.update.UpdateViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrismEraApp() {
    // Only the tab index uses rememberSaveable, so it survives activity recreation; the open note,
    // article, advice and overlay flags use plain remember and reset when the activity is
    // recreated.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    // Search's advice callback sets tabIndex to HomeTab.QnA.ordinal, which only works because
    // entries lists the tabs in ordinal order.
    val tabs = remember { HomeTab.entries }
    var selectedAdvice by remember { mutableStateOf<AdviceItem?>(null) }
    var selectedRead by remember { mutableStateOf<ReadItem?>(null) }
    var selectedNote by remember { mutableStateOf<NoteItem?>(null) }
    var askVisible by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }
    var settingsVisible by remember { mutableStateOf(false) }
    var articleFullscreen by remember { mutableStateOf(false) }
    // A counter rather than a flag: each increment is a new value for ReaderScreen to react to, so
    // repeated back presses are not lost as they would be if the same value were set twice.
    var exitFullscreenSignal by remember { mutableIntStateOf(0) }
    // Application-scoped update checker.
    val updateModel: UpdateViewModel = viewModel()
    // The Unit key makes the check run once when PrismEraApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { updateModel.check() }

    val currentTab = tabs[tabIndex]
    // Both flags count only on the QnA tab, so leftover ask or advice state never affects the Feed
    // or Discovery tabs.
    val qnaAsking = currentTab == HomeTab.QnA && askVisible
    val qnaDetailOpen = currentTab == HomeTab.QnA && selectedAdvice != null
    // The when has no else branch, so it must cover every HomeTab entry, and adding a tab will not
    // compile until it gets a search scope.
    val searchScope = when (currentTab) {
        HomeTab.Feed -> SearchScope.Article
        HomeTab.Discovery -> SearchScope.Note
        HomeTab.QnA -> SearchScope.Qna
    }
    // System back is resolved by AppBackPolicy. Leaving article full screen
    // bumps the reader's exit-fullscreen signal instead of closing anything.
    val backAction = AppBackPolicy.decide(
        articleFullscreen = articleFullscreen,
        searchVisible = searchVisible,
        settingsVisible = settingsVisible,
        noteOpen = selectedNote != null,
        articleOpen = selectedRead != null,
        askingQuestion = qnaAsking,
        adviceOpen = qnaDetailOpen
    )
    // While the decided action is NONE the handler is disabled, so back goes to the next handler
    // instead of being consumed at the root.
    BackHandler(backAction != AppBackAction.NONE) {
        when (backAction) {
            // The full-screen flag is not cleared here; ReaderScreen receives the new signal
            // value and reports the exit back through onFullscreenChange.
            AppBackAction.EXIT_ARTICLE_FULLSCREEN ->
                exitFullscreenSignal++
            AppBackAction.CLOSE_SEARCH ->
                searchVisible = false
            AppBackAction.CLOSE_SETTINGS ->
                settingsVisible = false
            AppBackAction.CLOSE_NOTE ->
                selectedNote = null
            AppBackAction.CLOSE_ARTICLE ->
                selectedRead = null
            AppBackAction.CLOSE_ASK ->
                askVisible = false
            AppBackAction.CLOSE_ADVICE ->
                selectedAdvice = null
            // Never reached while enabled, but required for the when to cover every value.
            AppBackAction.NONE -> Unit
        }
    }
    UpdateDialog(updateModel)
    Scaffold(
        topBar = {
            when {
                // These branches are checked in order, so when search and an open article are both
                // set, only the search bar shows.
                searchVisible -> TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = { searchVisible = false }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    })
                settingsVisible -> TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = { settingsVisible = false }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    })
                qnaAsking -> TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = { askVisible = false }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    })
                // An open note gets no top bar at all; NoteDetailScreen gets an onBack callback
                // instead.
                selectedNote != null -> Unit
                // Checked after the note, so full screen hides the bar only while an article is
                // shown.
                articleFullscreen -> Unit
                selectedRead != null -> TopAppBar(
                    title = {
                        Text(
                            selectedRead?.title ?: stringResource(R.string.tab_feed),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { selectedRead = null }) {
                            Icon(Icons.Default.Close, null)
                        }
                    })
                qnaDetailOpen -> TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = { selectedAdvice = null }) {
                            Icon(Icons.Default.Close, null)
                        }
                    })
                else -> TopAppBar(
                    title = { Text(stringResource(currentTab.labelRes)) },
                    actions = {
                        IconButton(onClick = { searchVisible = true }) {
                            Icon(Icons.Default.Search, contentDescription = null)
                        }
                        IconButton(onClick = { settingsVisible = true }) {
                            Icon(Icons.Default.Settings, contentDescription = null)
                        }
                    })
            }
        },
        bottomBar = {
            if (!qnaDetailOpen && selectedRead == null && selectedNote == null && !qnaAsking && !settingsVisible && !searchVisible) {
                // Hidden whenever any detail or overlay is open, so tab switching is only possible
                // from a tab's top-level screen.
                NavigationBar {
                    // Switching tabs clears every opened item and the full-screen flag, so
                    // returning to a tab always shows its list.
                    tabs.forEachIndexed { i, tab ->
                        NavigationBarItem(
                            selected = tabIndex == i,
                            onClick = {
                                tabIndex = i
                                selectedAdvice = null
                                selectedRead = null
                                selectedNote = null
                                askVisible = false
                                articleFullscreen = false
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(stringResource(tab.labelRes)) })
                    }
                }
            }
        }) { padding ->
        val modifier = Modifier.padding(padding)
        // Copied into local vals so the branches below can smart-cast them to non-null.
        val read = selectedRead
        val note = selectedNote
        when {
            // When an advice result is picked, the tab moves to QnA because advice detail is only
            // drawn in the QnA branches below.
            searchVisible -> SearchScreen(
                scope = searchScope,
                modifier = modifier,
                onArticleClick = {
                    searchVisible = false
                    selectedRead = it
                },
                onNoteClick = {
                    searchVisible = false
                    selectedNote = it
                },
                onAdviceClick = {
                    searchVisible = false
                    tabIndex = HomeTab.QnA.ordinal
                    selectedAdvice = it
                })
            // Settings comes before the note and article checks, so an item left open under it
            // appears again once settings closes.
            settingsVisible -> PlaybackSettingsScreen(modifier = modifier)
            // The note branch comes before the article, so if both are set the note is shown and
            // must be closed first.
            note != null -> NoteDetailScreen(id = note.id, modifier = modifier, onBack = { selectedNote = null })
            read != null -> ReaderScreen(
                id = read.id,
                initial = read,
                modifier = modifier,
                exitFullscreenSignal = exitFullscreenSignal,
                onFullscreenChange = { articleFullscreen = it })
            // Feed and Discovery return here, so reaching the ask or advice branches implies the
            // current tab is QnA.
            currentTab == HomeTab.Feed -> ContentFeedScreen(modifier = modifier, onOpen = { selectedRead = it })
            currentTab == HomeTab.Discovery -> WaterfallScreen(modifier = modifier, onOpenNote = { selectedNote = it })
            // Submitting clears askVisible, which drops back to the QnA list.
            qnaAsking -> AskQuestionScreen(modifier = modifier, onSubmitted = { askVisible = false })
            // The else branch runs only when selectedAdvice is non-null, which makes its !! hold.
            // Opening an article from advice detail sets selectedRead while selectedAdvice stays
            // set, so closing the article leads back to the same advice.
            selectedAdvice == null -> QnAScreen(
                modifier = modifier,
                onOpenAdvice = { selectedAdvice = it },
                onAsk = { askVisible = true })
            else -> AdviceDetailScreen(
                item = selectedAdvice!!,
                modifier = modifier,
                onOpenRead = { selectedRead = it })
        }
    }
}
