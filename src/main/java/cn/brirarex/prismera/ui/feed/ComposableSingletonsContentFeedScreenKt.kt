/*
 * Holds three fixed composable lambdas for the feed list: a centered spinner footer while more
 * items load, a text footer at the end of the list, and the retry button's label. As object
 * properties, each lambda is created once and the same instance is returned on every read.
 */
package cn.brirarex.prismera.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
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
 * No lambda captures any outside value, and text is read from string resources during composition,
 * so the labels follow the current configuration.
 */
internal object ComposableSingletonsContentFeedScreenKt {
  /** Loading footer: a small centered spinner. */
  internal val LoadingMoreFooter: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .loadingSemantics(stringResource(R.string.a11y_loading)),
        contentAlignment = Alignment.Center,
    ) {
      // The spinner gets a fixed small size, and the full-width box around it keeps it centered.
      CircularProgressIndicator(modifier = Modifier.size(22.dp))
    }
  }

  /** End-of-list footer text. */
  internal val EndOfListFooter: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.list_no_more),
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
  }

  /** Label of the retry button. */
  internal val RetryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry))
  }
}
