/*
 * Builds a complete HTML page for the reader. build lays out any gallery images one below another,
 * then adds the article text, or else the cover picture, or else an empty-state notice. wrap then
 * puts that body into a document with fixed CSS whose colours switch under prefers-color-scheme
 * dark. Attribute values pass through escapeAttr, while the article content itself is appended as
 * HTML.
 */
package cn.brirarex.prismera.ui.reader

import cn.brirarex.prismera.data.ReadItem
import java.util.Locale

/**
 * 阅读页 HTML 构建：图集页把多张长图竖向整齐展开；
 * 文章页仅取正文。样式见 [wrap]，随系统深浅色自适配。
 */
object ReaderHtml {

    /** 长图 `<img>` 的无障碍 alt 模板；`%1$d` 第几张、`%2$d` 总张数。 */
    const val DEFAULT_LONG_IMAGE_ALT = "Article image %1${'$'}d of %2${'$'}d"

    /**
     * - 图集页（imgPageUrls 非空）：逐张竖向铺开长图。
     * - 文章页：单列正文直出。
     * - 正文优先；无正文时回落到封面，二者皆无时显示空态提示。
     */
    fun build(item: ReadItem, langTag: String = "zh-CN", longImageAltFormat: String = DEFAULT_LONG_IMAGE_ALT): String {
        val body = buildString {
            for ((index, url) in item.imgPageUrls.withIndex()) {
                // Positions are 1-based, so with the default template the first of three images
                // gets "Article image 1 of 3".
                val alt = formatPositional(longImageAltFormat, index + 1, item.imgPageUrls.size)
                append("<img src=\"").append(escapeAttr(url)).append("\" alt=\"").append(escapeAttr(alt))
                    .append("\" style=\"width:100%;display:block;margin-bottom:10px;\">")
            }
            val content = item.contentFor(langTag)
            when {
                // Content is inserted as markup without escaping, so it is rendered as HTML rather
                // than shown as text.
                content.isNotEmpty() -> append(content)
                item.pic.isNotEmpty() -> append("<img src=\"").append(escapeAttr(item.pic))
                    .append("\" alt=\"\" style=\"width:100%;display:block;\">")
                else -> append("<p class=\"empty\">该内容暂无正文</p>")
            }
        }
        return wrap(body, langTag)
    }

    /** 按位置参数格式化，固定用 Locale.US 保证数字写法一致 */
    private fun formatPositional(format: String, index: Int, total: Int): String =
        String.format(Locale.US, format, index, total)

    /**
     * The language tag is escaped into the lang attribute and ACCENT becomes the link colour;
     * bodyHtml goes in unchanged.
     */
    fun wrap(bodyHtml: String, langTag: String = "zh-CN"): String = """
<!DOCTYPE html><html lang="${escapeAttr(langTag)}"><head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=5.0">
<style>
  /* rem 体系：html 定基准字号，body 用 1rem —— 便于配合 WebView 的 textZoom 与系统字号缩放 */
  html { font-size: 17px; }
  :root { color-scheme: light dark; }
  body {
    font-family: system-ui, "Noto Sans CJK SC", "Noto Sans SC", "Source Han Sans SC", sans-serif;
    font-size: 1rem; line-height: 1.8; color: #343434; background: #ffffff;
    margin: 0; padding: 16px; word-break: break-word;
  }
  img { max-width: 100% !important; height: auto !important; }
  p { margin: 0 0 12px; }
  a { color: $ACCENT; }
  blockquote { margin: 0 0 12px; padding: 8px 12px; background: #f5f5f5; border-left: 3px solid #ddd; color: #666; }
  table { max-width: 100%; border-collapse: collapse; }
  td, th { border: 1px solid #e5e5e5; padding: 4px 8px; }
  .empty { color: #999; text-align: center; margin-top: 40px; }
  iframe, video { max-width: 100%; }
  @media (prefers-color-scheme: dark) {
    body { color: #d8d8d8; background: #121212; }
    a { color: #ff7a9c; }
    blockquote { background: #1e1e1e; border-left-color: #444; color: #aaa; }
    td, th { border-color: #333; }
    .empty { color: #777; }
  }
</style>
</head><body>$bodyHtml</body></html>
""".trimIndent()

    private const val ACCENT = "#DF3059"

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again;
     * for example, a"b becomes a&quot;b rather than a&amp;quot;b.
     */
    private fun escapeAttr(s: String): String =
        s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
