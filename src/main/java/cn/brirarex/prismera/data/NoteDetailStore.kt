package cn.brirarex.prismera.data

/**
 * A small, bounded cache of fetched note detail.
 *
 * This store keeps the most recently fetched details so returning to a note renders immediately
 * from memory instead of re-fetching it.
 *
 * Only definitive payloads ([NoteDetail]) and definitive-unavailable results are stored.
 *
 * This is a pure, framework-free class so cache behavior is testable without an Android emulator.
 */
class NoteDetailStore(
    private val capacity: Int = DEFAULT_CAPACITY,
    private val renderCeilingMs: Long = DEFAULT_RENDER_CEILING_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A cached, definitive per-note result. */
    sealed interface Entry {
        data class Loaded(val detail: NoteDetail) : Entry
        data class Unavailable(val message: String) : Entry
    }

    /**
     * Access-ordered map → a small LRU: [accessOrder] re-promotes on read and the oldest entry is
     * evicted once [capacity] is exceeded. Each value carries the timestamp it was stored, so a
     * per-entry age can gate how long it stays renderable by id.
     */
    private val entries = LinkedHashMap<String, Cached>(0, 0.75f, true)

    /**
     * The cached entry for [id] only while it is still renderable by id, else `null`. Any entry
     * stops being renderable once it is older than [renderCeilingMs]; it stays in the map until
     * it is replaced or evicted.
     */
    fun renderable(id: String): Entry? {
        // Reading through the access-ordered map promotes this id to most recent even when the
        // entry then proves too old to render.
        val cached = entries[id] ?: return null
        val age = now() - cached.at
        // Strictly greater, so an entry exactly at the ceiling still renders. With the default
        // ceiling, 7,200,000 ms old renders and 7,200,001 does not.
        if (age > renderCeilingMs) {
            return null
        }
        return cached.entry
    }

    /** Whether [id] is still renderable by id without a fetch — see [renderable]. */
    fun isRenderable(id: String): Boolean = renderable(id) != null

    /** Stores a definitive, successfully-loaded [detail] under [id], stamped with the current time. */
    fun store(id: String, detail: NoteDetail) = put(id, Entry.Loaded(detail))

    /**
     * Stores a definitive unavailable [message] under [id].
     * Callers must pass only definitive-unavailable results here, never transient failures.
     */
    fun storeUnavailable(id: String, message: String) = put(id, Entry.Unavailable(message))

    /** Drops every cached entry. */
    fun clear() = entries.clear()

    /** How many notes are currently cached. */
    fun size(): Int = entries.size

    private fun put(id: String, entry: Entry) {
        // Storing an existing id replaces its entry, restamps its time and makes it most recent.
        entries[id] = Cached(entry, now())
        while (entries.size > capacity) {
            // The eldest key is the least recently read or written. The null break ends the loop
            // once the map is empty, which only happens when capacity is below zero.
            val eldest = entries.keys.firstOrNull() ?: break
            entries.remove(eldest)
        }
    }

    /** A cached [entry] together with the time it was stored (for the render ceiling). */
    private data class Cached(val entry: Entry, val at: Long)

    companion object {
        const val DEFAULT_CAPACITY: Int = 8

        /** How long a cached entry stays renderable by id with no fetch. */
        const val DEFAULT_RENDER_CEILING_MS: Long = 2L * 60L * 60L * 1000L

        /** The process-lifetime cache shared app-wide. */
        val shared: NoteDetailStore = NoteDetailStore()
    }
}
