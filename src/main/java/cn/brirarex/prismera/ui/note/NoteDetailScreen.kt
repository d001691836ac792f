/*
 * Shows one read-only note as a loading spinner, an error text, or a detail view with a horizontal
 * media pager above the title, body and date. The view model's flows feed NoteDetailContent, which
 * owns a video playback controller, a pull-to-switch gesture that asks the view model for the
 * neighbouring note, and effects keyed on the note id and the current page. Video pages are loaded
 * into the controller and later videos may be prefetched into the cache, while prefetched
 * neighbour notes have their image or video warmed ahead of a switch. Images zoom through
 * graphicsLayer transforms, and either a video or an image can be taken full screen.
 */
package cn.brirarex.prismera.ui.note

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.res.stringResource

import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.NeighborPrefetchPolicy
import cn.brirarex.prismera.data.NetworkMonitor
import cn.brirarex.prismera.data.NoteDetail
import cn.brirarex.prismera.data.PlaybackPolicy
import cn.brirarex.prismera.data.PlaybackSettingsStore
import cn.brirarex.prismera.data.PullSignalMerger
import cn.brirarex.prismera.data.PullSwitchTracker
import cn.brirarex.prismera.data.VideoCacheHolder
import cn.brirarex.prismera.ui.common.loadingSemantics
import cn.brirarex.prismera.ui.video.FullscreenVideoPlayer
import cn.brirarex.prismera.ui.video.VideoPlaybackController
import cn.brirarex.prismera.ui.video.VideoPlayer
import cn.brirarex.prismera.ui.video.logPrefetchDecision

import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 笔记详情：图片/视频 Pager（视频可全屏）+ 计数图标；上下拉切换笔记；只读。 */
@Composable
fun NoteDetailScreen(id: String, modifier: Modifier = Modifier, onBack: () -> Unit = {}, viewModel: NoteDetailViewModel = remember(id) { NoteDetailViewModel(id) }) {
    // Each flow is collected with lifecycle awareness, so the screen recomposes whenever the view
    // model publishes a new detail, loading flag, error, neighbour id or neighbour list.
    val detail by viewModel.detail.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val nextId by viewModel.nextId.collectAsStateWithLifecycle()
    val prevId by viewModel.prevId.collectAsStateWithLifecycle()
    val prefetched by viewModel.prefetchedNeighbors.collectAsStateWithLifecycle()

    // Branch order matters: the spinner appears only while loading with no detail yet, so a reload
    // over an existing detail keeps the old content on screen; the else branch's detail!! is
    // reached only after both null cases have been taken.
    when {
        loading && detail == null ->
            Box(
                modifier = modifier.fillMaxSize().loadingSemantics(stringResource(R.string.a11y_loading)),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        detail == null ->
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The view model's error message wins; the generic failure string is shown only
                // when error is null, for example when loading finished with nothing set.
                Text(
                    error ?: stringResource(R.string.load_failed),
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        else -> NoteDetailContent(
            detail = detail!!,
            nextId = nextId,
            prevId = prevId,
            prefetchedNeighbors = prefetched,
            onSwitch = { newId, dir -> viewModel.switchTo(newId, dir) },
            onBack = onBack,
            modifier = modifier,
        )
    }
}

/**
 * Nothing here is keyed on the note, so a switch keeps the same controller, pager, scroll and
 * tracker instances; the LaunchedEffect blocks keyed on detail.id do the per-note reset instead.
 */
@Composable
private fun NoteDetailContent(detail: NoteDetail, nextId: String?, prevId: String?, prefetchedNeighbors: List<NoteDetail>, onSwitch: (String, String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0].toLanguageTag()
    val store = remember { PlaybackSettingsStore.get(context) }
    val network = remember { NetworkMonitor.get(context) }
    val cache = remember { VideoCacheHolder.get(context) }
    val scope = rememberCoroutineScope()
    // One controller per composition of this content, sharing the store, network monitor, cache
    // and this composition's coroutine scope; the fullscreen branch returns from this same
    // function, so entering fullscreen does not recreate or release it.
    val controller = remember { VideoPlaybackController(context, store, network, cache, scope) }
    // Keyed on Unit, so release runs only when this content leaves the composition, not on each
    // note switch.
    DisposableEffect(Unit) { onDispose { controller.release() } }
    val mediaUrls = detail.mediaUrls
    // A note with an empty media list gives zero pages; the pager itself is only composed when the
    // list is non-empty.
    val pagerState = rememberPagerState(pageCount = { mediaUrls.size })
    // Video fullscreen replaces the whole layout, while image fullscreen is an overlay drawn on
    // top; either flag disables pull switching.
    var fullscreen by remember { mutableStateOf(false) }
    var imageFullscreen by remember { mutableStateOf(false) }

    // ---- 上下拉切换笔记 ----
    val density = LocalDensity.current.density                     // px/dp
    val scroll = rememberScrollState()
    val tracker = remember { PullSwitchTracker() }
    val merger = remember { PullSignalMerger() }
    // This empty feedback is replaced as soon as the detail.id effect below runs on first
    // composition.
    var feedback by remember { mutableStateOf(PullSwitchTracker.Feedback(null, PullSwitchTracker.Phase.None, 0f, false)) }
    // Set when a pull commits, so further pulls are ignored until the new detail arrives and the
    // id effect clears it.
    var switching by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current

    // 切到新笔记：滚回顶部、解除切换锁、按是否有前后笔记同步提示
    LaunchedEffect(detail.id) {
        // Both resets suspend, so the lock is lifted only after the text is back at the top and
        // the pager is on page 0.
        scroll.scrollTo(0)
        pagerState.scrollToPage(0)
        switching = false
        // The hint state is taken from the neighbour ids as they are when the id changes; a later
        // change to nextId or prevId alone does not rerun this.
        feedback = tracker.feedback(nextId != null, prevId != null)
    }
    // Keyed on the flag itself, so the long-press haptic fires once per false-to-true transition;
    // the relaunch on true-to-false does nothing.
    LaunchedEffect(feedback.justReachedThreshold) {
        if (feedback.justReachedThreshold) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    // 当前页是视频时交给控制器加载，并按播放偏好与网络类型预取后续视频
    LaunchedEffect(pagerState.currentPage, detail.id) {
        // Image notes stop here; for video notes the effect reruns on every page change or note
        // switch, and the previous run's coroutine is cancelled.
        if (!detail.isVideo) return@LaunchedEffect
        val page = pagerState.currentPage
        // A page without a high-quality URL ends the run before anything is loaded or prefetched.
        val uri = detail.highVideoUrlAt(page) ?: return@LaunchedEffect
        controller.load(page, uri, detail.lowVideoUrlAt(page), detail.videos.size)
        // Preferences and network type are read as current snapshots through .value, so a change
        // to either alone does not rerun this effect; the next page change picks it up.
        val targets = PlaybackPolicy.prefetchTargets(detail.videos, detail.videosLow, page, store.prefs.value, network.isNonCellular.value) { cache.isCached(it) }
        logPrefetchDecision(network.isNonCellular.value, store.prefs.value.prefetchNext, detail.isVideo, targets)
        // Targets are fetched one after another off the main thread. Cached entries were already
        // filtered out by the isCached check.
        if (targets.isNotEmpty()) withContext(Dispatchers.IO) { for (target in targets) cache.download(target) }
    }

    // 相邻笔记预取：按相邻预取偏好与网络类型决定是否预热图片/视频缓存
    LaunchedEffect(prefetchedNeighbors) {
        // Keyed on the list, so each new neighbour list from the view model starts a fresh warm-up
        // pass and cancels the previous one.
        if (prefetchedNeighbors.isEmpty()) return@LaunchedEffect
        for (n in prefetchedNeighbors) {
            // A null result from the policy skips that neighbour; otherwise its image and video
            // URLs are each optional.
            val target = NeighborPrefetchPolicy.mediaTargets(n, store.prefs.value, network.isNonCellular.value) { cache.isCached(it) } ?: continue
            // enqueue returns without waiting, so image requests for all neighbours go out at once
            // and are not tied to this effect's coroutine.
            target.imageUrl?.let { url -> Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).build()) }
            // Video downloads suspend the loop on the IO dispatcher, so neighbour videos are
            // fetched one after another.
            target.videoUrl?.let { url -> withContext(Dispatchers.IO) { cache.download(url) } }
        }
    }

    // 视频播完：按连播偏好翻到下一个视频
    LaunchedEffect(controller, detail.id) {
        // The end handler is replaced whenever the note changes, so it closes over the current
        // detail's video list. For three videos, if the policy returns 0 after index 2, the pager
        // scrolls to page 0 and the page effect loads it; a result of 2 (same index) or 3 (out of
        // range) is dropped.
        controller.onEnded = { index ->
            PlaybackPolicy.nextIndexAfterEnd(index, detail.videos.size, store.prefs.value, store.prefs.value.continuousPlay)
                ?.takeIf { it != index && it in detail.videos.indices }
                ?.let { scope.launch { pagerState.scrollToPage(it) } }
        }
    }

    // Checking isVideo keeps a leftover video-fullscreen flag from showing the player on an image
    // note; the early return skips the normal layout, but the effects above stay active.
    if (fullscreen && detail.isVideo) {
        FullscreenVideoPlayer(controller, { fullscreen = false }, modifier)
        return
    }

    // Children are drawn in order, so the pull hint and then the floating top bar sit above the
    // scrolling content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // pullToSwitch is applied before verticalScroll in the chain, wrapping the scrollable
        // content rather than sitting inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pullToSwitch(
                    tracker = tracker,
                    merger = merger,
                    density = density,
                    enabled = !switching && !fullscreen && !imageFullscreen,
                    hasNext = nextId != null,
                    hasPrev = prevId != null,
                    onFeedback = { fb -> feedback = fb },
                    onCommit = { dir ->
                        val nid = if (dir == PullSwitchTracker.Direction.Next) nextId else prevId
                        if (nid != null) {
                            // The lock is set before the request so a second commit cannot fire; a
                            // commit toward a missing neighbour leaves everything unchanged.
                            switching = true
                            onSwitch(nid, if (dir == PullSwitchTracker.Direction.Next) "next" else "prev")
                        }
                    },
                )
                .verticalScroll(scroll)
                // 有媒体时不留顶部占位：媒体直接铺满到屏顶（返回按钮悬浮其上）；无媒体时为顶栏留出空间
                .padding(top = if (mediaUrls.isEmpty()) 56.dp else 0.dp),
        ) {
            // The media box height follows the current page's ratio, which aspectRatio treats as
            // width over height: a ratio of 0.75 on a 400 dp wide screen gives about 533 dp, and
            // paging to another ratio resizes the box.
            if (mediaUrls.isNotEmpty()) {
                // 按当前页比例定高的媒体区，宽铺满、黑底
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(detail.ratioAt(pagerState.currentPage).toFloat()).background(Color.Black)) {
                    // A video note composes a VideoPlayer on every page, all sharing the one
                    // controller.
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                        if (detail.isVideo) {
                            // Only the visible page is passed true. The control bar's fullscreen
                            // button sets the video fullscreen flag.
                            VideoPlayer(controller, Modifier.fillMaxSize(), page == pagerState.currentPage) { fullscreen = true }
                        } else {
                            // 双指捏合放大、双击放大；未放大时单击打开全屏看图
                            ZoomableImage(mediaUrls[page], page + 1, mediaUrls.size, Modifier.fillMaxSize()) { imageFullscreen = true }
                        }
                    }
                    // 计数 sidebar：竖排点赞/收藏/评论图标+数量（只读）
                    ReadOnlyCountBar(detail, Modifier.align(Alignment.CenterEnd).padding(end = 8.dp))
                    // 多页时右下角显示页码 x/N
                    if (mediaUrls.size > 1) Text(
                        text = "${pagerState.currentPage + 1}/${mediaUrls.size}",
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xCC000000)).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The text column is always present, so a note with no media, title or body still
            // shows the read-only hint.
            Column(modifier = Modifier.padding(16.dp)) {
                // 标题行（有置顶时前置标记）
                if (detail.title.isNotEmpty()) {
                    // The title row is skipped entirely for an empty title, so the pinned badge
                    // appears only alongside a title.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The badge is a text label drawn as a rounded pill in the primary
                        // container colour.
                        if (detail.isTop) {
                            // 置顶标记：标题前胶囊
                            Text(
                                stringResource(R.string.badge_pinned),
                                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 6.dp, vertical = 2.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Gap between the pinned badge and the title.
                            Spacer(Modifier.width(6.dp))
                        }
                        // Marked as a heading so screen readers can jump to it.
                        Text(detail.title, modifier = Modifier.semantics { heading() }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    }
                    // The spacer belongs to the title block, so it disappears together with an
                    // empty title.
                    Spacer(Modifier.height(10.dp))
                }
                // An empty body is skipped together with its following spacer.
                if (detail.content.isNotEmpty()) {
                    // 正文行高为字号的 1.6 倍
                    Text(detail.content, lineHeight = MaterialTheme.typography.bodyLarge.fontSize * 1.6, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(12.dp))
                }
                // The date string is shown as given, with no formatting.
                if (detail.createDate.isNotEmpty()) {
                    Text(detail.createDate, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(24.dp))
                // The read-only hint is shown for every note.
                Text(stringResource(R.string.note_readonly_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        // 上下拉切换提示层：叠加在内容之上、不占布局
        PullSwitchHintHost(feedback = feedback, modifier = Modifier.fillMaxSize())
        // 悬浮顶栏：返回 + 分享
        FloatingTopBar(onBack = onBack, onShare = { shareNote(context, detail) }, modifier = Modifier.align(Alignment.TopStart).windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)).padding(8.dp))
    }
    // Composed after the Box at the same level, so it covers the whole content; it shows the
    // current page, which is the image the user tapped.
    if (imageFullscreen && mediaUrls.isNotEmpty()) {
        // Indices are 1-based for the accessibility description, so page 0 of 4 becomes 1 of 4.
        ImageFullscreenOverlay(mediaUrls[pagerState.currentPage], pagerState.currentPage + 1, mediaUrls.size) { imageFullscreen = false }
    }
}

/**
 * 竖排计数 sidebar：点赞/收藏/评论 三个图标+数量。
 * 纯展示、不可交互（笔记详情只读）；数量走 NoteDetail.likeCount/favoriteCount/commentCount。
 * a11y：merge + 整条 contentDescription，图标不单独聚焦。
 */
@Composable
private fun ReadOnlyCountBar(detail: NoteDetail, modifier: Modifier = Modifier) {
    // Counts are passed as format arguments, so each spoken description carries the number shown
    // beside its icon.
    val likeDescription = stringResource(R.string.a11y_count_like, detail.likeCount)
    val favoriteDescription = stringResource(R.string.a11y_count_favorite, detail.favoriteCount)
    val commentDescription = stringResource(R.string.a11y_count_comment, detail.commentCount)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed order from top to bottom: likes, favourites, comments.
        CountItem(Icons.Filled.Favorite, detail.likeCount, likeDescription)
        CountItem(Icons.Filled.Bookmark, detail.favoriteCount, favoriteDescription)
        CountItem(Icons.AutoMirrored.Filled.Chat, detail.commentCount, commentDescription)
    }
}

/**
 * Merges the icon and the number into one accessibility node whose description replaces both; the
 * icon's null description keeps it from being read on its own.
 */
@Composable
private fun CountItem(icon: ImageVector, count: Int, description: String) {
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0x66000000)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
        }
        Text(
            text = count.toString(),
            modifier = Modifier.padding(top = 2.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x66000000)).padding(horizontal = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * SpaceBetween puts back at the start edge and share at the end edge, and the row fills the width
 * so the two sit at opposite corners.
 */
@Composable
private fun FloatingTopBar(onBack: () -> Unit, onShare: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        FloatingCircleButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), onBack)
        FloatingCircleButton(Icons.Filled.Share, stringResource(R.string.action_share), onShare)
    }
}

/**
 * Clip and background come before clickable, so the ripple stays circular; the padding after
 * clickable makes the touch target 24 + 8 + 8 = 40 dp.
 */
@Composable
private fun FloatingCircleButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.clip(CircleShape).background(Color(0x66000000)).clickable(onClick = onClick).padding(8.dp).size(24.dp),
        tint = Color.White,
    )
}

/** 分享笔记：标题 + 网页链接 + 应用来源，经系统分享表发出。 */
private fun shareNote(context: Context, detail: NoteDetail) {
    // The link carries only the note id as a query parameter.
    val url = "https://notes.example/share/?type=note&id=${detail.id}"
    // Blank parts are dropped, so an empty title yields just the link and the app-source line.
    val text = listOf(detail.title, url, context.getString(R.string.share_from_app))
        .filter { it.isNotBlank() }
        .joinToString("\n")
    // A plain-text send intent; the subject is the title even when it is blank.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, detail.title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser makes the system show the target picker each time rather than using a default
    // app.
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)))
}

/** 图片全屏：黑底 + 可捏合/平移的图片，左上角关闭按钮退出。 */
@Composable
private fun ImageFullscreenOverlay(url: String, index: Int, total: Int, onExit: () -> Unit) {
    // The image here gets no onOpenFullscreen, so a single tap at 1x does nothing inside the
    // overlay.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        ZoomableImage(url, index, total, Modifier.fillMaxSize())
        // Drawn after the image, so the close button stays above it at any zoom.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.action_exit_fullscreen),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .clip(CircleShape)
                .background(Color(0x66000000))
                .clickable(onClick = onExit)
                .padding(8.dp)
                .size(24.dp),
            tint = Color.White,
        )
    }
}

/**
 * 可缩放/平移的图片：双指捏合放大（1x–5x）、放大后平移（约束在可视范围内）、双击在 1x/2.5x 切换。
 * 变换作用于 graphicsLayer。
 * 无障碍：点击操作切换缩放；自定义操作「重置缩放」。
 * @param onOpenFullscreen 未放大时的单击回调
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ZoomableImage(url: String, index: Int, total: Int, modifier: Modifier = Modifier, onOpenFullscreen: (() -> Unit)? = null) {
    // Zoom state is keyed on the url, so a different image starts at 1x with zero offset.
    var scale by remember(url) { mutableFloatStateOf(1f) }
    var dx by remember(url) { mutableFloatStateOf(0f) }
    var dy by remember(url) { mutableFloatStateOf(0f) }
    val description = stringResource(R.string.a11y_note_image, index, total)
    val zoomLabel = stringResource(R.string.a11y_image_zoom)
    val resetLabel = stringResource(R.string.a11y_image_reset)
    // Both accessibility actions return true to report the action as handled; the click toggles
    // zoom and the custom action resets it.
    val a11y = modifier.semantics(mergeDescendants = true) {
        onClick(label = zoomLabel) { toggleZoom(scale, { scale = it }, { dx = it }, { dy = it }); true }
        customActions = listOf(CustomAccessibilityAction(resetLabel) { resetZoom({ scale = it }, { dx = it }, { dy = it }); true })
    }
    // The measured size is updated by onSizeChanged and used only to bound panning.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Scale is clamped to 1x–5x and rotation is ignored. Scaling is around the centre, so the
    // image overhangs each edge by size × (scale − 1) / 2: a 1000 px wide image at 2x may pan 500
    // px either way.
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        // Dropping back to 1x zeroes the offsets, so the image is centred again.
        if (scale > 1f) {
            val mx = size.width * (scale - 1f) / 2f
            val my = size.height * (scale - 1f) / 2f
            dx = (dx + pan.x).coerceIn(-mx, mx)
            dy = (dy + pan.y).coerceIn(-my, my)
        } else { dx = 0f; dy = 0f }
    }
    Box(
        modifier = a11y
            .pointerInput(url) {
                // With onDoubleTap set, onTap fires only after the double-tap timeout; scale is
                // read through the state delegate at tap time, so keying only on the url does not
                // leave it stale.
                detectTapGestures(
                    onDoubleTap = { toggleZoom(scale, { scale = it }, { dx = it }, { dy = it }) },
                    onTap = { if (scale <= 1f) onOpenFullscreen?.invoke() },
                )
            }
            // Pans only once zoomed, so a one-finger drag at 1x is left to the pager.
            .onSizeChanged { size = it }
            .transformable(transform, canPan = { scale > 1f }),
        contentAlignment = Alignment.Center,
    ) {
        // Transforms go to the graphics layer, so zooming changes neither layout nor the fitted
        // image size.
        AsyncImage(
            model = url,
            contentDescription = description,
            modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale, scaleY = scale, translationX = dx, translationY = dy),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Restores identity: 1x scale and no offset.
 */
private fun resetZoom(setScale: (Float) -> Unit, setOffsetX: (Float) -> Unit, setOffsetY: (Float) -> Unit) { setScale(1f); setOffsetX(0f); setOffsetY(0f) }

/**
 * Any zoom above 1x, whether from a pinch or a double tap, returns to 1x with offsets cleared; at
 * 1x it jumps to 2.5x around the centre, since offsets are always zero at 1x.
 */
private fun toggleZoom(scale: Float, setScale: (Float) -> Unit, setOffsetX: (Float) -> Unit, setOffsetY: (Float) -> Unit) {
    if (scale > 1f) resetZoom(setScale, setOffsetX, setOffsetY) else setScale(2.5f)
}
