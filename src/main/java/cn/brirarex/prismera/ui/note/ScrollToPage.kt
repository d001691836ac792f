package cn.brirarex.prismera.ui.note

import androidx.compose.foundation.pager.PagerState

/** Animate the pager to [page]. */
suspend fun scrollToPage(pagerState: PagerState, page: Int) = pagerState.animateScrollToPage(page)
