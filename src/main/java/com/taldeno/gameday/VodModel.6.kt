package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.vod.TitleCheck
import com.taldeno.gameday.vod.TranslateIndex
import com.taldeno.gameday.vod.Verdict
import com.taldeno.gameday.vod.VersionProbes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

class VodModel(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val json: Json,
) {

    private val _state = MutableStateFlow(VodState())

    private val movieInfo = ConcurrentHashMap<Long, MovieDetails>()

    private val _browse = MutableStateFlow<Map<VodKind, VodCatalog>>(emptyMap())

    /** The saved track choice for an item, looked up under each of its keys in turn. */
    fun trackPick(item: VodItem): TrackPick? = synchronized(trackPicks) {
        // The first key that has a pick wins.
        trackKeys(item).firstNotNullOfOrNull(trackPicks::get)
    }

    fun saveTrackPick(item: VodItem, pick: TrackPick) {
        // Drop every key the item goes by, then store the pick under the first one.
        val file = synchronized(trackPicks) {
            val ours = trackKeys(item)
            // Removing all of the item's keys first means an old pick stored under a second key
            // can never shadow the new one, since trackPick returns the first key that has a pick.
            ours.forEach(trackPicks::remove)
            // Newest first, keeping at most 500 picks.
            val fresh = LinkedHashMap<String, TrackPick>()
            fresh[ours.first()] = pick
            // The map keeps insertion order, so the new pick sits at the front and the 499
            // oldest-first survivors after it cap the store at 500; anything past that is dropped
            // from memory and from the saved file.
            trackPicks.entries.take(499).forEach { (key, value) -> fresh[key] = value }
            trackPicks.clear()
            trackPicks.putAll(fresh)
            // A separate copy is returned so that encoding happens outside the lock on a map no
            // other thread is changing.
            LinkedHashMap(fresh)
        }
        // apply() writes in the background, so a crash right after this can lose the newest pick
        // even though memory already has it.
        prefs.edit().putString("vod_track_picks", json.encodeToString(TRACK_PICKS_SERIALIZER, file)).apply()
    }

    /** Saves the version preferences and puts them into the state. */
    fun setVersionPrefs(p: VersionPrefs) {
        prefs.edit()
            .putString("vod_language", p.language)
            .putString("vod_language2", p.second)
            .putString("vod_quality", p.quality.name)
            .apply()
        _state.update { it.copy(versionPrefs = p) }
    }

    /** The next copy down from the one that is playing, if its title has one. */
    fun stepDown(playing: VodItem): VodCopy? {
        val title = titleFor(playing) ?: return null
        val min = title.copyOf(playing) ?: return null
        return VodVersions.stepDown(title, min)
    }

    /** Another copy to try after [failed], skipping the ids already in [tried]. */
    fun fallback(failed: VodItem, tried: Set<Long>): VodCopy? {
        val title = titleFor(failed) ?: return null
        val floor = title.copyOf(failed) ?: return null
        return VodVersions.fallback(title, floor, tried)
    }

    // Where playback of a copy starts: its url, extension, position and duration, plus the episode queue for series.
    suspend fun startIn(copy: VodCopy, positionMs: Long, season: Int? = null, episode: Int? = null): CopyStart? {
        val item = copy.item
        if (item.kind != VodKind.MOVIE) {
            val details = series(item.id) ?: return null
            // The requested episode when one is given, else the first one.
            val episodes = details.seasons.values.flatten()
            val pick = if (season != null && episode != null) {
                VodVersions.episodeIn(details, season, episode) ?: return null
            } else {
                episodes.firstOrNull() ?: return null
            }
            // Episode durations are held in seconds; for example, 2,700 seconds becomes 2,700,000
            // ms.
            return CopyStart(item, episodeUrl(pick.id, pick.ext), pick.ext, positionMs, pick.durationSecs * 1_000, pick, episodes)
        }
        // A movie without a known extension takes it from its details.
        val ext = item.ext ?: movie(item.id)?.ext ?: return null
        // When the movie's details were never loaded the duration is given as 0.
        return CopyStart(item, movieUrl(item.id, ext), ext, positionMs, movieInfo[item.id]?.durationSecs?.times(1_000) ?: 0L)
    }

    /** The movie's details if they have been loaded, else null. */
    fun cachedMovie(id: Long): MovieDetails? = movieInfo[id]

    val versions: VersionProbes by lazy { VersionProbes(scope) }

    suspend fun probeVersions(item: VodItem, episode: Episode?, mode: VersionProbes.Mode, prefs: TrackPrefs) {
        // A title not known yet may still be loading: wait a while for the catalogue to list its kind.
        val title = titleFor(item)
            ?: withTimeoutOrNull(PROBE_FETCH_WAIT_MS) {
                // This suspends until the catalogue map contains the item's kind or the 10 second
                // wait runs out; on a timeout, or if the title is still missing, nothing is
                // probed.
                _browse.first { item.kind in it }
            }?.get(item.kind)?.titleOf(item)
            ?: return
        // A title with only one copy has nothing to choose between, so it is probed only when
        // checking for translation.
        if (!title.hasChoice && mode != VersionProbes.Mode.FOR_TRANSLATION) return
        val min = title.copyOf(item) ?: return
        versions.probe(title, min, episode?.season, episode?.number, mode, trackPick(item), prefs)
    }

    /** The swap to a copy of the title that carries the wanted subtitle, if there is one. */
    fun subtitleSwap(item: VodItem, episode: Episode?, prefs: TrackPrefs): VersionProbes.Swap? {
        val title = titleFor(item) ?: return null
        val min = title.copyOf(item) ?: return null
        return versions.swap(title, min, episode?.season, episode?.number, trackPick(item), prefs)
    }

    /** Switches the title to the swap's copy and remembers the swap's audio. */
    fun takeSwap(item: VodItem, swap: VersionProbes.Swap, prefs: TrackPrefs) {
        val title = titleFor(item) ?: return
        choose(title, swap.copy)
        // Store the swap's audio only when no audio is picked yet and it differs from the viewer's own language.
        val pick = trackPick(item) ?: TrackPick()
        // The viewer's audio language is reduced to its base form before the comparison; a swap
        // whose audio matches it stores nothing, which leaves the default language in charge.
        if (pick.audio == null && prefs.audioLanguage?.let(Languages::base) != swap.audio) {
            // The pick is stored under the swap copy's item, so it is found once that copy is
            // playing.
            saveTrackPick(swap.copy.item, pick.copy(audio = swap.audio))
        }
        YagiLog.i("YagiPlay", "VOD SUBTITLE PICK ${title.key}: ${swap.copy.slot.label} (audio ${swap.audio})")
    }

    val translateIndex: TranslateIndex by lazy { TranslateIndex(prefs, json) }

    fun translateCheck(item: VodItem, episode: Episode?, prefs: TrackPrefs): TitleCheck {
        // An item without a catalogue title falls back to a bare copy of itself.
        val title = titleFor(item)
        // Without a catalogue title there is no stored verdict to update, so the check still runs
        // but nothing is recorded.
        val min = title?.copyOf(item) ?: VodVersions.copy(item, null)
        val check = versions.translateCheck(title, min, episode?.season, episode?.number, trackPick(item), prefs)
        // Record the verdict only when merging it changes what is stored.
        val verdict = check.verdict
        // Comparing the stored verdict with the merged one skips a background write whenever the
        // new verdict would not change anything.
        if (verdict != null && title != null && translateIndex.verdict(item.kind, title.key) != TranslateIndex.merge(item.kind, translateIndex.verdict(item.kind, title.key), verdict)) scope.launch(Dispatchers.IO) {
            // An episode marks the verdict as coming from the show, and a movie page from the
            // page.
            translateIndex.record(item.kind, title.key, verdict, if (episode != null) "show" else "page")
        }
        return check
    }

    /** The stored translation verdict for a catalogue title. */
    fun verdictOf(title: VodTitle): Verdict? = translateIndex.verdict(title.kind, title.key)

    /** The swap to a copy of the title that suits translating into [langName], if there is one. */
    fun translateSwap(item: VodItem, episode: Episode?, prefs: TrackPrefs, translating: Boolean, langName: String): VersionProbes.Swap? {
        val title = titleFor(item) ?: return null
        val min = title.copyOf(item) ?: return null
        return versions.translateSwap(title, min, episode?.season, episode?.number, trackPick(item), prefs, translating, langName)
    }

    private companion object {
        val TRACK_PICKS_SERIALIZER: KSerializer<Map<String, TrackPick>> =
            MapSerializer(String.serializer(), TrackPick.serializer())

        /** How long probeVersions waits for the catalogue before giving up. */
        private const val PROBE_FETCH_WAIT_MS = 10_000L
    }
}
