package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.SavedKeys
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.vod.ContinueRules
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class VodModel(
    private val client: VodSource,
    private val prefs: SharedPreferences,
    private val profile: () -> NamingProfile,
) {
    private val watchedMarks = SavedKeys(prefs, "vod_watched")
    private val continueRemoved = SavedKeys(prefs, "vod_ids_removed")
    private val _state = MutableStateFlow(VodState())

    // Whether the last details lookup failed with an I/O error; reset by every success.
    @Volatile private var lastLookupOffline = false

    // Runs a details fetch, recording whether a failure was an I/O error; any failure yields null.
    private suspend fun <T> details(fetch: suspend () -> T?): T? {
        val result = runCatching { fetch() }
        // Only a failure sets the flag. It becomes true for an IOException and false for any other
        // error, so only network trouble counts as offline.
        result.exceptionOrNull()?.let { lastLookupOffline = it is IOException }
        if (result.isSuccess) lastLookupOffline = false
        return result.getOrNull()
    }

    /**
     * Gives listing-only movie details when a lookup fails but the source was reachable. Returns
     * null after an I/O failure, for series, and for the RICK profile.
     */
    fun withoutDetails(item: VodItem): MovieDetails? =
        if (item.kind == VodKind.MOVIE && !lastLookupOffline &&
            profile().kind != NamingProfile.Kind.RICK
        ) {
            // Falls back to "mp4" when the listing gives no extension.
            MovieDetails.listedOnly(item.ext ?: "mp4")
        } else {
            null
        }

    fun naming(): NamingProfile = profile()

    fun movieUrl(id: Long, ext: String): String = client.movieUrl(id, ext)

    fun episodeUrl(id: Long, ext: String): String = client.episodeUrl(id, ext)

    fun setAllLanguages(on: Boolean) {
        prefs.edit().putBoolean("vod_all_languages", on).apply()
        _state.update { it.copy(allLanguages = on) }
    }

    fun inMyList(item: VodItem): Boolean =
        _state.value.myList.any { it.kind == item.kind && it.id == item.id }

    fun toggleMyList(item: VodItem) {
        val myList = _state.value.myList
        // The match is on both kind and id, so a movie and a series with the same numeric id are
        // separate entries.
        val list1 = if (myList.any { it.kind == item.kind && it.id == item.id }) {
            myList.filterNot { it.kind == item.kind && it.id == item.id }
        } else {
            // New items go to the front, so the list stays newest first.
            listOf(item) + myList
        }
        save("vod_my_list", VodItem.serializer(), list1)
        _state.update { it.copy(myList = list1) }
    }

    fun movieProgress(id: Long): WatchEntry? =
        _state.value.progress.firstOrNull { it.key == "m:$id" }

    fun episodeProgress(id: Long): WatchEntry? =
        _state.value.progress.firstOrNull { it.key == "e:$id" }

    // The most recently updated entry of the given series.
    fun seriesProgress(seriesId: Long): WatchEntry? =
        _state.value.progress
            .filter { it.item.kind == VodKind.SERIES && it.item.id == seriesId }
            .maxByOrNull { it.updatedAt }

    fun saveProgress(entry: WatchEntry) {
        // The stored item is stripped with bare() and the timestamp is set here, so any updatedAt
        // passed in by the caller is ignored.
        val entry1 = entry.copy(item = entry.item.bare(), updatedAt = System.currentTimeMillis())
        // Put the fresh entry first, drop any older entry with the same key, and keep at most 200.
        // The newest is always kept and the oldest fall off.
        val list2 = (listOf(entry1) + _state.value.progress.filter { it.key != entry1.key }).take(200)
        save("vod_progress", WatchEntry.serializer(), list2)
        // New progress clears a manual watched mark, so a rewatch is judged from progress again.
        watchedMarks.remove(listOf(entry1.key))
        // Saving progress undoes an earlier "removed from continue" choice for this title, so
        // resumed playback shows up again.
        continueRemoved.remove(listOf(ContinueRules.removalKey(entry1)))
        _state.update {
            it.copy(
                progress = list2,
                watched = watchedMarks.keys.value,
                continueRemoved = continueRemoved.keys.value,
            )
        }
    }

    fun queueNext(series: VodItem, next: Episode) {
        val entry = ContinueRules.upNext(series.bare(), next, System.currentTimeMillis())
        setProgress(listOf(entry) + _state.value.progress.filter { it.key != entry.key })
    }

    private fun setProgress(list1: List<WatchEntry>) {
        // This applies the same 200-entry cap as saveProgress, so every path that writes progress
        // stays bounded.
        val list2 = list1.take(200)
        save("vod_progress", WatchEntry.serializer(), list2)
        _state.update {
            it.copy(
                progress = list2,
                watched = watchedMarks.keys.value,
                continueRemoved = continueRemoved.keys.value,
            )
        }
    }

    fun episodeWatched(ep: Episode): Boolean =
        ContinueRules.watched(ContinueRules.episodeKey(ep.id), _state.value.progress, _state.value.watched)

    // Ids of every copy of the film's title, plus the item's own id.
    private fun filmIds(item: VodItem): List<Long> =
        ((titleFor(item)?.copies?.map { it.item.id } ?: emptyList()) + item.id).distinct()

    fun filmWatched(item: VodItem): Boolean =
        filmIds(item).any {
            ContinueRules.watched(ContinueRules.filmKey(it), _state.value.progress, _state.value.watched)
        }

    fun markEpisodes(series: VodItem, eps: List<Episode>, all: List<Episode>, watched: Boolean) {
        // An empty list returns early, so no progress is rewritten and nothing is saved.
        if (eps.isEmpty()) return
        val keys = eps.map { ContinueRules.episodeKey(it.id) }
        if (watched) {
            // The marks are added before markWatched runs, because it reads the updated
            // watchedMarks keys.
            watchedMarks.add(keys)
            setProgress(
                ContinueRules.markWatched(
                    _state.value.progress,
                    series.bare(),
                    eps,
                    all,
                    watchedMarks.keys.value,
                    System.currentTimeMillis(),
                )
            )
        } else {
            watchedMarks.remove(keys)
            setProgress(ContinueRules.markUnwatched(_state.value.progress, eps))
        }
    }

    fun markFilm(item: VodItem, watched: Boolean) {
        // Marks cover every copy of the title, so marking one copy as watched also shows the
        // others as watched.
        val keys = filmIds(item).map { ContinueRules.filmKey(it) }
        if (watched) {
            watchedMarks.add(keys)
        } else {
            watchedMarks.remove(keys)
        }
        // Progress entries for every copy of the film are dropped whichever way the mark goes, so
        // the watched marks alone decide the result.
        setProgress(_state.value.progress.filter { it.key !in keys })
    }

    suspend fun markEntryWatched(e: WatchEntry): Boolean {
        if (e.item.kind == VodKind.MOVIE) {
            markFilm(e.item, true)
            return true
        }
        // Uses cached details first and fetches only on a miss. Returns false when neither gives
        // seasons.
        val details = seriesNow(e.item.id) ?: series(e.item.id)
        val all = details?.seasons?.values?.flatten() ?: return false
        // Match by episode id first, then by season and episode number.
        val episode = all.firstOrNull { it.id == e.episodeId }
            ?: all.firstOrNull { it.season == e.season && it.number == e.episode }
            ?: return false
        markEpisodes(e.item, listOf(episode), all, true)
        return true
    }

    // Hides the entry and every entry of the same kind that shares its id or title key.
    fun removeFromContinue(e: WatchEntry): List<String> {
        val key = titleFor(e.item)?.key
        // The entry's own key is added again so it is hidden even when it is not in the progress
        // list. distinct() then stops duplicate keys.
        val keys = (
            _state.value.progress
                .filter { entry ->
                    entry.item.kind == e.item.kind &&
                        (entry.item.id == e.item.id || (key != null && titleFor(entry.item)?.key == key))
                }
                .map { ContinueRules.removalKey(it) } + ContinueRules.removalKey(e)
            ).distinct()
        continueRemoved.add(keys)
        _state.update { it.copy(continueRemoved = continueRemoved.keys.value) }
        return keys
    }
}
