/*
 * Holds two fixed composable lambdas that serve as the last item of a lazy list. One shows a
 * full-width hint that nothing more will load, and the other shows a small centered spinner. Both
 * are stored once as object values, so the same lambda instance is used wherever a footer is
 * placed.
 */
package cn.brirarex.prismera.ui.discovery

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cn.brirarex.prismera.R
import cn.brirarex.prismera.ui.common.loadingSemantics

/**
 * WaterfallScreen 列表底部的固定项：加载中指示器与"没有更多"提示。
 */
internal object ComposableSingletonsWaterfallScreenKt {

    /**
     * The text is resolved from string resources at composition time and styled with
     * onSurfaceVariant and bodySmall, so it reads as secondary text under the list.
     */
    internal val EndOfListFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.list_no_more),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The localized loading label is passed to loadingSemantics on the Box; the 22dp spinner
     * inside carries no text of its own.
     */
    internal val LoadingMoreFooter: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .loadingSemantics(stringResource(R.string.a11y_loading)),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(modifier = Modifier.size(22.dp)) }
    }

}
