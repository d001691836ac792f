package cn.brirarex.prismera.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// 宽松读取服务端 JSON 字段：缺失与 JSON null 一律视为"无值"，数字可能以字符串下发。

/** 字段的原始文本；缺失或 JSON null 时为 null。 */
internal fun JsonObject.strOrNull(key: String): String? = when (val e = this[key]) {
    null, JsonNull -> null
    // Numbers and booleans give their unquoted text, so "sizeBytes": 123 reads as "123".
    is JsonPrimitive -> e.content
    // A nested array or object gives its JSON text, the form NoteDetail's array parsers read.
    else -> e.toString()
}

/** 同 [strOrNull]，无值时为空串。 */
internal fun JsonObject.str(key: String): String = strOrNull(key) ?: ""

/** 整数字段，`12` 与 `"12"` 皆可；无值或不是整数时取 [default]。 */
internal fun JsonObject.int(key: String, default: Int = 0): Int = strOrNull(key)?.toIntOrNull() ?: default

/** 小数字段，`1.5` 与 `"1.5"` 皆可；无值或不是数字时为 0.0。 */
internal fun JsonObject.double(key: String): Double = strOrNull(key)?.toDoubleOrNull() ?: 0.0

/** 开关字段：`1`、`"1"`、`true`、`"true"` 为真；其余（含无值）为假。 */
internal fun JsonObject.bool(key: String): Boolean = when (strOrNull(key)) {
    "1", "true" -> true
    else -> false
}
