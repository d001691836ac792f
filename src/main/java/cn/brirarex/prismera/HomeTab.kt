package cn.brirarex.prismera

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.ui.graphics.vector.ImageVector

/** 底部导航的 Tab；声明顺序即 Tab 下标，第一项是默认 Tab。 */
enum class HomeTab(@StringRes val labelRes: Int, val icon: ImageVector) {
    Feed(R.string.tab_feed, Icons.AutoMirrored.Filled.Article),
    Discovery(R.string.tab_discovery, Icons.Filled.Explore),
    QnA(R.string.tab_qna, Icons.Filled.QuestionAnswer),
}
