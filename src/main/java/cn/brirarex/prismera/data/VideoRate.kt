package cn.brirarex.prismera.data

/**
 * 视频倍速档位。
 *
 * [value] 是真实倍率；[raw] 是持久化用的稳定原值
 *（避免 "1" / "1.0" 漂移）；[displayName] 是倍速菜单显示（"1.0×" / "0.75×" …）。
 */
enum class VideoRate(val raw: String, val value: Float) {
    /** 0.5× */
    Half("0.5", 0.5f),

    /** 0.75× */
    ThreeQuarter("0.75", 0.75f),

    /** 1.0×（默认） */
    Normal("1", 1f),

    /** 1.25× */
    OneQuarter("1.25", 1.25f),

    /** 1.5× */
    OneHalf("1.5", 1.5f),

    /** 2.0× */
    Double("2", 2f);

    /** 倍速菜单显示（[Normal] 用 "1.0" 而非 [raw] 的 "1"；其余用 [raw]）。 */
    val displayName: String get() = (if (this == Normal) "1.0" else raw) + "×"

    /**
     * Exact string match on raw: "1.0" or "2.00" fall back to Normal, not to the equal rate.
     */
    companion object {
        /** 原值 → 档位；认不出（含 null / 非法）回落默认 [Normal]。 */
        fun parse(raw: String?): VideoRate = entries.firstOrNull { it.raw == raw } ?: Normal
    }
}
