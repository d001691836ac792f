/*
 * Formats durations in milliseconds as clock strings.
 */
package cn.brirarex.prismera.data

object TimeFormat {
    /** 5400000 → "1:30:00"；180500 → "3:00"；600 → "0:00"（不足 1 秒按 0）。 */
    fun clock(ms: Long): String {
        if (ms <= 0) return "0:00"
        // Integer division truncates, so 180500 ms becomes 180 s, which gives "3:00".
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
