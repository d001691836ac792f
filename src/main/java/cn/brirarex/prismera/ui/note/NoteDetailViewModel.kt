package cn.brirarex.prismera.ui.note

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.brirarex.prismera.data.ApiError
import cn.brirarex.prismera.data.ContentApi
import cn.brirarex.prismera.data.NeighborPrefetchPolicy
import cn.brirarex.prismera.data.NoteDetail
import cn.brirarex.prismera.data.NoteDetailStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Note detail ViewModel with cache-first load + neighbour prefetch.
 *
 * - Seeds from [NoteDetailStore] synchronously so a cached note shows at once.
 * - After a successful load, fetches the prev/next ids and prefetches the neighbours' full
 *   bodies into the store.
 * - Adjacency lookups that fail with [ApiError] are caught and leave the neighbour id null.
 */
class NoteDetailViewModel(
    initialId: String,
    private val api: ContentApi = ContentApi(),
    private val store: NoteDetailStore = NoteDetailStore.shared,
) : ViewModel() {

    private var _id = initialId
    private var loadJob: Job? = null

    private val _detail = MutableStateFlow<NoteDetail?>(null)
    val detail: StateFlow<NoteDetail?> = _detail.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _nextId = MutableStateFlow<String?>(null)
    val nextId: StateFlow<String?> = _nextId.asStateFlow()

    private val _prevId = MutableStateFlow<String?>(null)
    val prevId: StateFlow<String?> = _prevId.asStateFlow()

    private val _neighborsReady = MutableStateFlow(false)
    val neighborsReady: StateFlow<Boolean> = _neighborsReady.asStateFlow()

    private val _prefetchedNeighbors = MutableStateFlow<List<NoteDetail>>(emptyList())
    val prefetchedNeighbors: StateFlow<List<NoteDetail>> = _prefetchedNeighbors.asStateFlow()

    init {
        load()
    }

    /**
     * Cache-first load: applies a cached entry (loaded body OR unavailable) first, so the
     * loading flag is only raised on a cache miss; the note is then always re-requested.
     */
    fun load() {
        // A load still running for an earlier id is dropped, so its answer never lands on this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _error.value = null
            // Apply a cache hit before the request so it shows at once.
            val warm = applyCached(_id)
            // A cache hit keeps the spinner off; the request still runs to refresh the note.
            if (!warm) _loading.value = true // cache miss → spinner

            try {
                val d = api.noteDetail(_id)
                if (d == null) {
                    // No body: record the note as unavailable.
                    _error.value = UNAVAILABLE
                    store.storeUnavailable(_id, UNAVAILABLE)
                } else {
                    _detail.value = d
                    store.store(_id, d)
                    // Passes the fresh body explicitly rather than relying on the default
                    // argument, which reads _detail.value.
                    prefetchNeighbors(d, true)
                }
            } catch (e: ApiError) {
                _error.value = e.message
                // Only an unavailable-class failure is cached; other errors are not.
                val message = e.message
                // Matched by substring, so any ApiError message containing UNAVAILABLE is cached;
                // a null message never is.
                if (message != null && message.contains(UNAVAILABLE)) {
                    store.storeUnavailable(_id, message)
                }
            } finally {
                // Runs after success, a null body and an ApiError alike, so the spinner never
                // stays up once the request ends; a dropped load leaves it to the newer one.
                if (isActive) _loading.value = false
            }
        }
    }

    /**
     * Replace the current note with [newId] in place and reload it cache-first.
     * Empty ids and the current id are ignored.
     */
    fun switchTo(newId: String, travelDir: String? = null) {
        // An empty id or the note already shown triggers no reload.
        if (newId.isEmpty() || newId == _id) return
        _id = newId
        load()
    }

    /** Current note id. */
    fun currentId(): String = _id

    /**
     * Prefetch neighbour ids for the given detail (the current one by default), then their
     * full details.
     * @param bothDirections false only fetches the adjacency named by [focus] (both if null).
     */
    fun prefetchNeighbors(detail: NoteDetail? = _detail.value, bothDirections: Boolean = true, focus: String? = null) {
        val d = detail ?: return
        viewModelScope.launch {
            // Only a both-direction run toggles neighborsReady; a focused run leaves the flag as
            // it was.
            if (bothDirections) _neighborsReady.value = false
            // With bothDirections false, a null focus refreshes both ids, while a focus other than
            // "next" or "prev" refreshes neither; neighbour bodies are still prefetched either
            // way.
            if (bothDirections || focus == null || focus == "next") {
                _nextId.value = fetchAdjacent(d, "next")
            }
            if (bothDirections || focus == null || focus == "prev") {
                _prevId.value = fetchAdjacent(d, "prev")
            }
            if (bothDirections) _neighborsReady.value = true

            // Then prefetch each neighbour's full detail.
            prefetchNeighborDetails(d.id)
        }
    }

    /**
     * Prefetch the neighbour bodies chosen by [NeighborPrefetchPolicy] into the store and
     * publish the fetched ones in [prefetchedNeighbors].
     */
    private suspend fun prefetchNeighborDetails(currentId: String) {
        // Reads the ids written just above, so targets follow this run's adjacency;
        // store::isRenderable is passed so the policy can consult the cache.
        val targets = NeighborPrefetchPolicy.detailTargets(
            currentId,
            _nextId.value,
            _prevId.value,
            store::isRenderable,
        )
        // With no targets, the previously published neighbours are cleared rather than left stale.
        if (targets.isEmpty()) {
            _prefetchedNeighbors.value = emptyList()
            return
        }
        val fetched = mutableListOf<NoteDetail>()
        for (id in targets) {
            try {
                // Publishes a copy after every fetched body, so observers see neighbours arrive
                // one by one and later adds never change a list already emitted. A null body is
                // neither stored nor published.
                api.noteDetail(id)?.let { d -> store.store(id, d); fetched.add(d); _prefetchedNeighbors.value = fetched.toList() }
            } catch (e: ApiError) {
                // Only unavailable-class failures are recorded in the store.
                val message = e.message
                if (message != null && message.contains(UNAVAILABLE)) {
                    store.storeUnavailable(id, message)
                }
            }
        }
    }

    /** Id of the note adjacent to [detail] in [dir]; null at a boundary or on an API error. */
    private suspend fun fetchAdjacent(detail: NoteDetail, dir: String): String? {
        return try {
            val r = api.noteAdjacent(detail.id, dir, detail.discipline)
            // Null when the response itself is null or carries no adjacent id.
            r?.adjacentIdOrNull
        } catch (_: ApiError) {
            null
        }
    }

    /** Applies a cached entry for [id], if any; returns whether one was found. */
    private fun applyCached(id: String): Boolean {
        val e = store.renderable(id) ?: return false
        when (e) {
            is NoteDetailStore.Entry.Loaded -> { _detail.value = e.detail; _error.value = null }
            is NoteDetailStore.Entry.Unavailable -> { _error.value = e.message; _detail.value = null }
        }
        return true
    }

    private companion object {
        const val UNAVAILABLE = "不可见"
    }
}
