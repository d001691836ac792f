/*
 * Keeps search history trimmed, newest first, case-insensitively unique and capped at a limit.
 */
package cn.brirarex.prismera.data

object SearchHistoryPolicy {
    const val LIMIT = 10

    fun add(existing: List<String>, query: String, limit: Int = LIMIT): List<String> {
        val clean = query.trim()
        if (clean.isEmpty()) return existing
        // For example, adding " Foo" to ["foo","bar"] yields ["Foo","bar"].
        return (listOf(clean) + existing.filterNot { it.equals(clean, ignoreCase = true) })
            .take(limit)
    }

    fun sanitize(existing: List<String>, limit: Int = LIMIT): List<String> {
        val seen = mutableListOf<String>()
        for (query in existing) {
            val clean = query.trim()
            // The first occurrence wins, so ["A","a "] keeps only "A".
            if (clean.isNotEmpty() && seen.none { it.equals(clean, ignoreCase = true) }) {
                seen += clean
            }
        }
        return seen.take(limit)
    }
}
