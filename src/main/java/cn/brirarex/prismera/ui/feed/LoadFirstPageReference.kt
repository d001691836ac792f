/*
 * Exposes the view model's first-page load as a plain no-argument callback object.
 */
package cn.brirarex.prismera.ui.feed

/** Bound reference to [ContentFeedViewModel.loadFirstPage]. */
internal class LoadFirstPageReference(private val target: ContentFeedViewModel) :
        () -> Unit {
  override fun invoke() {
    target.loadFirstPage()
  }
}
