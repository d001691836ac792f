package cn.brirarex.prismera.ui.common

/** 系统返回键要执行的动作；NONE 表示交给系统默认处理。 */
enum class AppBackAction {
    EXIT_ARTICLE_FULLSCREEN,
    CLOSE_SEARCH,
    CLOSE_SETTINGS,
    CLOSE_NOTE,
    CLOSE_ARTICLE,
    CLOSE_ASK,
    CLOSE_ADVICE,
    NONE,
}

/** 系统返回键的决策：按参数顺序取第一个打开的层。 */
object AppBackPolicy {
    /**
     * Checked in parameter order, so when several flags are set the earlier one wins: article full
     * screen first, advice last. With nothing open the result is NONE.
     */
    fun decide(
        articleFullscreen: Boolean,
        searchVisible: Boolean,
        settingsVisible: Boolean,
        noteOpen: Boolean,
        articleOpen: Boolean,
        askingQuestion: Boolean,
        adviceOpen: Boolean,
    ): AppBackAction = when {
        articleFullscreen -> AppBackAction.EXIT_ARTICLE_FULLSCREEN
        searchVisible -> AppBackAction.CLOSE_SEARCH
        settingsVisible -> AppBackAction.CLOSE_SETTINGS
        noteOpen -> AppBackAction.CLOSE_NOTE
        articleOpen -> AppBackAction.CLOSE_ARTICLE
        askingQuestion -> AppBackAction.CLOSE_ASK
        adviceOpen -> AppBackAction.CLOSE_ADVICE
        else -> AppBackAction.NONE
    }
}
