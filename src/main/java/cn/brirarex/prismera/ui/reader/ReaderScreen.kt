/*
 * Shows an in-app article. A view model built per id and table exposes item, error and loading
 * flows, and these choose between a spinner, an error message or the article layout. The article
 * layout puts an optional inline video above a WebView that fills the remaining height with HTML
 * built from the item, the locale tag and an accessibility label. A local fullscreen flag moves
 * the video between the inline surface and a fullscreen player, and both use one playback
 * controller. The controller is released and the WebView destroyed when they leave composition.
 */
package cn.brirarex.prismera.ui.reader

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.brirarex.prismera.R
import cn.brirarex.prismera.data.NetworkMonitor
import cn.brirarex.prismera.data.PlaybackSettingsStore
import cn.brirarex.prismera.data.ReadItem
import cn.brirarex.prismera.data.VideoCacheHolder
import cn.brirarex.prismera.ui.common.loadingSemantics
import cn.brirarex.prismera.ui.video.FullscreenVideoPlayer
import cn.brirarex.prismera.ui.video.VideoPlaybackController
import cn.brirarex.prismera.ui.video.VideoPlayer

/**
 * 站内文章阅读器：
 * 1. 文章视频（ReadItem.articleVideoUrl，独立播放器，不混入 HTML）
 * 2. WebView 渲染正文 HTML
 *
 * @param exitFullscreenSignal 大于 0 时自动退出视频全屏。
 * @param onFullscreenChange 视频全屏状态变化时通知宿主。
 */
@Composable
fun ReaderScreen(
    id: String,
    table: String? = "news",
    initial: ReadItem? = null,
    modifier: Modifier = Modifier,
    exitFullscreenSignal: Int = 0,
    onFullscreenChange: (Boolean) -> Unit = {},
) {
    // The view model is rebuilt only when id or table changes, so a new initial alone does not
    // recreate it; a null table falls back to "news", the same as the default.
    val vm = remember(id, table) { ReaderViewModel(id = id, table = table ?: "news", initial = initial) }
    val item by vm.item.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // This is the first locale's tag, such as "en-US". It keys the HTML below, so a locale change
    // rebuilds the page.
    val currentLang = LocalConfiguration.current.locales[0].toLanguageTag()
    val longImageLabel = stringResource(R.string.a11y_reader_long_image)
    var fullscreen by remember { mutableStateOf(false) }

    // This also runs on first composition, so the host gets false at start as well as on each
    // change.
    LaunchedEffect(fullscreen) { onFullscreenChange(fullscreen) }
    // Keyed on the value, so each new positive value (1, then 2, and so on) closes fullscreen
    // once. A value of 0 or a repeated value does nothing.
    LaunchedEffect(exitFullscreenSignal) {
        if (exitFullscreenSignal > 0) fullscreen = false
    }

    val current = item
    // The spinner shows only while nothing can be shown; an item passed as initial is rendered
    // even while loading.
    if (loading && current == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .loadingSemantics(stringResource(R.string.a11y_loading)),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else if (current == null) {
        // When loading has finished with no item, the view model's error text is shown, or a
        // generic fallback if it is null.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = error ?: stringResource(R.string.load_failed),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        val articleVideoUrl = current.articleVideoUrl
        val videoCtrl = rememberVideoController(articleVideoUrl)

        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The inline surface is hidden while fullscreen, so the video is drawn by only one
                // player at a time.
                if (articleVideoUrl != null && videoCtrl != null) {
                    ArticleVideoArea(
                        controller = videoCtrl,
                        showSurface = !fullscreen,
                        onFullscreen = { fullscreen = true },
                    )
                }
                // The HTML is rebuilt only when the item, language or label changes, not on every
                // recomposition.
                val html = remember(current, currentLang, longImageLabel) {
                    ReaderHtml.build(current, currentLang, longImageLabel)
                }
                // weight(1f) gives the WebView whatever height the video area leaves.
                ArticleWebView(html = html, modifier = Modifier.weight(1f))
            }
            // It is drawn after the Column in the same Box, so it covers the article.
            if (fullscreen && videoCtrl != null) {
                FullscreenVideoPlayer(
                    controller = videoCtrl,
                    onExit = { fullscreen = false },
                )
            }
        }
    }
}

/**
 * @return 可能为 null（无视频时不创建）。
 */
@Composable
private fun rememberVideoController(videoUrl: String?): VideoPlaybackController? {
    // Returning before any remember means no controller exists without a URL. If the URL later
    // becomes null, the remembered controller leaves composition and onDispose releases it.
    if (videoUrl == null) return null
    val context = LocalContext.current
    val store = remember { PlaybackSettingsStore.get(context) }
    val network = remember { NetworkMonitor.get(context) }
    val cache = remember { VideoCacheHolder.get(context) }
    val scope = rememberCoroutineScope()
    // Created once; a changed URL reuses this controller and reloads it through the effect below.
    val controller = remember { VideoPlaybackController(context, store, network, cache, scope) }
    DisposableEffect(Unit) {
        onDispose { controller.release() }
    }
    LaunchedEffect(videoUrl) {
        // This reruns whenever the URL changes.
        controller.load(0, videoUrl, null)
    }
    return controller
}

@Composable
private fun ArticleVideoArea(
    controller: VideoPlaybackController,
    showSurface: Boolean,
    onFullscreen: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(controller.videoAspect ?: DEFAULT_ARTICLE_VIDEO_ASPECT)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        VideoPlayer(
            controller = controller,
            modifier = Modifier.fillMaxSize(),
            showSurface = showSurface,
            onFullscreen = onFullscreen,
        )
    }
}

/**
 * A public wrapper that gives other screens the same configured WebView.
 */
@Composable
fun ArticleHtmlView(html: String, modifier: Modifier = Modifier) {
    ArticleWebView(html = html, modifier = modifier)
}

@Composable
private fun ArticleWebView(html: String, modifier: Modifier = Modifier) {
    // Holds the created WebView so the dispose effect can destroy it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Transparent, so the Compose background behind it shows through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // The text zoom follows the system font scale. A scale of 1.3 gives 130, and the
                // clamp keeps the value within 50 to 300, so 4.0 becomes 300.
                settings.textZoom = (context.resources.configuration.fontScale * 100).toInt().coerceIn(50, 300)
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // opening an external browser.
                webViewClient = WebViewClient()
                webView = this
            }
        },
        modifier = modifier,
        update = {
            // 仅在 HTML 变化时重新加载，避免重组时重复刷新
            if (it.tag != html) {
                // The tag stores the last loaded HTML string, so equal HTML skips a reload.
                it.tag = html
                it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
    )
    DisposableEffect(Unit) {
        onDispose {
            // Destroying the WebView on disposal frees its native resources, and clearing the
            // reference stops later use of a destroyed view.
            webView?.destroy()
            webView = null
        }
    }
}

/**
 * This width-to-height ratio, about 1.78, is used before the video reports its own.
 */
private const val DEFAULT_ARTICLE_VIDEO_ASPECT = 16f / 9f
