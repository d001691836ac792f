/*
 * Holds a remote update descriptor and parses it from JSON. Parsing returns null unless the result
 * passes isValid, and isValid accepts http only when insecureAllowedProvider returns true.
 */
package cn.brirarex.prismera.data

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** 远端最新版信息（纯数据），APP 据此判断更新。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val minSupportedVersionCode: Int,
) {
    /** versionCode 为正且下载地址为 https；allowInsecure 时也接受 http。 */
    fun isValid(allowInsecure: Boolean = false): Boolean =
        versionCode > 0 && (
            apkUrl.startsWith("https://", ignoreCase = true) ||
                (allowInsecure && apkUrl.startsWith("http://", ignoreCase = true))
            )

    companion object {
        // Defaults to false, so only https is accepted unless code in this module replaces the
        // provider.
        internal var insecureAllowedProvider: () -> Boolean = { false }

        // Returns exactly what the provider returns.
        private fun isDebugBuild(): Boolean = insecureAllowedProvider()

        fun parseOrNull(json: String): UpdateInfo? = try {
            // Valid JSON that is not an object, such as an array, gives null.
            val obj = Json.parseToJsonElement(json) as? JsonObject ?: return null
            // sha256 has its spaces removed and is lowercased, so "AB CD" becomes "abcd".
            // sizeBytes is read as a string and falls back to 0 when it is not a number.
            UpdateInfo(
                versionCode = obj.int("versionCode", 0),
                versionName = obj.str("versionName"),
                apkUrl = obj.str("apkUrl"),
                sha256 = obj.str("sha256").replace(" ", "").lowercase(Locale.ROOT),
                sizeBytes = obj.str("sizeBytes").toLongOrNull() ?: 0L,
                notes = obj.str("notes"),
                minSupportedVersionCode = obj.int("minSupportedVersionCode", 0),
            ).takeIf { it.isValid(isDebugBuild()) }
        } catch (_: Exception) {
            // Any exception during parsing gives null instead of propagating.
            null
        }
    }
}
