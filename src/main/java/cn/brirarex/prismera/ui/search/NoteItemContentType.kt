package cn.brirarex.prismera.ui.search

// Content type for note result rows: none.
public object NoteItemContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
