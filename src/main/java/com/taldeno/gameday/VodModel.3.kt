package com.taldeno.gameday

import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Movies and shows: category rails loaded on demand and the per-title
 * details fetch.
 *
 * Item lists refresh in the background once they are older than
 * [ITEMS_FRESH_MS]; details are cached for the life of this model.
 */
class VodModel internal constructor(
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<VodState>,
    private val client: VodSource,
) {
    private val state: StateFlow<VodState> = _state.asStateFlow()

    /** Per-title details, fetched once per session. */
    private val movieInfo = ConcurrentHashMap<Long, MovieDetails>()

    private val seriesInfo = ConcurrentHashMap<Long, SeriesDetails>()

    private val itemsAt = ConcurrentHashMap<String, Long>()    // id → fetch mark
    private val refreshing = ConcurrentHashMap.newKeySet<String>()

    private val searchIndex = ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>()
    private val savedIndex = ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>()

    /** A rail's loaded items, or null when not loaded. */
    internal fun categoryItems(id: String): List<VodItem>? = _state.value.items[id]

    /** A rail's categories, or null while the list loads. */
    internal fun categories(kind: VodKind): List<VodCategory>? = _state.value.categories[kind]

    /**
     * A rail's items: fetch on first need, keep them, and refresh in the
     * background once they are older than [ITEMS_FRESH_MS].
     */
    fun ensureItems(category: VodCategory) {
        val s = _state.value
        if (category.id in s.items) {
            // A rail with no fetch mark counts as fetched at time 0, so it is always treated as
            // stale and refreshed. For example, items fetched at 10:00 are refreshed by a call
            // after 22:00.
            if (System.currentTimeMillis() - (itemsAt[category.id] ?: 0L) > ITEMS_FRESH_MS) {
                refreshItems(category.kind, category.id)
            }
            return
        }
        // A rail that is already loading is left alone, so repeated calls before the first load
        // finishes launch nothing more.
        if (category.id in s.loading) return
        _state.update { it.copy(loading = it.loading + category.id) }
        scope.launch {
            val items = runCatching { loadItems(category.kind, category.id) }.getOrNull()
            // A failed load only clears the loading mark, so the next call retries.
            _state.update {
                it.copy(
                    loading = it.loading - category.id,
                    items = if (items != null) it.items + (category.id to items) else it.items,
                )
            }
            // The mark is written only on success. A category with no mark counts as stale on its
            // next check.
            if (items != null) itemsAt[category.id] = System.currentTimeMillis()
        }
    }

    /** Re-download every loaded catalogue category, replacing its items in place. */
    fun refreshAll() {
        for (id in _state.value.items.keys) {
            // A loaded id found in no current category list is skipped, because its kind cannot be
            // known.
            val kind = _state.value.categories.values.firstNotNullOfOrNull { cats ->
                cats.find { it.id == id }?.kind
            } ?: continue
            refreshItems(kind, id)
        }
    }

    /** Background refresh of one category. A failure keeps what's shown. */
    private fun refreshItems(kind: VodKind, categoryId: String) {
        // The set's add returns false when this category is already refreshing, so overlapping
        // calls start only one download. The mark is removed after success or failure.
        if (!refreshing.add(categoryId)) return
        scope.launch {
            runCatching { download(kind, categoryId) }
                .onSuccess { items ->
                    itemsAt[categoryId] = System.currentTimeMillis()
                    // Indexes built from the old items are stale now.
                    searchIndex.remove(kind)
                    savedIndex.remove(kind)
                    _state.update { it.copy(items = it.items + (categoryId to items)) }
                }
            refreshing.remove(categoryId)
        }
    }

    /** A movie's details, fetched once and then cached; `null` when none come back. */
    suspend fun movie(id: Long): MovieDetails? {
        movieInfo[id]?.let { return it }
        // A null result is not cached, so a later call fetches again.
        val d = details { client.movie(id) } ?: return null
        movieInfo[id] = d
        return d
    }

    /** A series' details, fetched once and then cached; `null` when none come back. */
    suspend fun series(id: Long): SeriesDetails? {
        seriesInfo[id]?.let { return it }
        // As with movies, a null result leaves the cache empty, so a later call retries.
        val d = details { client.series(id) } ?: return null
        seriesInfo[id] = d
        landCarried(id, d)
        return d
    }

    /** A movie's cached details, read synchronously; never triggers a fetch. */
    fun movieNow(id: Long): MovieDetails? = movieInfo[id]

    /** A series' cached details, read synchronously; never triggers a fetch. */
    fun seriesNow(id: Long): SeriesDetails? = seriesInfo[id]

    /**
     * The richest loaded copy of a title. An item that already has a plot or a
     * backdrop is returned as is; otherwise the match by (kind, id) in its own
     * category wins, then any loaded copy with a plot.
     */
    fun listed(item: VodItem): VodItem {
        // A copy with either field set is taken as already rich enough, and no lookup is done.
        if (item.plot != null || item.backdrop != null) return item
        _state.value.items[item.categoryId]
            ?.find { it.kind == item.kind && it.id == item.id }
            ?.let { return it }
        // This fallback accepts only copies with a plot. A bare match from another category would
        // add nothing.
        for (items in _state.value.items.values) {
            items.find { it.kind == item.kind && it.id == item.id && it.plot != null }
                ?.let { return it }
        }
        return item
    }

    private companion object {
        /** Age after which a loaded category is refreshed: 12 hours. */
        private const val ITEMS_FRESH_MS = 12 * 60 * 60 * 1000L

        /** Category names that rank last in the order. */
        val NICHE =
            listOf("ADULT", "XXX", "EROTIC", "PORN").map(String::uppercase)

        /** A year from 2015 to 2029 anywhere in the name, not part of a longer digit run. */
        val VARIANT = Regex("""(?<!\d)20(1[5-9]|2\d)(?!\d)""")

        /**
         * Niche names rank 1000, after the 500 given to names that match no preferred entry. For
         * example, with preferred ["SPORT", "NEWS"], "NEWS HD" ranks 1 and "DRAMA" ranks 500. The
         * first matching entry wins, so "SPORT NEWS" ranks 0.
         */
        private fun orderCategoriesRank(preferred: List<String>, category: VodCategory): Int {
            val name = category.name.uppercase()
            if (NICHE.any(name::contains)) return 1000
            val index = preferred.indexOfFirst { name.contains(it) }
            return if (index >= 0) index else 500
        }

        /**
         * Names that contain such a year rank 1, after names without one.
         */
        private fun orderCategoriesVariant(category: VodCategory): Int =
            if (VARIANT.containsMatchIn(category.name)) 1 else 0
    }
}
