package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.SavedKeys
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.StreamGate
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodClient
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.data.XtreamVod
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.vod.OkHttpRanges
import com.taldeno.gameday.vod.RangeSource
import com.taldeno.gameday.vod.ShowPlace
import com.taldeno.gameday.vod.TrackProbeStore
import com.taldeno.gameday.vod.TrackProber
import com.taldeno.gameday.vod.TranslateIndex
import com.taldeno.gameday.vod.VersionProbes
import java.io.File
import java.time.LocalDate
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.Pair
import kotlin.text.Regex
import kotlin.text.RegexOption

class VodModel(
    private val client: VodSource,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val cacheDir: File,
    // Read on every call, so a changed preference is picked up live.
    private val profile: () -> NamingProfile = { ActiveProfile.current },
    // Asked each time rather than captured once.
    private val year: () -> Int = { LocalDate.now().year },
    private val awake: StateFlow<Boolean> = AppForeground.loops,
    // Probe transport; null uses OkHttp and the shared probe and translate stores.
    private val ranges: RangeSource? = null,
    private val probeGate: StreamGate = StreamGate.shared,
) {
    // Convenience form wrapping two clients in XtreamVod; every other argument passes through
    // unchanged.
    constructor(
        client: VodClient,
        urls: VodClient,
        prefs: SharedPreferences,
        scope: CoroutineScope,
        cacheDir: File,
        profile: () -> NamingProfile = { ActiveProfile.current },
        year: () -> Int = { LocalDate.now().year },
        awake: StateFlow<Boolean> = AppForeground.loops,
        ranges: RangeSource? = null,
        probeGate: StreamGate = StreamGate.shared,
    ) : this(XtreamVod(client, urls), prefs, scope, cacheDir, profile, year, awake, ranges, probeGate)

    // Volatile so a write from one coroutine thread is seen by readers on another without locking.
    @Volatile
    private var lastLookupOffline = false

    private val json = Json { ignoreUnknownKeys = true }
    // Watched marks are capped at 5,000 keys; continueRemoved has no explicit cap here.
    private val watchedMarks = SavedKeys(prefs, WATCHED, max = 5_000)
    private val continueRemoved = SavedKeys(prefs, CONTINUE_REMOVED)
    // Initial state is read synchronously from preferences at construction, so building the model
    // does disk reads on the calling thread.
    private val _state = MutableStateFlow(
        VodState(
            progress = load(PROGRESS, WatchEntry.serializer()),
            myList = load(MY_LIST, VodItem.serializer()),
            places = load(PLACES, ShowPlace.serializer()),
            allLanguages = prefs.getBoolean(ALL_LANGUAGES, false),
            versionPrefs = loadVersionPrefs(),
            versionPicks = loadPicks(),
            watched = watchedMarks.keys.value,
            continueRemoved = continueRemoved.keys.value,
        )
    )
    val state: StateFlow<VodState> = _state

    private val movieInfo = ConcurrentHashMap<Long, MovieDetails>()
    private val seriesInfo = ConcurrentHashMap<Long, SeriesDetails>()
    // At most two downloads at once.
    private val downloads = Semaphore(2)
    // Keyed by string, so callers must build matching keys for reads and writes to meet.
    internal val itemsAt = ConcurrentHashMap<String, Long>()
    private val refreshing = ConcurrentHashMap.newKeySet<String>()
    private val categoryLangs = ConcurrentHashMap<String, String>()
    private val carried = ConcurrentHashMap<Long, Pair<Int, Int>>()
    private val _browse = MutableStateFlow<Map<VodKind, VodCatalog>>(emptyMap())
    val browse: StateFlow<Map<VodKind, VodCatalog>> = _browse
    // Concurrent set so marking a kind as in progress and checking it can happen from several
    // threads.
    private val browsing = java.util.concurrent.ConcurrentHashMap.newKeySet<VodKind>()

    // Saved track picks; an unreadable entry starts empty.
    private val trackPicks by lazy {
        // Insertion order is kept, so iteration follows the order entries were added.
        LinkedHashMap<String, TrackPick>().also {
            val raw = prefs.getString(TRACK_PICKS, null)
            val seeded = raw?.let {
                // A corrupt or mismatched saved value yields null instead of throwing, leaving the
                // map empty.
                runCatching { json.decodeFromString(TRACK_PICKS_SERIALIZER, it) }.getOrNull()
            }

            if (seeded != null) it.putAll(seeded)
        }
    }
    internal val versions by lazy {
        val store = when (ranges) {
            // With no injected transport the shared probe store is used, so instances read and
            // write one cache; an injected transport gets a private store over the same file name.
            null -> TrackProbeStore.shared(java.io.File(cacheDir, TRACK_PROBES))
            else -> TrackProbeStore(java.io.File(cacheDir, TRACK_PROBES))
        }
        val versions = VersionProbes(
            TrackProber(store, ranges ?: OkHttpRanges(), probeGate),
            { seriesInfo[it] },
            ::seriesDetails,
            { it.ext ?: movieInfo[it.id]?.ext },
            { movieDetails(it.id)?.ext },
            { id, ext -> client.movieUrl(id, ext) },
            { id, ext -> client.episodeUrl(id, ext) },
        )

        // The probe runner starts on first use of versions, not at construction, so a model that
        // never touches versions never launches it.
        scope.launch { versions.probeRunner() }
        versions
    }
    private val translateIndex by lazy {
        val file = java.io.File(cacheDir, "translate_titles.json")
        // Same split as the probe store: shared index only when the default transport is in use.
        val translateIndex = if (ranges == null) TranslateIndex.shared(file) else TranslateIndex(file)
        // The queue runner starts on first access and runs on the IO dispatcher for the life of
        // scope.
        scope.launch(Dispatchers.IO) { translateIndex.queueRunner() }
        translateIndex
    }
    // Plain ArrayList with no locking; it must only be touched from one thread at a time.
    private val browsed = ArrayList<VodItem>()
    private val searchIndex = java.util.concurrent.ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>()
    // One mutex per kind, created up front for every VodKind entry, so index builds for different
    // kinds never block each other.
    private val indexLocks = VodKind.entries.associateWith { Mutex() }
    private val savedIndex = java.util.concurrent.ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>()

    // An unknown or not yet loaded kind gives an empty list, never null.
    fun categories(kind: VodKind): List<VodCategory> = _state.value.categories[kind] ?: emptyList()

    // Falls back to the cached category file's modification time.
    fun updatedAt(kind: VodKind): Long = _state.value.updatedAt[kind]
        ?: java.io.File(cacheDir, "vod_${kind.name}_categories.tsv").lastModified()

    // CACHE_MS is 43,200,000 ms, twelve hours. Several keys here are preference names; renaming
    // one orphans values already saved under the old name.
    private companion object {
        const val ALL_LANGUAGES = "vod_all_languages"
        const val BROWSED_MAX = 40
        const val BUILD_WAIT_MS = 400L
        const val CACHE_MS = 43_200_000L
        const val CONTINUE_REMOVED = "vod_continue_removed"
        const val MAX_PICKS = 500
        const val MY_LIST = "vod_my_list"
        const val PACE_MS = 600L
        const val PLACES = "vod_show_places"
        const val PLACES_MAX = 200
        const val PREF_LANGUAGE = "vod_language"
        const val PREF_QUALITY = "vod_quality"
        const val PREF_SECOND = "vod_language2"
        const val PROGRESS = "vod_progress"
        const val PROGRESS_MAX = 200
        const val REFRESH_ROWS = 6
        const val SEED_ROWS = 6
        const val STALE_BEFORE = "vod_stale_before"
        const val TRACK_PICKS = "vod_track_picks"
        const val TRACK_PROBES = "vod_track_probes.json"
        const val TRANSLATE_QUEUE = "translate_queue.json"
        const val TV_COUNTRIES = "tv_countries"
        const val VERSION_PICKS = "vod_version_picks"
        const val WATCHED = "vod_watched"

        val MOVIES_FIRST = listOf(
            "NEW RELEASE", "IMDB TOP", "TOP MOVIES BLURAY", "NETFLIX MOVIES", "AMAZON MOVIES",
            "DISNEY+ MOVIES", "APPLE+ MOVIES", "MARVEL", "UNIVERSAL", "PARAMOUNT", "EN - ACTION",
            "EN - COMEDY", "EN - DRAMA", "EN - THRILLER", "EN - HORROR", "EN - SCIENCE",
            "EN - ADVENTURE", "EN - ROMANCE", "EN - FAMILY", "EN - KIDS", "DREAMWORKS", "DISNEY+ KIDS",
            "EN - DOCUMENTARIES", "NETFLIX DOCU", "EN - COLLECTIONS", "JAMES BOND", "TOP MOVIES",
        )
        // Both "NETFLIX  SERIES" with two spaces and "NETFLIX SERIES" are listed, so either
        // spelling of the category name matches.
        val SHOWS_FIRST = listOf(
            "ENGLISH SERIES", "NETFLIX  SERIES", "NETFLIX SERIES", "HBO MAX SERIES", "APPLE+ SERIES",
            "DISNEY+ SERIES", "AMAZON SERIES", "PARAMOUNT+", "PEACOCK", "SHOWTIME", "SKY", "MARVEL",
            "NETFLIX DOCU", "APPLE+ DOCU", "DISNEY+ DOCU", "AMAZON DOCU", "DISCOVERY+",
            "NETFLIX REALITY", "AMAZON REALITY", "ENGLISH REALITY",
        )
        // "SOCCER " keeps its trailing space, so a match needs the space after the word.
        val NICHE = listOf(
            "PODCAST", "FIFA+", "CRUNCHYROLL", "ANIME", "ANIMI", "KIDS", "NICKELODEON",
            "SOCCER ", "WWE", "UFC", "WORKOUT", "BIBLICAL", "CHRISTIAN",
            "CONCERTS", "MUSIC", "STAND-UP", "ADULT", "HEVC",
        )
        // Release variants: modifier/superscript letters or 4K, Dolby and HEVC tags.
        val VARIANT = Regex(
            "[\\u02B0-\\u02FF\\u1D00-\\u1DBF\\u2070-\\u209F\\u2C7C\\u2C7D]|3840P|4K|DOLBY|HEVC",
            RegexOption.IGNORE_CASE,
        )
        val PICKS_SERIALIZER: KSerializer<Map<String, String>> =
            MapSerializer(String.serializer(), String.serializer())
        val TRACK_PICKS_SERIALIZER: KSerializer<Map<String, TrackPick>> =
            MapSerializer(String.serializer(), TrackPick.serializer())
    }
}
