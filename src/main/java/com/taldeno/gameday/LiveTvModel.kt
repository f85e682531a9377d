/*
 * Holds the live-TV channel list and the user's TV choices, and publishes them through one
 * StateFlow. Favourites, recents, countries, market, setup flag, hidden groups and channels, and
 * good copies are kept in SharedPreferences under the companion keys. Each list update takes a
 * number from listGen, and each lineup build takes one from lineupGen. publishLineup refuses any
 * build whose number is no longer current, so only the newest build lands. Copy choice for
 * playback combines the saved good-copy record with a bad set that lasts only for this session.
 */
package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.data.AllChannelsCache
import com.taldeno.gameday.data.GuideClock
import com.taldeno.gameday.data.GuideRefresher
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.LiveSource
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.hopper.GoodStreams
import com.taldeno.gameday.lineup.Lineup
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.lineup.Rail
import com.taldeno.gameday.lineup.TvChannel
import com.taldeno.gameday.lineup.TvSource
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.Countries
import com.taldeno.gameday.naming.NamingProfile
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The whole live-TV list: lineup, rail rows, favourites, recents, hidden channels and groups,
 * channel search and the guide's now/next. Lists arrive through [update] (a fresh download) or
 * [ensureLoaded] (the saved copy in [dir]); both publish through [applyUpdate].
 */
class LiveTvModel(
    internal val dir: File,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val live: () -> LiveSource?,
    val guideRefresher: GuideRefresher? = null,
    private val zone: suspend () -> ZoneId? = { null },
) {
    // Seeded from prefs at construction, so saved choices are visible before any list loads.
    // Fields not set here keep their LiveTvState defaults.
    internal val _state = MutableStateFlow(
        LiveTvState(
            chosen = savedCountries(),
            favorites = ids(FAVORITES),
            recents = ids(RECENTS),
            market = prefs.getString(MARKET, null),
            tvSetupDone = prefs.getBoolean(SETUP_DONE, false),
            hiddenGroups = prefs.getStringSet(HIDDEN_GROUPS, null).orEmpty().toSet(),
            hiddenChannels = ids(HIDDEN_CHANNELS).toSet(),
        ),
    )
    val state: StateFlow<LiveTvState> = _state

    @Volatile internal var channels: List<LiveChannel> = emptyList()
    @Volatile internal var categories: Map<String, String> = emptyMap()
    @Volatile internal var groupCountry: Map<String, String> = emptyMap()
    @Volatile internal var listProfile: NamingProfile = NamingProfile.RICK
    @Volatile internal var byId: Map<Long, LiveChannel> = emptyMap()
    @Volatile internal var byGroup: Map<String, List<LiveChannel>> = emptyMap()
    @Volatile internal var searchIndex: List<Pair<String, LiveChannel>>? = null
    /** Catch-up copies by folded title, built on first use. */
    @Volatile internal var archiveByKey: Map<String, List<LiveChannel>>? = null
    // Both counters only grow and are incremented under synchronized(this), so no two calls get
    // the same number.
    @Volatile internal var listGen = 0
    @Volatile internal var lineupGen = 0
    internal val lineupSaveLock = Any()

    // A Mutex is used because the body suspends in withContext. Concurrent ensureLoaded calls run
    // one after another, and each one re-checks loaded.
    private val loadLock = Mutex()
    // Seeded from the saved string, with every change written back through the callback, so
    // remembered copies outlive the process.
    private val goodCopies = GoodStreams(prefs.getString(GOOD_COPIES, null)) { prefs.edit().putString(GOOD_COPIES, it).apply() }
    /** Copies marked bad this session. */
    private val bad = HashSet<Long>()

    /** Loads the saved list once, if nothing was published yet. */
    suspend fun ensureLoaded() = loadLock.withLock {
        if (_state.value.loaded) return@withLock
        // When the loader returns null, nothing is published.
        val saved = withContext(Dispatchers.IO) { SavedChannelsLoader(this@LiveTvModel).execute() } ?: return@withLock
        // A saved list goes through update, so it gets a listGen number just like a download. It
        // is read with the current ActiveProfile.
        update(saved.first, saved.second, ActiveProfile.current)
    }

    /** Publishes a freshly downloaded list. */
    fun update(list: List<LiveChannel>, cats: Map<String, String>, profile: NamingProfile) {
        // Only the increment is locked; applyUpdate runs outside the lock.
        val gen = synchronized(this) { ++listGen }
        applyUpdate(list, cats, profile, gen)
    }

    /** Rebuilds the lineup off the main thread; a newer build supersedes this one. */
    fun buildLineup() {
        val gen = Ref.IntRef()
        // The inputs are captured under the same lock as the increment, so a task's number always
        // matches the snapshot it builds from.
        val task = synchronized(this) {
            gen.element = ++lineupGen
            BuildLineupTask(_state.value.chosen, channels, categories, listProfile, this, gen, byId)
        }
        scope.launch(Dispatchers.Default) { task.execute() }
    }

    /** False when a newer build started since [gen]. */
    fun publishLineup(gen: Int, lineup: Lineup, provisional: Boolean): Boolean = synchronized(this) {
        // Example: builds 3 and 4 start and build 3 finishes last. It sees lineupGen 4 and is
        // dropped. The provisional flag does not change what is published.
        if (gen != lineupGen) return false
        _state.update { it.copy(lineup = lineup) }
        true
    }

    fun rows(source: TvSource, state: LiveTvState = _state.value): List<ListRow> =
        Rail.list(source, state.lineup, state, RowsChannelsRef(this), byId::get)

    fun channels(ids: List<Long>): List<LiveChannel> = ids.mapNotNull { byId[it] }

    fun channelsIn(key: String): List<LiveChannel> = byGroup[key].orEmpty()

    /** Channels whose folded title has every word of [query], chosen countries first. */
    fun search(query: String, limit: Int): List<LiveChannel> = SearchTask(query, this, limit).execute()

    suspend fun searchRows(q: String): List<ListRow> = withContext(Dispatchers.Default) {
        SearchFoundTask(search(q, SEARCH_HITS + 1), _state.value.lineup ?: Lineup.EMPTY).execute().rows
    }

    fun showAllGroups() {
        prefs.edit().remove(HIDDEN_GROUPS).apply()
        _state.update { it.copy(hiddenGroups = emptySet()) }
        regroup()
    }

    // Codes are stored comma-joined, and savedCountries drops empty pieces, so an empty list reads
    // back as empty. regroup uses the new choice first, then a lineup build starts.
    fun setCountries(codes: List<String>) {
        prefs.edit().putString(COUNTRIES, codes.joinToString(",")).apply()
        _state.update { it.copy(chosen = codes) }
        regroup()
        buildLineup()
    }

    fun markTvSetupDone() {
        prefs.edit().putBoolean(SETUP_DONE, true).apply()
        _state.update { it.copy(tvSetupDone = true) }
    }

    fun setMarket(key: String) {
        prefs.edit().putString(MARKET, key).apply()
        _state.update { it.copy(market = key) }
    }

    fun entryOf(id: Long): TvChannel? = _state.value.lineup?.entryOf?.get(id)

    private fun copiesOf(id: Long): List<LiveChannel> = entryOf(id)?.variants ?: listOfNotNull(byId[id])

    /** The copy to start on (null = the channel itself) and whether it played as HLS. */
    fun startCopy(id: Long): Pair<LiveChannel?, Boolean> {
        val copies = copiesOf(id)
        // fallback is the first copy not marked bad this session. pickCopy weighs it against the
        // remembered good copy.
        val fallback = copies.firstOrNull { it.id !in bad }?.id
        val (pick, hls) = GoodStreams.pickCopy(goodCopies.get(id.toString()), copies.map { it.id }, { it in bad }, fallback)
        // The copy is null when the pick is the channel's own id or matches no copy. hls passes
        // through from pickCopy either way.
        return copies.firstOrNull { it.id == pick && it.id != id } to hls
    }

    fun playedWell(id: Long, playingId: Long, hls: Boolean) {
        bad.remove(playingId)
        goodCopies.remember(id.toString(), playingId, hls)
    }

    /** Marks [watchingId] bad; the next copy to try, or null when there is no other. */
    fun markBad(id: Long, watchingId: Long): LiveChannel? {
        // Example: copies are [10, 11, 12] and 10 is already bad. Watching 11 fails, so 12 is
        // returned. When every copy is bad, the result is null.
        bad += watchingId
        goodCopies.forget(id.toString(), watchingId)
        return copiesOf(id).firstOrNull { it.id != watchingId && it.id !in bad }
    }

    /** A copy of the channel with a catch-up archive: the one playing if it has one. */
    fun archiveCopyFor(id: Long, playingId: Long): LiveChannel? {
        // The search order is: the playing copy, then the channel's own copies, then any channel
        // in the whole list with the same normalised title.
        byId[playingId]?.takeIf { it.archiveDays > 0 }?.let { return it }
        copiesOf(id).firstOrNull { it.archiveDays > 0 }?.let { return it }
        // The index is built on first need and cached in archiveByKey; this method never clears
        // it.
        val index = archiveByKey ?: channels.filter { it.archiveDays > 0 }.groupBy { Text.norm(it.title) }
            .also { archiveByKey = it }
        return byId[id]?.let { index[Text.norm(it.title)]?.firstOrNull() }
    }

    fun markWatched(id: Long) {
        // Example: recents [5, 7, 9] with 7 watched gives [7, 5, 9]. The list is capped at
        // MAX_RECENTS.
        val recents = (listOf(id) + _state.value.recents.filter { it != id }).take(MAX_RECENTS)
        saveIds(RECENTS, recents)
        _state.update { it.copy(recents = recents) }
    }

    // A saved id on any variant counts, so favouriting one copy marks the whole entry.
    fun isFavorite(id: Long, state: LiveTvState): Boolean =
        id in state.favorites || entryOf(id)?.variants?.any { it.id in state.favorites } == true

    fun toggleFavorite(id: Long) {
        // Unfavouriting removes the ids of every copy plus id itself, while favouriting adds only
        // id.
        val favs = _state.value.favorites.let { if (isFavorite(id, _state.value)) it - copiesOf(id).map { c -> c.id }.toSet() - id else it + id }
        saveIds(FAVORITES, favs)
        _state.update { it.copy(favorites = favs) }
    }

    suspend fun nowNext(id: Long): List<Programme> {
        val source = live() ?: return emptyList()
        // With no live source, an empty list is returned without asking the guide.
        return GuideClock.programmes(NowNextRef(source)(id), zone(), Instant.now())
    }

    internal fun savedCountries(): List<String> =
        prefs.getString(COUNTRIES, null)?.split(',')?.filter { it.isNotEmpty() }.orEmpty()

    /** Favourites and recents keep only ids the list still has, once a list is loaded. */
    internal fun relink() {
        // With no list loaded, every saved id would fail the check, so favourites and recents
        // would be emptied.
        if (byId.isEmpty()) return
        // Ids are read back from prefs and the filtered lists are not saved, so ids missing today
        // return once a list has them again.
        _state.update { s ->
            s.copy(favorites = ids(FAVORITES).filter { it in byId }, recents = ids(RECENTS).filter { it in byId })
        }
    }

    /** The provider's groups, and those of the chosen countries. */
    internal fun regroup() {
        val s = _state.value
        // Groups with no channels in byGroup are dropped. The country is empty when groupCountry
        // has none.
        val all = categories.map { (id, name) ->
            val (title, tags) = Names.groupTitle(name, listProfile)
            LiveGroup(id, groupCountry[id].orEmpty(), title, tags, byGroup[id]?.size ?: 0)
        }.filter { it.count > 0 }
        val chosen = s.chosen.toSet()
        _state.update {
            it.copy(
                providerGroups = all,
                groups = all.filter { g -> ("*" in chosen || g.country in chosen) && g.id !in it.hiddenGroups },
            )
        }
    }

    // Non-numeric pieces are skipped, so one damaged entry loses only that id.
    private fun ids(key: String): List<Long> =
        prefs.getString(key, null)?.split(',')?.mapNotNull { it.toLongOrNull() }.orEmpty()

    private fun saveIds(key: String, ids: List<Long>) = prefs.edit().putString(key, ids.joinToString(",")).apply()

    companion object {
        const val FAVORITES = "tv_favorites"
        const val RECENTS = "tv_recents"
        const val COUNTRIES = "tv_countries"
        const val MARKET = "tv_market"
        const val SETUP_DONE = "tv_setup_v2"
        const val HIDDEN_CHANNELS = "tv_hidden_channels"
        const val HIDDEN_GROUPS = "tv_hidden_groups"
        const val GOOD_COPIES = "tv_good_copies"
        const val MAX_RECENTS = 20
        const val SEARCH_HITS = 600

        /** The name shown for a country code; every profile reads the same names. */
        fun countryName(code: String, profile: NamingProfile): String = Countries.name(code)

        /** The guide ids worth fetching for [list]. */
        fun wantedGuideIds(list: List<LiveChannel>): Set<String> =
            list.mapNotNullTo(HashSet()) { it.epgId?.takeIf(String::isNotBlank) }
    }
}
