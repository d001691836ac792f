package cn.brirarex.prismera.ui.search

import java.util.Objects

internal object SearchResultTypeSwitch {
    // Each ordinal starts matching at its own case and falls through to the later ones.
    internal fun switchDispatch(result: Any?, ordinal: Int): Int {
        // Ordinals outside 0..3 throw IndexOutOfBoundsException, even for a null result.
        Objects.checkIndex(ordinal, 4)
        return when {
            result == null -> -1
            ordinal == 3 -> -2
            // An Articles result with ordinal 1 or 2 skips this and returns -2.
            ordinal == 0 && result is SearchViewModel.Result.Articles -> 0
            ordinal <= 1 && result is SearchViewModel.Result.Notes -> 1
            result is SearchViewModel.Result.Advices -> 2
            else -> -2
        }
    }
}
