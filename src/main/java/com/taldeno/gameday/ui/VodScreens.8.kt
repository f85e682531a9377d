package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.VodState
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.vod.VersionProbes


private fun setDetails(d: MutableState<MovieDetails?>, value: MovieDetails) {
    d.value = value
}

private fun selectedIndexOf(s: State<Int>): Int {
    return s.value
}

private fun countOf(c: State<Int>): Int {
    return c.value
}

private fun setHold(hold: MutableState<VodHold>, value: VodHold) {
    hold.value = value
}

private fun readFlag78(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag79(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun movieDetailsOf(d: MutableState<MovieDetails?>): MovieDetails? {
    return d.value
}

private fun detailsVodState(v: State<VodState>): VodState {
    return v.value
}

private fun detailsCatalogs(v: State<Map<VodKind, VodCatalog>>): Map<VodKind, VodCatalog> {
    return v.value
}

private fun readFlag81(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag82(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFlag92(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag93(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun selectedKeys(s: State<Set<String>>): Set<String> {
    return s.value
}

private fun readFlag102(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag103(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFlag109(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag110(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun gridVodState(v: State<VodState>): VodState {
    return v.value
}

private fun gridCatalogs(c: State<Map<VodKind, VodCatalog>>): Map<VodKind, VodCatalog> {
    return c.value
}

/** Plays a movie, first switching to a subtitled or translated copy when one is offered. */
private fun playMovieSwap(
    ctx: Context,
    vodModel: VodModel,
    item: VodItem,
    mt: MtLanguage?,
    onPlay: (VodItem) -> Unit,
    d: MovieDetails,
    onDetails: (VodPlay) -> Unit,
    externalSubHost: String?,
    startPositionMs: Long
) {
    // Prefs are read fresh on each play, so a track choice changed since the last play takes
    // effect here.
    val prefs: TrackPrefs = TrackPrefsStore.load(ctx)
    // A subtitled copy is always tried first; translation is only tried when no subtitled copy is
    // returned and a language is picked.
    val switched: VersionProbes.Swap? = vodModel.subtitleSwap(
        item,
        null,
        prefs
    ) ?: mt?.let {
        // No subtitled copy: try an on-device translation into the picked language.
        vodModel.translateSwap(item, null, prefs, externalSubHost != null, it.name)
    }
    val swapExt = switched?.ext
    // Both the swap and its ext must be present; a swap without an ext falls through and plays the
    // original item unchanged.
    if (switched != null && swapExt != null) {
        // A swapped copy exists: take it, rebind the screen to it and play it.
        val resolvedItem = switched.copy.item
        // The swap is committed before onPlay, so anything onPlay reads from vodModel already sees
        // the swapped copy.
        vodModel.takeSwap(item, switched, prefs)
        onPlay(resolvedItem)
        // The cached duration of the swapped copy wins over the original's, since the two copies
        // may differ in length. Example: 5400 seconds gives 5,400,000 ms.
        val swapDurationMs = (vodModel.cachedMovie(resolvedItem.id)?.durationSecs ?: d.durationSecs) * 1000L
        onDetails(
            VodPlay(
                resolvedItem,
                resolvedItem.title,
                listOfNotNull(resolvedItem.year).joinToString(),
                vodModel.movieUrl(resolvedItem.id, swapExt),
                swapExt,
                startPositionMs,
                swapDurationMs,
                notice = switched.notice
            )
        )
    } else {
        // No swap: play this item as-is.
        onDetails(
            VodPlay(
                item,
                item.title,
                listOfNotNull(item.year).joinToString(),
                vodModel.movieUrl(item.id, d.ext),
                d.ext,
                startPositionMs,
                (d.durationSecs * 1000L)
            )
        )
    }
}

/** Seek to the saved position of the entry, or to the start when there is none. */
private fun seekToEntry(vod: (Long) -> Unit, resume: WatchEntry?) {
    // A null entry starts at 0 ms, the same as a saved position of zero.
    vod.invoke(resume?.positionMs ?: 0L)
}

/** Flip the film’s watched flag. */
private fun toggleFilmWatched(vodModel: VodModel, item: VodItem, watched: Boolean) {
    // The stored flag becomes the opposite of the watched value passed in, so passing a stale
    // value writes the wrong state.
    vodModel.markFilm(item, !watched)
}
