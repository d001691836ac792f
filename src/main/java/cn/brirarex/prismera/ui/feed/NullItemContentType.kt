package cn.brirarex.prismera.ui.feed

/** Default item content type: every row gets null. */
internal object NullItemContentType : (Any?) -> Nothing? {
  /**
   * Any input, including null, gives null, so all rows share one type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
