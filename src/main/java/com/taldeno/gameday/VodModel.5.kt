package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.SlotKey
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.vod.ContinueRules
import com.taldeno.gameday.vod.ShowPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class VodModel(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val profile: () -> NamingProfile
) {

    /** Forget the given removals (undo). */
    fun undoRemove(keys: List<String>) {
        continueRemoved.remove(keys)
        _state.update { it.copy(removed = continueRemoved.keys.value) }
    }

    /** Forget every removal. */
    fun clearRemovals() {
        continueRemoved.clear()
        _state.update { it.copy(removed = continueRemoved.keys.value) }
    }

    /** How many titles have been removed from Continue Watching. */
    fun removedCount(): Int = _state.value.removed.size

    /**
     * Wipe all watch history: forgets every position and show place and marks everything
     * unwatched.
     */
    fun clearHistory() {
        watchedMarks.clear()
        // Saving empty lists overwrites the stored history rather than leaving stale data to
        // reload.
        save("vod_progress", WatchEntry.serializer(), emptyList())
        save("vod_show_places", ShowPlace.serializer(), emptyList())
        _state.update {
            it.copy(progress = emptyList(), places = emptyList(),
                watched = watchedMarks.keys.value)
        }
    }

    /** Carry the place in a show (season + focused episode) from one id to another. */
    fun carryPlace(from: Long, to: Long) {
        val place = showPlace(from) ?: return
        // The old show's focused (or started) episode; its season and number, not its id, carry over.
        val focused = seriesNow(from)?.seasons.orEmpty().values.flatten()
            .firstOrNull { it.id == (place.focused ?: place.started) }
        // Seed the new show's season right away.
        updatePlace(to) {
            // Falls back to the saved season when the focused episode is not in the loaded detail,
            // so the season still carries.
            it.copy(season = focused?.season ?: place.season)
        }
        if (focused == null) return
        // Keyed by season and number because episode ids differ between the two shows.
        carried[to] = focused.season to focused.number
        // Detail already loaded: land on it now.
        seriesNow(to)?.let { landCarried(to, it) }
    }

    /** Land a carried position on the new show's matching episode. One-shot. */
    private fun landCarried(id: Long, s: SeriesDetails) {
        // remove makes the landing one-shot: a second detail load for the same show will not
        // re-focus the episode.
        val (season, number) = carried.remove(id) ?: return
        VodVersions.episodeIn(s, season, number)?.let { focusEpisode(id, it) }
    }

    /** The saved place in a show (null if none). */
    fun showPlace(seriesId: Long): ShowPlace? =
        _state.value.places.find { it.seriesId == seriesId }

    /** The season tab the user opened. */
    fun viewSeason(seriesId: Long, season: Int) =
        updatePlace(seriesId) { it.copy(season = season) }

    /** The episode the user focused. */
    fun focusEpisode(seriesId: Long, ep: Episode) =
        updatePlace(seriesId) { it.copy(season = ep.season, focused = ep.id) }

    /** The episode the user played. Stamps startedAt with the current time. */
    fun startEpisode(seriesId: Long, ep: Episode) =
        updatePlace(seriesId) {
            it.copy(season = ep.season, focused = ep.id, started = ep.id,
                startedAt = System.currentTimeMillis())
        }

    private fun updatePlace(seriesId: Long, change: (ShowPlace) -> ShowPlace) {
        val old = showPlace(seriesId) ?: ShowPlace(seriesId)
        val new = change(old)
        // An unchanged place is not saved and does not refresh updatedAt, so the order stays as it
        // was.
        if (new == old) return
        // The changed show moves to the front and the list is capped at 200, dropping the least
        // recently changed shows.
        val updated = (listOf(new.copy(updatedAt = System.currentTimeMillis())) +
            _state.value.places.filter { it.seriesId != seriesId }).take(200)
        save("vod_show_places", ShowPlace.serializer(), updated)
        _state.update { s -> s.copy(places = updated) }
    }

    /**
     * The Continue Watching row for a kind. Entries are keyed by their title, or by kind and id
     * when no title is known.
     */
    fun continueWatching(kind: VodKind): List<WatchEntry> {
        val cat = _browse.value[kind]
        val s = _state.value
        return ContinueRules.pick(s.progress, kind, s.removed, s.watched) { e ->
            cat?.titleOf(e.item)?.key ?: "${e.item.kind}${e.item.id}"
        }
    }

    val browse: StateFlow<Map<VodKind, VodCatalog>> = _browse.asStateFlow()

    /** Load what the VOD screen needs: its categories, then one screen's worth of each row. */
    fun ensureBrowse(kind: VodKind) {
        ensureCategories(kind)
        // Only the first call per kind launches the loaders below; later calls just re-check the
        // categories.
        if (!browsing.add(kind)) return
        // Wait for the categories, fill rows from saved data, then load the first six rows.
        scope.launch {
            // Suspends until this kind's categories are ready, since the visible categories are
            // empty or partial before then.
            _state.first { it.ready.contains(kind) }   // categories first
            readSaved(kind)
            // For example, with ten visible categories only the first six load now; the rest load
            // when asked for.
            visibleCategories(kind).take(6).forEach(::ensureItems)
        }
        // Rebuild the kind's catalog off the main thread whenever its rows, the naming
        // profile or the version preferences change; the copy cache lives across rebuilds.
        scope.launch(Dispatchers.Default) {
            var lastLabels: List<Pair<VodCategory, List<VodItem>>>? = null
            val copyCache = VodVersions.CopyCache()
            var lastNaming = profile().kind
            var lastPrefs = _state.value.versionPrefs
            // collectLatest cancels a rebuild still in progress when a newer state arrives, so
            // only the latest rows reach the catalog.
            _state.collectLatest { s ->
                val labels = visibleCategories(kind).mapNotNull { c ->
                    s.items[c.id]?.let { c to it }
                }
                val naming = profile().kind
                // Skip the rebuild when the naming profile and version preferences are unchanged
                // and every row is the same list instance as last time; an emission that only
                // touches progress or places then costs no catalog work.
                if (naming == lastNaming && s.versionPrefs == lastPrefs && sameLists(labels, lastLabels)) return@collectLatest
                lastLabels = labels
                lastNaming = naming
                lastPrefs = s.versionPrefs
                val catalog = VodVersions.catalogOf(labels, s.versionPrefs, copyCache)
                _browse.update { it + (kind to catalog) }
            }
        }
    }

    private fun sameLists(a: List<Pair<VodCategory, List<VodItem>>>,
              b: List<Pair<VodCategory, List<VodItem>>>?): Boolean =
        b != null && a.size == b.size && a.indices.all { i ->
            a[i].first.id == b[i].first.id && a[i].second === b[i].second
        }

    /**
     * Fill the rows of this kind that are neither loaded nor loading from the saved copies,
     * and note when each was saved.
     */
    private suspend fun readSaved(kind: VodKind) {
        // Rows already loaded or still loading are skipped so saved copies never overwrite fresher
        // data.
        val missing = visibleCategories(kind).filter {
            !_state.value.items.containsKey(it.id) && !_state.value.loading.contains(it.id)
        }
        val found = withContext(Dispatchers.IO) { savedRows(missing, kind) }
        if (found.isEmpty()) return
        for ((id, _, at) in found) {
            // putIfAbsent keeps an existing saved-at time for the row rather than replacing it.
            itemsAt.putIfAbsent(id, at)
        }
        _state.update { s ->
            s.copy(items = s.items + found.filter { !s.items.containsKey(it.first) }
                .associate { it.first to it.second })
        }
    }

    fun titleFor(item: VodItem): VodTitle? =
        _browse.value[item.kind]?.titleOf(item)

    /** The copy to play for a title: the user's saved pick if any, else by the version prefs. */
    fun pick(title: VodTitle): VodCopy {
        val s = _state.value
        return VodVersions.pick(title, s.versionPrefs,
            s.versionPicks[title.key]?.let { SlotKey.parse(it) })
    }

    /** Remember the copy chosen for a title; the newest 500 picks are kept. */
    fun choose(title: VodTitle, copy: VodCopy) {
        // The new pick is placed first so take(500) drops the oldest; for example, with 500 picks
        // saved, adding a new title drops the last one.
        val picks = (mapOf(title.key to copy.slot.key) + (_state.value.versionPicks - title.key))
            .entries.take(500).associate { it.key to it.value }
        prefs.edit().putString("vod_version_picks", json.encodeToString(PICKS_SERIALIZER, picks))
            .apply()
        _state.update { it.copy(versionPicks = picks) }
    }

    private val trackPicks: LinkedHashMap<String, TrackPick> by lazy {
        LinkedHashMap<String, TrackPick>()
    }

    /** Keys a track pick is stored under: by title when known, and by item id. */
    private fun trackKeys(item: VodItem): List<String> {
        val title = titleFor(item)
        return listOfNotNull(
            if (title != null) item.kind.name + "|" + title.key else null,
            item.kind.name + "|id:" + item.id
        )
    }
}
