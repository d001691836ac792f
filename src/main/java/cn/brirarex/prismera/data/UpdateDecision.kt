/*
 * Turns fetched UpdateInfo and the installed version code into one of four outcomes.
 */
package cn.brirarex.prismera.data

/** 比较决策：提示 / 强制 / 已是最新 / 跳过（检查失败）。 */
sealed interface UpdateDecision {
    data class Optional(val info: UpdateInfo) : UpdateDecision   // 有新版，可忽略
    data class Required(val info: UpdateInfo) : UpdateDecision   // 当前版本低于最低支持版，必须更新
    data object UpToDate : UpdateDecision
    data object Skipped : UpdateDecision                         // 检查失败 → 不打扰

    companion object {
        /**
         * The order matters. Because UpToDate is checked first, a descriptor that is not newer
         * never forces an update. With current 10 and versionCode 12, min 11 gives Required and
         * min 10 gives Optional.
         */
        fun decide(info: UpdateInfo?, currentVersionCode: Int): UpdateDecision = when {
            info == null -> Skipped
            info.versionCode <= currentVersionCode -> UpToDate
            info.minSupportedVersionCode > currentVersionCode -> Required(info)
            else -> Optional(info)
        }
    }
}
