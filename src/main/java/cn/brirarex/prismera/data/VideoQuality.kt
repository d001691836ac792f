package cn.brirarex.prismera.data

/**
 * 视频清晰度档位；[raw] 为持久化用的稳定原值。
 */
enum class VideoQuality(val raw: String) {
    /** 自适应。 */
    Auto("auto"),

    /** 高画质。 */
    High("high"),

    /** 省流。 */
    Low("low");

    /**
     * Exact, case-sensitive match: "AUTO" also falls back to Auto.
     */
    companion object {
        /** 原值 → 档位；认不出（含 null）回落 Auto。 */
        fun parse(raw: String?): VideoQuality = entries.firstOrNull { it.raw == raw } ?: Auto
    }
}
