package cn.brirarex.prismera.ui.feed

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [ContentFeedViewModel.loadFirstPage]. */
internal class LoadFirstPageReference(target: ContentFeedViewModel) :
        FunctionReferenceImpl(0, target, ContentFeedViewModel::class.java, "loadFirstPage", "loadFirstPage()V", 0),
        () -> Unit {
  /**
   * The receiver is the view model passed at construction; arity 0 matches the no-argument call.
   */
  override fun invoke() {
    (this.receiver as ContentFeedViewModel).loadFirstPage()
  }
}
