package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.QualityCap
import com.taldeno.gameday.data.SavedKeys
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.SlotKey
import com.taldeno.gameday.data.StreamGate
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodClient
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.data.XtreamVod
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.VodNaming
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.vod.ContinueRules
import com.taldeno.gameday.vod.LikelyClues
import com.taldeno.gameday.vod.OkHttpRanges
import com.taldeno.gameday.vod.OvernightSubs
import com.taldeno.gameday.vod.QueueFile
import com.taldeno.gameday.vod.QueueSource
import com.taldeno.gameday.vod.QueueTitle
import com.taldeno.gameday.vod.RangeSource
import com.taldeno.gameday.vod.ShowPlace
import com.taldeno.gameday.vod.TitleCheck
import com.taldeno.gameday.vod.TrackProbeStore
import com.taldeno.gameday.vod.TrackProber
import com.taldeno.gameday.vod.TranslateIndex
import com.taldeno.gameday.vod.TranslateRows
import com.taldeno.gameday.vod.Verdict
import com.taldeno.gameday.vod.VersionProbes
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.Pair
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Movies and shows: category rails loaded on demand, per-title details, watch progress and marks,
 * My List, version picks, search, the browse history and the subtitle-check queue.
 */
class VodModel(
    private val client: VodSource,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val cacheDir: File,
    // Read on every call, so a changed preference is picked up live.
    internal val profile: () -> NamingProfile = { ActiveProfile.current },
    // Asked each time rather than captured once.
    internal val year: () -> Int = { LocalDate.now().year },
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

    internal val json = Json { ignoreUnknownKeys = true }
    // Watched marks are capped at 5,000 keys; continueRemoved has no explicit cap here.
    private val watchedMarks = SavedKeys(prefs, WATCHED, max = 5_000)
    private val continueRemoved = SavedKeys(prefs, CONTINUE_REMOVED)
    // Initial state is read synchronously from preferences at construction, so building the model
    // does disk reads on the calling thread.
    internal val _state = MutableStateFlow(
        VodState(
            progress = load(PROGRESS, WatchEntry.serializer()),
            myList = load(MY_LIST, VodItem.serializer()),
            places = load(PLACES, ShowPlace.serializer()),
            allLanguages = prefs.getBoolean(ALL_LANGUAGES, false),
            versionPrefs = loadVersionPrefs(),
            versionPicks = loadPicks(),
            watched = watchedMarks.keys.value,
            removed = continueRemoved.keys.value,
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
    /** category name → the [Lang] code for the language versions it serves (memo). */
    private val categoryLangs = ConcurrentHashMap<String, String>()
    private val carried = ConcurrentHashMap<Long, Pair<Int, Int>>()
    internal val _browse = MutableStateFlow<Map<VodKind, VodCatalog>>(emptyMap())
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
            SeriesNowFunction(this),
            SeriesSuspendFunction(this),
            { it.ext ?: movieInfo[it.id]?.ext },
            this::movieExt,
            MovieUrlFunction(this),
            EpisodeUrlFunction(this),
        )

        // The prober's saved answers load on first use of versions, not at construction, so a
        // model that never touches versions never reads them.
        scope.launch { versions.warmProber() }
        versions
    }
    internal val translateIndex by lazy {
        val file = java.io.File(cacheDir, "translate_titles.json")
        // Same split as the probe store: shared index only when the default transport is in use.
        val translateIndex = if (ranges == null) TranslateIndex.shared(file) else TranslateIndex(file)
        // The index loads on first access, on the IO dispatcher.
        scope.launch(Dispatchers.IO) { loadTranslateIndex(translateIndex) }
        translateIndex
    }
    // Plain ArrayList, touched only under its own lock.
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

    private fun orderCategories(kind: VodKind, shown: List<VodCategory>, p: NamingProfile): List<VodCategory> {
        if (p.kind != NamingProfile.Kind.RICK) {
            // VodNaming.order returns indices into shown, which are mapped back to categories.
            return VodNaming.order(shown.map { it.name }, year()).map { shown[it] }
        }
        val order = if (kind == VodKind.MOVIE) MOVIES_FIRST else SHOWS_FIRST
        return shown.withIndex()
            .sortedWith(compareBy({ orderCategoriesRank(order, it.value) }, { orderCategoriesVariant(it.value) }, { it.index }))
            .map { it.value }
    }

    fun ensureCategories(kind: VodKind) {
        val loaded = _state.value
        if (loaded.categories[kind] != null) {
            // Refresh when older than 12 hours.
            if (System.currentTimeMillis() - (loaded.updatedAt[kind] ?: 0L) > CACHE_MS) {
                refreshCategories(kind)
            }
            return
        }
        scope.launch {
            cachedCategories(kind)?.let { (cats, at) ->
                _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to at), error = null) }
                // Cached categories show at once even when stale; a refresh then replaces them in
                // the background.
                if (System.currentTimeMillis() - at > CACHE_MS) refreshCategories(kind)
                return@launch
            }
            runCatching { client.categories(kind).also { saveCategories(kind, it) } }
                .onSuccess { cats -> _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to System.currentTimeMillis()), error = null) } }
                .onFailure { e -> _state.update { it.copy(error = "Couldn't load ${if (kind == VodKind.MOVIE) "movies" else "shows"} (${e.message})") } }
        }
    }

    private fun refreshCategories(kind: VodKind) {
        // The key stays in the set until the launched fetch ends, so a second call for the same
        // kind while one is in flight does nothing. Failures are swallowed and keep the old
        // categories.
        if (!refreshing.add("categories:$kind")) return
        scope.launch {
            // Remote sources wait until awake turns true before fetching; a local client fetches
            // at once.
            if (!client.local) awake.first { it }
            runCatching { client.categories(kind).also { saveCategories(kind, it) } }
                .onSuccess { cats -> _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to System.currentTimeMillis())) } }
            refreshing -= "categories:$kind"
        }
    }

    /** Marks cached data stale, then refreshes every known kind's categories and
     *  up to six of its visible, already loaded item lists. */
    fun refreshNow() {
        prefs.edit().putLong(STALE_BEFORE, System.currentTimeMillis()).apply()
        for (kind in VodKind.entries) {
            // A kind counts as known if it is in memory or has a recorded update time, so kinds
            // never opened are skipped.
            if (_state.value.categories[kind] != null || updatedAt(kind) != 0L) {
                refreshCategories(kind)
                // Only lists already loaded are refreshed, at most six per kind, in visible order.
                visibleCategories(kind).filter { it.id in _state.value.items }.take(REFRESH_ROWS).forEach { refreshItems(kind, it.id) }
            }
        }
    }

    /** Visible = English-named always, plus those in the declared extra languages;
     *  the toggle adds every language. Ordered by [orderCategories], then the
     *  declared language first. */
    fun visibleCategories(kind: VodKind): List<VodCategory> {
        val shown = categories(kind)
        val p = profile()
        val langs = extraLanguages()
        val filtered = when {
            _state.value.allLanguages -> shown
            langs.isNotEmpty() -> shown.filter { VodClient.isEnglish(it.name, p) || categoryLanguage(it) in langs }
            else -> shown.filter { VodClient.isEnglish(it.name, p) }
        }
        return preferredFirst(orderCategories(kind, filtered, p))
    }

    /** The declared languages other than English. */
    private fun extraLanguages(): Set<String> {
        val p = _state.value.versionPrefs
        return listOfNotNull(p.language, p.second)
            .map { Lang(it).base }
            .filter { it != "EN" }
            .toSet()
    }

    /** The [Lang] code a category serves, memoised by name; empty when none. */
    private fun categoryLanguage(c: VodCategory): String =
        categoryLangs.getOrPut(c.name) { VodVersions.category(c.name) { false }.lang?.base ?: "" }

    /** Categories serving the declared language float to the top (order
     *  preserved within each group). */
    private fun preferredFirst(list: List<VodCategory>): List<VodCategory> {
        val first = Lang(_state.value.versionPrefs.language).base
        // An English first choice leaves the order unchanged, since English categories are always
        // shown.
        if (first == "EN") return list
        // sortedWith is stable, so order from orderCategories survives within the preferred and
        // other groups.
        return list.sortedWith(compareBy { if (categoryLanguage(it) == first) 0 else 1 })
    }

    /** A rail's loaded items, or null when not loaded. */
    internal fun categoryItems(id: String): List<VodItem>? = _state.value.items[id]

    /**
     * A rail's items: fetch on first need, keep them, and refresh in the
     * background once they are older than [CACHE_MS].
     */
    fun ensureItems(category: VodCategory) {
        val s = _state.value
        if (category.id in s.items) {
            // A rail with no fetch mark counts as fetched at time 0, so it is always treated as
            // stale and refreshed. For example, items fetched at 10:00 are refreshed by a call
            // after 22:00.
            if (System.currentTimeMillis() - (itemsAt[category.id] ?: 0L) > CACHE_MS) {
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

    /** The plot to show for a title: the richest loaded copy's, else its cached details'. */
    fun summary(item: VodItem): String =
        listed(item).plot ?: titleFor(item)?.plot
            ?: (if (item.kind == VodKind.MOVIE) movieNow(item.id)?.plot else seriesNow(item.id)?.plot).orEmpty()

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
        prefs.edit().putBoolean(ALL_LANGUAGES, on).apply()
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
        save(MY_LIST, VodItem.serializer(), list1)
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
        val list2 = (listOf(entry1) + _state.value.progress.filter { it.key != entry1.key }).take(PROGRESS_MAX)
        save(PROGRESS, WatchEntry.serializer(), list2)
        // New progress clears a manual watched mark, so a rewatch is judged from progress again.
        watchedMarks.remove(listOf(entry1.key))
        // Saving progress undoes an earlier "removed from continue" choice for this title, so
        // resumed playback shows up again.
        continueRemoved.remove(listOf(ContinueRules.removalKey(entry1)))
        _state.update {
            it.copy(
                progress = list2,
                watched = watchedMarks.keys.value,
                removed = continueRemoved.keys.value,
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
        val list2 = list1.take(PROGRESS_MAX)
        save(PROGRESS, WatchEntry.serializer(), list2)
        _state.update {
            it.copy(
                progress = list2,
                watched = watchedMarks.keys.value,
                removed = continueRemoved.keys.value,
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

    /** Marks a Continue Watching entry watched; false when its episode can't be found. */
    suspend fun markWatched(e: WatchEntry, kind: VodKind): Boolean = markEntryWatched(e)

    /** Starting an episode over: its progress and watched mark are dropped. */
    fun resetEpisode(series: VodItem, ep: Episode) = markEpisodes(series, listOf(ep), emptyList(), false)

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
        _state.update { it.copy(removed = continueRemoved.keys.value) }
        return keys
    }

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
        save(PROGRESS, WatchEntry.serializer(), emptyList())
        save(PLACES, ShowPlace.serializer(), emptyList())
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

    /** Opens a season of a show: remembers it and fetches the show's episodes if not yet held. */
    fun loadSeason(item: VodItem, season: Int) {
        viewSeason(item.id, season)
        scope.launch { series(item.id) }
    }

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
            _state.value.places.filter { it.seriesId != seriesId }).take(PLACES_MAX)
        save(PLACES, ShowPlace.serializer(), updated)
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
            _state.first { hasBrowseCategory(it, kind) }   // categories first
            readSaved(kind)
            // For example, with ten visible categories only the first six load now; the rest load
            // when asked for.
            visibleCategories(kind).take(SEED_ROWS).forEach(::ensureItems)
        }
        // Rebuild the kind's catalog off the main thread whenever its rows or the naming
        // profile change; the copy cache lives across rebuilds.
        scope.launch(Dispatchers.Default) {
            val last = Ref.ObjectRef<List<Pair<VodCategory, List<VodItem>>>>()
            val naming = Ref.ObjectRef<NamingProfile.Kind?>()
            val cache = VodVersions.CopyCache()
            // collectLatest cancels a rebuild still in progress when a newer state arrives, so
            // only the latest rows reach the catalog.
            _state.collectLatest { s -> ensureBrowseRefresh(this@VodModel, kind, s, last, naming, cache) }
        }
    }

    internal fun sameLists(a: List<Pair<VodCategory, List<VodItem>>>,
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
        val found = withContext(Dispatchers.IO) { readSavedFound(missing, kind) }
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
            .entries.take(MAX_PICKS).associate { it.key to it.value }
        prefs.edit().putString(VERSION_PICKS, json.encodeToString(PICKS_SERIALIZER, picks))
            .apply()
        _state.update { it.copy(versionPicks = picks) }
    }

    /** Keys a track pick is stored under: by title when known, and by item id. */
    private fun trackKeys(item: VodItem): List<String> {
        val title = titleFor(item)
        return listOfNotNull(
            if (title != null) item.kind.name + "|" + title.key else null,
            item.kind.name + "|id:" + item.id
        )
    }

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
        prefs.edit().putString(TRACK_PICKS, json.encodeToString(TRACK_PICKS_SERIALIZER, file)).apply()
    }

    /** Saves the version preferences and puts them into the state. */
    fun setVersionPrefs(p: VersionPrefs) {
        prefs.edit()
            .putString(PREF_LANGUAGE, p.language)
            .putString(PREF_SECOND, p.second)
            .putString(PREF_QUALITY, p.quality.name)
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

    suspend fun probeVersions(item: VodItem, episode: Episode?, mode: VersionProbes.Mode, prefs: TrackPrefs) {
        // A title not known yet may still be loading: wait a while for the catalogue to list its kind.
        val title = titleFor(item)
            ?: withTimeoutOrNull(PROBE_FETCH_WAIT_MS) {
                // This suspends until the catalogue map contains the item's kind or the 10 second
                // wait runs out; on a timeout, or if the title is still missing, nothing is
                // probed.
                _browse.first { probeKindPresent(it, item) }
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

    /** Moves an opened item to the front of the browse history, keeping the newest 40. */
    fun opened(item: VodItem) {
        synchronized(browsed) {
            // Removes any earlier entry for the same kind and id, so an item appears at most once.
            browsed.removeAll { it.kind == item.kind && it.id == item.id }
            browsed.add(0, item.bare())
            // Trims from the oldest end; one add can exceed the cap by one at most, so this
            // usually drops a single item.
            while (browsed.size > BROWSED_MAX) {
                browsed.removeAt(browsed.size - 1)
            }
        }
    }

    /** The catalog's category name for an id, or null when the kind has no such category. */
    fun categoryName(kind: VodKind, id: String): String? =
        categories(kind).firstOrNull { it.id == id }?.name

    /** The likely-clue strength of a title, resolving its category ids to names. */
    fun clue(title: VodTitle): LikelyClues.Strength =
        LikelyClues.of(title) { id -> categoryName(title.kind, id).orEmpty() }

    /**
     * Every title of a kind worth checking: the newest and top-rated shelves, the
     * genre rows, and the first 40 titles of each of the first 14 visible
     * categories, deduplicated by key.
     */
    fun likelyPool(kind: VodKind): List<VodTitle> {
        val catalog = _browse.value[kind] ?: return emptyList()
        // Takes at most 14 categories of 40 titles each, so those categories add up to 560 titles
        // before deduplication.
        val raw = catalog.newest + catalog.topRated + catalog.genres.flatMap { it.second } +
            visibleCategories(kind).take(14).flatMap { catalog.inCategory(it.id).orEmpty().take(40) }
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so the first occurrence wins in shelf
        // order.
        return raw.filter { seen.add(it.key) }
    }

    /**
     * The translate row for a kind, built from the cached translate index; null
     * until the kind's catalog is loaded.
     */
    fun translateRow(kind: VodKind): TranslateRows.Row? {
        val catalog = _browse.value[kind] ?: return null
        // Turns the whole index into a map once, so each title lookup below is a map read.
        val verdicts = translateIndex.all().toMap()
        return TranslateRows.build(
            catalog.titles,
            { title -> verdicts[TranslateIndex.key(kind, title.key)]?.let { it.v to it.at } },
            likelyPool(kind),
            VodClueFunction(this),
        )
    }

    /**
     * The subtitle check's work list: continue-watching entries, my list, the
     * likely rows and the recently browsed items, ordered by [OvernightSubs].
     */
    fun translateQueue(prefs: TrackPrefs): List<QueueTitle> {
        val queue = ArrayList<QueueTitle>()

        fun add(item: VodItem, source: QueueSource, episodeId: Long? = null, ext: String? = null) {
            val title = titleFor(item)
            val copy = title?.copyOf(item) ?: VodVersions.copy(item, null)
            val episode = episodeId?.let { id ->
                seriesNow(item.id)?.seasons?.values?.flatten()?.firstOrNull { it.id == id }
            }
            val season = episode?.season
            val number = episode?.number
            // Queues by episode id alone only when a series episode was asked for but is missing
            // from the loaded details; other series items with no episode go through the file
            // lookup.
            val file = if (item.kind == VodKind.SERIES && episodeId != null && episode == null) {
                // Episode not in the loaded details: queue it by id alone.
                QueueFile("e:$episodeId", episodeId, ext, copy.lang.key, copy.quality.name, copy.variant)
            } else {
                // Returns from add without queueing anything when no file exists for the chosen
                // copy.
                val found = versions.fileNow(copy, season, number) ?: return
                QueueFile(
                    found.key, found.episode?.id ?: item.id, found.ext,
                    copy.lang.key, copy.quality.name, copy.variant,
                )
            }
            // Alternatives are built only for titles offering a choice, and for a series only once
            // its episode was found in the details, since the file lookup needs season and number.
            val alternatives = if (title != null && title.hasChoice && (item.kind != VodKind.SERIES || episode != null)) {
                // At most five alternative copies are tried; any without a file are dropped, so
                // fewer than five may remain.
                versions.order(title, copy).take(5).mapNotNull { alt ->
                    versions.fileNow(alt, season, number)?.let { f ->
                        QueueFile(
                            f.key, f.episode?.id ?: alt.item.id, f.ext,
                            alt.lang.key, alt.quality.name, alt.variant,
                        )
                    }
                }
            } else {
                emptyList()
            }
            // The title's own audio track pick wins; the saved audio language, reduced to its
            // base, is the fallback, and null means neither is set.
            val audio = trackPick(item)?.audio?.let { TrackKey.lang(it) }
                ?: prefs.audioLanguage?.let { Languages.base(it) }
            queue.add(
                QueueTitle(item.kind, title?.key ?: "id:${item.id}", item.title, source, file, alternatives, audio),
            )
        }

        // The episode to check for a series: the one in progress, else the first.
        fun episodeOf(item: VodItem): Long? {
            // Returns null when the series details are not loaded, and callers then skip the
            // series item.
            val details = seriesNow(item.id) ?: return null
            // An episode in progress wins over the first listed episode.
            seriesProgress(item.id)?.episodeId?.let { return it }
            return details.seasons.values.flatten().firstOrNull()?.id
        }

        for (kind in VodKind.entries) {
            for (entry in continueWatching(kind)) {
                add(entry.item, QueueSource.CONTINUE, entry.episodeId, entry.ext)
            }
        }
        // Series items with no resolvable episode are skipped through continue, while movies are
        // always passed to add.
        for (item in _state.value.myList) {
            if (item.kind == VodKind.MOVIE) add(item, QueueSource.MY_LIST)
            else add(item, QueueSource.MY_LIST, episodeOf(item) ?: continue)
        }
        for (kind in VodKind.entries) {
            val likely = translateRow(kind)?.likely.orEmpty()
            // A title may appear in both lists; nothing here removes the repeats, so duplicates
            // reach the ordering.
            for (title in likely + likelyPool(kind)) {
                val item = pick(title).item
                if (kind == VodKind.MOVIE) add(item, QueueSource.ROWS)
                else add(item, QueueSource.ROWS, episodeOf(item) ?: continue)
            }
        }
        // Copies the history under its lock so the loop does not hold the lock while calling add.
        val recent = synchronized(browsed) { browsed.toList() }
        for (item in recent) {
            if (item.kind == VodKind.MOVIE) add(item, QueueSource.BROWSED)
            else add(item, QueueSource.BROWSED, episodeOf(item) ?: continue)
        }
        return OvernightSubs.order(queue) { q ->
            translateIndex.get(TranslateIndex.key(q.kind, q.titleKey)) != null
        }
    }

    /** Merges the fresh queue with the saved one, writes it back and logs the count per source. */
    fun saveTranslateQueue(prefs: TrackPrefs) {
        // A failure anywhere while building the fresh queue skips the whole save, so the saved
        // file is left untouched rather than replaced by a partial list.
        val fresh = runCatching { translateQueue(prefs) }.getOrNull() ?: return
        val file = File(cacheDir, TRANSLATE_QUEUE)
        // A missing, unreadable or malformed queue file counts as an empty saved queue, so the
        // first run writes the fresh list alone.
        val saved = runCatching {
            json.decodeFromString(ListSerializer(QueueTitle.serializer()), file.readText())
        }.getOrDefault(emptyList())
        // Fresh entries come before saved ones in the list handed to the ordering, and both are
        // checked against the same translate index.
        val merged = OvernightSubs.order(fresh + saved) { q ->
            translateIndex.get(TranslateIndex.key(q.kind, q.titleKey)) != null
        }
        // A failed write is ignored; the count is still logged from the merged list held in
        // memory.
        runCatching {
            file.writeText(json.encodeToString(ListSerializer(QueueTitle.serializer()), merged))
        }
        YagiLog.i(
            TAG,
            "subtitle check queue: ${merged.size} titles (" +
                QueueTitleGrouping(merged).eachCount().entries
                    .joinToString { "${it.key.name.lowercase(Locale.ROOT)} ${it.value}" } + ")",
        )
    }

    private fun loadVersionPrefs(): VersionPrefs {
        // An empty or missing setting splits to blank parts, which are filtered out and leave an
        // empty country list.
        val countries = prefs.getString(TV_COUNTRIES, "").orEmpty()
            .split(",").filter { it.isNotBlank() }
        val language = prefs.getString(PREF_LANGUAGE, null)
            ?: VersionPrefs.languageFor(countries)
        // Optional second-choice language, unset by default.
        val language2 = prefs.getString(PREF_SECOND, null)
        // An unknown stored quality name falls back to BEST as a missing one does.
        val quality = prefs.getString(PREF_QUALITY, null)
            ?.let { stored -> QualityCap.entries.find { it.name == stored } }
            ?: QualityCap.BEST
        return VersionPrefs(language, language2, quality)
    }

    /** The stored per-title version picks, titleKey → copy key; empty when missing or unreadable. */
    private fun loadPicks(): Map<String, String> =
        prefs.getString(VERSION_PICKS, null)
            ?.let { stored -> runCatching { json.decodeFromString(PICKS_SERIALIZER, stored) }.getOrNull() }
            ?: emptyMap()

    // 点播全局搜索：把整个库扫出来缓存在内存里，按关键词匹配返回结果。
    suspend fun search(
        kind: VodKind,
        query: String,
        online: Boolean,
        onProgress: (scanned: Int, total: Int) -> Unit,
    ): List<VodItem> {
        // 规范化后按空格拆成关键词，去掉空词
        val terms = Text.norm(query).trim().split(' ').filter { it.isNotEmpty() }
        // A query of only spaces yields no terms and returns nothing without building an index.
        if (terms.isEmpty()) return emptyList()
        // Double-checked lookup: the unlocked read serves a built index without waiting, and the
        // second read under the per-kind lock stops two concurrent searches from both scanning the
        // library.
        val index = searchIndex[kind] ?: if (online) {
            indexLocks.getValue(kind).withLock {
                searchIndex[kind] ?: buildIndex(kind, true, onProgress)
            }
        } else {
            // Offline searches consult savedIndex, but an online index already in searchIndex is
            // preferred because it is read first.
            savedIndex[kind] ?: indexLocks.getValue(kind).withLock {
                savedIndex[kind] ?: buildIndex(kind, false, onProgress)
            }
        }
        return withContext(Dispatchers.Default) { com.taldeno.gameday.searchIndex(index, terms) }
    }

    /** 搜索预热：缺分类时先触发加载并最多等待 60 秒，再建内存索引。 */
    suspend fun prepareSearch(
        kind: VodKind,
        onProgress: (scanned: Int, total: Int) -> Unit,
    ): Boolean {
        if (state.value.categories[kind] == null) {
            val prior = state.value.error
            ensureCategories(kind)
            // Waits until categories arrive or a new error shows, so a failed load ends the wait
            // early instead of running the full 60 seconds; a timeout falls through to the
            // emptiness check.
            withTimeoutOrNull(60_000L) {
                state.first { searchReady(it, kind, prior) }
            }
        }
        if (categories(kind).isEmpty()) return false
        indexLocks.getValue(kind).withLock {
            if (searchIndex[kind] == null) buildIndex(kind, true, onProgress)
        }
        return true
    }

    /** 保存页搜索：分类只从本地缓存读取，不触发分类加载。 */
    suspend fun prepareSavedSearch(kind: VodKind): Boolean {
        if (searchIndex[kind] != null) return true
        if (state.value.categories[kind] == null) {
            val cached = cachedCategories(kind) ?: return false
            // Only fills in cached categories if none were loaded meanwhile, so fresher data is
            // never overwritten.
            _state.update { s ->
                if (s.categories[kind] != null) s else s.copy(
                    categories = s.categories + (kind to cached.first),
                    updatedAt = s.updatedAt + (kind to cached.second),
                )
            }
        }
        if (categories(kind).isEmpty()) return false
        val items = indexLocks.getValue(kind).withLock {
            // Reuses either index if present; progress is ignored here because no caller reports
            // it.
            searchIndex[kind] ?: savedIndex[kind] ?: buildIndex(kind, false) { _, _ -> }
        }
        return items.isNotEmpty()
    }

    private suspend fun buildIndex(
        kind: VodKind,
        download: Boolean,
        onProgress: (done: Int, total: Int) -> Unit,
    ): List<Pair<String, VodItem>> {
        val cats = visibleCategories(kind)
        val done = AtomicInteger(0)
        // Set when a category could not be loaded: the index is then incomplete.
        val missed = AtomicBoolean(false)
        val lists = coroutineScope {
            cats.map { c ->
                async { loadCategoryItems(this@VodModel, c, download, kind, missed, onProgress, done, cats) }
            }.awaitAll()
        }
        // Building the search keys is CPU work; keep it off the caller's thread.
        val index = withContext(Dispatchers.Default) { buildIndexEntries(lists) }
        // savedIndex only ever holds indexes built from saved copies, never from downloads.
        if (!download) savedIndex[kind] = index
        // A miss could hide a match from the search: an incomplete index is not published there.
        if (!missed.get()) searchIndex[kind] = index
        return index
    }

    /**
     * Fresh means under 12 hours old (43,200,000 ms) and modified at or after the
     * "vod_stale_before" mark, which defaults to 0 and then forces nothing stale.
     */
    private fun fresh(f: File) =
        f.exists() &&
            System.currentTimeMillis() - f.lastModified() < CACHE_MS &&
            f.lastModified() >= prefs.getLong(STALE_BEFORE, 0L)

    internal fun itemsFile(kind: VodKind, categoryId: String) =
        File(cacheDir, "vod_${kind.name}_$categoryId.json")

    /** The saved copy, if intact — a half-written one is a miss. */
    internal suspend fun readItems(f: File): List<VodItem>? =
        withContext(Dispatchers.IO) {
            // A missing file, read error or bad JSON all give null.
            runCatching { json.decodeFromString(ListSerializer(VodItem.serializer()), f.readText()) }.getOrNull()
        }

    /** The saved copy when there is one, otherwise a download. */
    internal suspend fun loadItems(kind: VodKind, categoryId: String, revalidate: Boolean = true): List<VodItem> {
        val f = itemsFile(kind, categoryId)
        readItems(f)?.let { list ->
            val isStale = !fresh(f)
            YagiLog.i(TAG, "saved copy  $kind $categoryId (${list.size})${if (isStale) ", old" else ""}")
            // Serve the old copy now and refresh it for next time.
            if (isStale && revalidate) refreshItems(kind, categoryId)
            return list
        }
        return download(kind, categoryId)
    }

    private suspend fun download(kind: VodKind, categoryId: String): List<VodItem> {
        val f = itemsFile(kind, categoryId)
        // Local sources skip both the permit and the awake gate.
        val downloaded = if (client.local) client.items(kind, categoryId) else {
            downloads.withPermit {
                // Wait until the device is awake before fetching.
                awake.first { it }
                client.items(kind, categoryId).also {
                    YagiLog.i(TAG, "downloaded  $kind $categoryId (${it.size})")
                    // Sleeping while the permit is held spaces out the downloads in each slot.
                    delay(PACE_MS)
                }
            }
        }
        // The file is rewritten only after a successful download, so a failed fetch leaves the old
        // copy in place.
        withContext(Dispatchers.IO) { saveItems(this@VodModel, f, downloaded) }
        return downloaded
    }

    private suspend fun cachedCategories(kind: VodKind): Pair<List<VodCategory>, Long>? =
        withContext(Dispatchers.IO) {
            val f = File(cacheDir, "vod_${kind.name}_categories.tsv").takeIf { it.exists() } ?: return@withContext null
            // A cache file older than the stale mark is reported with stamp 0.
            val stamp = f.lastModified().takeIf { it >= prefs.getLong(STALE_BEFORE, 0L) } ?: 0L
            // Lines without a tab are skipped, and a name may itself contain tabs because the split
            // stops at the first one. An unreadable or empty file gives null, the same as a missing one.
            val cats = runCatching { f.readLines() }.getOrNull()?.mapNotNull { l ->
                val (id, name) = l.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                VodCategory(id, kind, name)
            }?.takeIf { it.isNotEmpty() } ?: return@withContext null
            cats to stamp
        }

    // Finds the same title and year under another id and points saved references at it.
    suspend fun relocate(item: VodItem): VodItem? = withContext(Dispatchers.IO) {
        // When the last lookup was offline, no match is attempted and null is returned.
        if (lastLookupOffline) return@withContext null
        val want = Text.norm(item.title)
        fun match(list: List<VodItem>) = list.firstOrNull {
            it.kind == item.kind && it.id != item.id &&
                it.year == item.year && Text.norm(it.title) == want
        }
        // In-memory items are searched first, and the cached JSON lists for this kind are read only
        // when nothing matches there.
        val hit = _state.value.items.values.firstNotNullOfOrNull(::match)
            ?: cacheDir.listFiles { f -> f.name.startsWith("vod_${item.kind.name}_") && f.name.endsWith(".json") }
                .orEmpty().asSequence()
                .mapNotNull { f ->
                    runCatching { json.decodeFromString(ListSerializer(VodItem.serializer()), f.readText()) }.getOrNull()
                }
                .firstNotNullOfOrNull(::match)
            ?: return@withContext null
        YagiLog.i(TAG, "relocated ${item.title}: ${item.id} -> ${hit.id}")
        val myList = _state.value.myList.map { if (it.kind == item.kind && it.id == item.id) hit else it }
        // Movie progress is keyed by "m:" plus the id, so the key is rewritten along with the item;
        // series entries keep their key.
        val progress = _state.value.progress.map { w ->
            if (w.item.kind != item.kind || w.item.id != item.id) w
            else w.copy(key = if (item.kind == VodKind.MOVIE) "m:${hit.id}" else w.key, item = hit.bare())
        }
        // When several show places end up with the same series id, only the first one kept for each id
        // survives.
        val places = _state.value.places
            .map { if (item.kind == VodKind.SERIES && it.seriesId == item.id) it.copy(seriesId = hit.id) else it }
            .distinctBy { it.seriesId }
        save(MY_LIST, VodItem.serializer(), myList)
        save(PROGRESS, WatchEntry.serializer(), progress)
        save(PLACES, ShowPlace.serializer(), places)
        _state.update { it.copy(progress = progress, myList = myList, places = places) }
        hit
    }

    private suspend fun saveCategories(kind: VodKind, cats: List<VodCategory>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val out = File(cacheDir, "vod_${kind.name}_categories.tsv")
            // Written beside the target and renamed, so a reader never sees a half-written list.
            val tmp = File(cacheDir, out.name + ".tmp")
            tmp.writeText(cats.joinToString("\n") { "${it.id}\t${it.name.replace('\t', ' ').replace('\n', ' ')}" })
            if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
        }
    }

    private fun <T> load(key: String, ser: KSerializer<T>): List<T> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Unreadable or mismatched JSON yields an empty list rather than an error.
        return runCatching { json.decodeFromString(ListSerializer(ser), raw) }.getOrNull().orEmpty()
    }

    private fun <T> save(key: String, ser: KSerializer<T>, value: List<T>) {
        // The write is applied asynchronously, so a read straight after sees the new value in memory
        // before it reaches disk.
        prefs.edit().putString(key, json.encodeToString(ListSerializer(ser), value)).apply()
    }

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
        const val TAG = "YagiVod"

        /** How long probeVersions waits for the catalogue before giving up. */
        const val PROBE_FETCH_WAIT_MS = 10_000L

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
         * Release variants rank 1, after names without one.
         */
        private fun orderCategoriesVariant(category: VodCategory): Int =
            if (VARIANT.containsMatchIn(category.name)) 1 else 0
    }
}
