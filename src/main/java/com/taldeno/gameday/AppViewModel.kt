/*
 * Holds the app's long-lived state and starts every background loop in viewModelScope when the
 * model is created. The channel list comes from either a playlist source or an Xtream server.
 * refreshChannels hands it to setChannels, which swaps in a new matcher and calls rebuild. Scores
 * arrive through a guarded SportsFeed into onScores, which updates fetched and games and then
 * launches rebuild. rebuild runs one at a time under rebuildLock, builds the rows on
 * Dispatchers.Default, publishes them into _state and saves a snapshot. Each setting is written to
 * prefs first and then mirrored into its StateFlow, so the saved value and the shown value stay
 * equal.
 */
package com.taldeno.gameday

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import com.taldeno.gameday.catchup.KickoffCheck
import com.taldeno.gameday.catchup.ReplayFinder
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.data.AllChannelsCache
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.ChannelsDue
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.EspnClient
import com.taldeno.gameday.data.GuideRefresher
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.LiveSource
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.ServerZoneStore
import com.taldeno.gameday.data.SignInResult
import com.taldeno.gameday.data.SourceKind
import com.taldeno.gameday.data.WallsSite
import com.taldeno.gameday.data.XtreamClient
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.diag.Diagnostics
import com.taldeno.gameday.diag.LogReports
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.NotNow
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.hopper.GoodStreams
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.HopperSets
import com.taldeno.gameday.hopper.HopperStore
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Matcher
import com.taldeno.gameday.match.SportGroup
import com.taldeno.gameday.match.StreamHealth
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.UkGuide
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileDetector
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.HopperWorld
import com.taldeno.gameday.remote.LanAddress
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.remote.PhoneWorld
import com.taldeno.gameday.remote.PlayerRoute
import com.taldeno.gameday.sports.CricketSource
import com.taldeno.gameday.sports.EspnSource
import com.taldeno.gameday.sports.JustFinished
import com.taldeno.gameday.sports.RedZone
import com.taldeno.gameday.sports.Sources
import com.taldeno.gameday.sports.SportsFeed
import com.taldeno.gameday.sports.SportsSource
import com.taldeno.gameday.sports.f1.PitWalls
import com.taldeno.gameday.sports.GolfWalls
import com.taldeno.gameday.sports.tennis.CourtWalls
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.OwnSubsStore
import com.taldeno.gameday.walls.GameWalls
import com.taldeno.gameday.walls.MatchdayProbe
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallData
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallPlan
import com.taldeno.gameday.walls.WallReminders
import com.taldeno.gameday.walls.WallSchedule
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The app's state and its machinery: the signed-in provider's channel list and its refresh
 * loop, the scores feed and the home rows built from it, walls, teams, the hopper, good and bad
 * streams, reminders, VOD, own subtitles, home memory, the phone link and the overnight work.
 * Everything starts here, in [viewModelScope], when App() first asks for the model.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /** The main prefs of the active profile: league, favourite, hopper and nightly keys live here. */
    val prefs: SharedPreferences = Profiles.main(app)
    /**
     * Built from the same prefs; profiles.active is read whenever channels are derived, saved or
     * regrouped, and detection can replace it through naming.
     */
    internal val profiles = NamingProfiles(prefs)
    private val account = Account.store(app)
    /**
     * May be null when nothing is stored, so every use below falls back to Creds.NONE.
     */
    private val creds: Creds? = Account.start(account, Creds.NONE)

    /**
     * One shared client (15 s connect, 90 s read) serves the scoreboard, cricket, Xtream and
     * playlist downloads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).build()
    /**
     * newBuilder keeps the shared client's connection pool and dispatcher and only lowers the read
     * timeout to 20 s, so a login check gives up sooner than a list download.
     */
    val signInHttp: OkHttpClient = http.newBuilder().readTimeout(20, TimeUnit.SECONDS).build()

    /**
     * Its lastModified time is the input to channelsDueAt, and refreshChannels touches it even
     * when nothing new arrived.
     */
    val cacheFile = File(app.filesDir, "channels.tsv")
    val snapshotFile = File(app.filesDir, "home.json")
    val channelsLock = Mutex()
    /**
     * Serializes rebuild so two overlapping rebuilds cannot publish rows in the wrong order or
     * write the snapshot twice at once.
     */
    private val rebuildLock = Mutex()

    /**
     * Built even when a playlist is signed in, in which case it runs on Creds.NONE.
     */
    val xtream = XtreamClient(creds ?: Creds.NONE, http)
    /**
     * Non-null only when the account stores a playlist; its presence decides the live source, the
     * VOD source and kind.
     */
    val playlistSource: PlaylistSource? = Account.playlist(account)?.let {
        PlaylistSource(it, app.filesDir, File(app.filesDir, "playlist_vod"), prefs, PlaylistSource.httpGet(http))
    }
    private val xtreamSource = XtreamSource(creds ?: Creds.NONE, http)
    /**
     * A playlist always wins over Xtream when both could exist.
     */
    private val live: LiveSource = playlistSource ?: xtreamSource
    /**
     * Passed to ChannelsDue.at, so the two source kinds can be due on different schedules.
     */
    private val kind = if (playlistSource != null) SourceKind.PLAYLIST else SourceKind.XTREAM
    /**
     * The zone fetch is cast to a plain suspend function; liveTv asks for this zone only when no
     * playlist is signed in.
     */
    private val serverZones = ServerZoneStore(prefs, fetch = ServerZoneFetch(this, null) as suspend () -> ZoneId?)

    /**
     * A GuideRefresher exists only when the live source offers a full guide; otherwise
     * liveTv.guideRefresher is null and refreshEverything skips it.
     */
    val liveTv = LiveTvModel(
        app.filesDir, prefs, viewModelScope, { live },
        live.fullGuide()?.let { GuideRefresher(app.filesDir, prefs, it, viewModelScope) },
        zone = { if (playlistSource == null) serverZones.zone() else null },
    )
    /**
     * Same precedence as live: the playlist when present, otherwise Xtream.
     */
    val vod = VodModel(playlistSource ?: xtreamSource, prefs, viewModelScope, app.cacheDir)

    // -- Scores --------------------------------------------------------------------------------

    val wallData = WallData(File(app.filesDir, "walls.json"))
    /**
     * The onCalendar callback writes what ESPN returns into wallData, the same store the walls
     * read.
     */
    val espn = EspnSource(EspnClient(http), onCalendar = CalendarWriter(wallData))
    /**
     * Merges ESPN and cricket behind one SportsSource; guardedSource wraps it below.
     */
    private val sources = Sources(espn, CricketSource(http))

    /** Every scoreboard request goes through the feed's guard: the per-minute cap and the pause. */
    private val guardedSource = object : SportsSource by sources {
        // feed is declared just below, but this body runs only when the feed fetches, after
        // construction is complete; every other SportsSource member goes straight to sources.
        override suspend fun fetch(league: League, date: LocalDate?) = feed.guarded { sources.fetch(league, date) }
    }
    /**
     * The league list is a lambda, so hiding or reordering leagues takes effect on the next fetch
     * without rebuilding the feed; scores persist to scores.json, the file resetFeed deletes.
     */
    val feed: SportsFeed = SportsFeed(
        guardedSource, { leaguesOn() }, store = SportsFeed.FileStore(File(app.filesDir, "scores.json")),
        log = { YagiLog.i("YagiPerf", it) },
    )
    /**
     * Remembers when each game was first seen finished; onScores feeds it and games uses its times
     * to decide when a game leaves Home.
     */
    val finishClock = JustFinished.Clock()
    val wallRefresh = WallRefresh()

    /** Everything the feed answered, and the part of it worth showing. */
    @Volatile var fetched: List<Game> = emptyList()
    /**
     * The subset of fetched that SportsFeed.shown keeps, using a finish time from finishClock or,
     * failing that, the scheduled end.
     */
    @Volatile var games: List<Game> = emptyList()
    /**
     * Mirrors the feed's ready flag and is set in onScores on every answer.
     */
    @Volatile var gamesReady = false
    /**
     * Game id to the carrier labels found on the guide. It is replaced with a new map instead of
     * being mutated, so readers see either the old map or the new one whole.
     */
    @Volatile var confirmedUk: Map<String, Set<String>> = emptyMap()
    /**
     * Grows by every game checkUkCoverage examines, whether or not a carrier turned up, and is
     * handed back to UkGuide.gamesToCheck on later passes.
     */
    private val ukLooked = HashSet<String>()
    /**
     * Concurrent because team loads for several leagues can fill it at the same time.
     */
    val teamCache: MutableMap<League, List<TeamGroup>> = java.util.concurrent.ConcurrentHashMap()
    /**
     * At most one pending drop of a finished game; dropFinishedLater cancels the previous job
     * before starting the next.
     */
    private var finishJob: Job? = null

    /** The channel-matching context the rows are built with. */
    class Matching(val matcher: Matcher?, val health: StreamHealth.Scores) {
        /**
         * With no matcher yet this returns an empty list; otherwise the matcher's streams for the
         * game are reordered by the health scores of that game.
         */
        fun streams(g: Game, confirmed: Set<String>): List<StreamOption> =
            matcher?.let { health.rank(g.id, it.streamsFor(g, confirmed)) }.orEmpty()
    }
    /**
     * Serialized into prefs through the callback on every change and read back from the same key
     * on start.
     */
    private val goodStreams = GoodStreams(prefs.getString(GOOD_STREAMS, null)) { prefs.edit().putString(GOOD_STREAMS, it).apply() }
    private val health = StreamHealth(prefs.getString(STREAM_HEALTH, null), { prefs.edit().putString(STREAM_HEALTH, it).apply() })
    /**
     * Holds a null matcher until the first setChannels, so rows built before then carry no
     * streams.
     */
    @Volatile private var matching = Matching(null, health.snapshot())
    /**
     * channels, wallDates and wallText are replaced together in setChannels; until then walls get
     * no channels, no dates and each channel's own name.
     */
    @Volatile private var channels: List<Channel> = emptyList()
    @Volatile private var wallDates: (Channel) -> List<LocalDate> = { emptyList() }
    @Volatile private var wallText: (Channel) -> String = { it.name }

    /**
     * Seeded from prefs; a stored spoiler name that matches no entry falls back to SHOW.
     */
    val _state = MutableStateFlow(
        UiState(
            leagues = LeaguePrefs.loadOrder(prefs),
            hidden = LeaguePrefs.loadHidden(prefs),
            favorites = prefs.getStringSet(FAVORITES, null).orEmpty().toSet(),
            spoilers = prefs.getString(SPOILERS, null)?.let { s -> Spoilers.entries.firstOrNull { it.name == s } } ?: Spoilers.SHOW,
            onboarded = prefs.getBoolean(ONBOARDED, false),
        ),
    )
    val state: StateFlow<UiState> = _state
    /**
     * Set after refreshChannels has saved a derived list once in this process.
     */
    @Volatile var hasSavedChannels = false
    /**
     * Stamped at the start of every refresh attempt, failed ones included, so ChannelsDue can
     * space out retries.
     */
    @Volatile private var lastTry = 0L

    // -- Streams, hopper, reminders, home ------------------------------------------------------

    val hopper = HopperStore(prefs.getString(HOPPER, null), { prefs.edit().putString(HOPPER, it).apply() })
    /**
     * Every reminder change goes through saveReminders, which updates this flow and the prefs
     * string together.
     */
    private val _reminders = MutableStateFlow(Reminders.parse(prefs.getString(REMINDERS, null)))
    val reminders: StateFlow<Reminders> = _reminders
    /**
     * An unknown or missing stored name starts the app on HOME.
     */
    private val _startOn = MutableStateFlow(prefs.getString(START_ON, null)?.let { s -> StartOn.entries.firstOrNull { it.name == s } } ?: StartOn.HOME)
    val startOn: StateFlow<StartOn> = _startOn
    private val _notInterested = MutableStateFlow(prefs.getStringSet(NOT_INTERESTED, null).orEmpty().toSet())
    val notInterested: StateFlow<Set<String>> = _notInterested
    /**
     * Parsed against today's date, the same date notNow passes when it adds a reason.
     */
    private val _notNow = MutableStateFlow(NotNow.parse(prefs.getString(NOT_NOW, null), LocalDate.now()))
    val notNow: StateFlow<Set<String>> = _notNow
    /** This launch's number, counted as the model starts: Home welcomes the first few (Welcome.shows). */
    val launch = prefs.getInt(LAUNCHES, 0) + 1
    /**
     * Stored names that no longer match a HowTo entry are dropped.
     */
    private val _welcomeOpened = MutableStateFlow(prefs.getStringSet(WELCOME_OPENED, null).orEmpty().mapNotNull { n -> HowTo.entries.firstOrNull { it.name == n } }.toSet())
    /** The how-tos opened from Home's welcome, which count as tried. */
    val welcomeOpened: StateFlow<Set<HowTo>> = _welcomeOpened
    /**
     * Each mode here is read once from prefs; its cycle or set method writes prefs first and then
     * the flow.
     */
    private val _nudgeMode = MutableStateFlow(NudgeMode.of(prefs.getString(NUDGES, null)))
    val nudgeMode: StateFlow<NudgeMode> = _nudgeMode
    private val _tickerMode = MutableStateFlow(TickerMode.of(prefs.getString(TICKER, null)))
    val tickerMode: StateFlow<TickerMode> = _tickerMode
    private val _ordered = MutableStateFlow(prefs.getBoolean(EXCITEMENT_ORDER, false))
    val ordered: StateFlow<Boolean> = _ordered
    private val _f1Driver = MutableStateFlow(prefs.getString(F1_DRIVER, null))
    val f1Driver: StateFlow<String?> = _f1Driver

    /**
     * Shared with the phone link as its subs desk, so subtitles added from the phone land in the
     * same store.
     */
    val ownSubs = OwnSubsDesk(OwnSubsStore(File(app.filesDir, "own_subs")), log = { YagiLog.i("YagiSubs", it) })
    /**
     * One route object read by both phoneWorld and phoneBrowse for what is playing and whether a
     * wall is shown.
     */
    val playerRoute = PlayerRoute()
    /**
     * The phone page is read from assets on each request and becomes an empty string if it cannot
     * be read.
     */
    val phoneHopper = PhoneHopperLink(
        hopper, PhoneWorldSupplier(this), lan = { LanAddress.find(app) },
        page = { runCatching { app.assets.open("phone/buddy.html").bufferedReader().use { it.readText() } }.getOrDefault("") },
        log = { YagiLog.i("YagiPhone", it) }, browse = PhoneBrowseSupplier(this), subs = ownSubs,
    )
    /**
     * Each posted report also carries the leagues currently on.
     */
    val logReports = LogReports(Diagnostics.crashDir(app), viewModelScope, post = { kind, files -> Diagnostics.post(app, kind, files, leaguesOn()) })

    init {
        // Set before any loop is launched, so every derivation started below sees the active
        // naming profile.
        ActiveProfile.current = profiles.active
        HomeMemory.attach(prefs)
        // The launch count is saved as soon as the model exists, so a model created and dropped
        // quickly still counts.
        prefs.edit().putInt(LAUNCHES, launch).apply()
        logReports.load()
        val scope = viewModelScope
        // Every job below runs in viewModelScope and is cancelled with it when the model is
        // cleared.
        scope.launch { startLoadingLog(this@AppViewModel) }
        // Runs on IO and only when a playlist is signed in.
        playlistSource?.let { scope.launch(Dispatchers.IO) { warmPlaylist(it) } }
        scope.launch { startLoadingJob(this) }
        scope.launch { logForegroundOnce() }
        scope.launch { runFeedLoop() }
        scope.launch { collectScores() }
        scope.launch { pollUkCoverage(this) }
        scope.launch { refreshWalls(this) }
        // A failed walls-site refresh is swallowed; wallInputs then reads whatever
        // WallsSite.current still holds.
        scope.launch { runCatching { WallsSite.refresh(app) } }
        scope.launch { NightlyBooking(this@AppViewModel, app)() }
        scope.launch { ForegroundWatcher(this@AppViewModel, app)() }
        // The BooleanRef keeps the collector's state from one emission to the next.
        scope.launch { AppForeground.isForeground.collect(ForegroundFlowCollector<Boolean>(Ref.BooleanRef(), this@AppViewModel)) }
        scope.launch { WarmOwnSubs(this@AppViewModel)() }
        // A failed recheck is ignored.
        scope.launch { runCatching { Pro.recheckIfDue(app) } }
    }

    /** Follows the screen's lifecycle: the loops run only while the app is on screen. */
    fun watch(lifecycle: Lifecycle) = AppForeground.watch(lifecycle)

    /**
     * Only the phone link needs an explicit close; the coroutines end with viewModelScope.
     */
    override fun onCleared() {
        phoneHopper.close()
    }

    /**
     * Keeps the user's order and drops hidden leagues, for example leagues [F1, EPL] with hidden
     * {F1} give [EPL].
     */
    private fun leaguesOn(): List<League> = _state.value.let { s -> s.leagues.filter { it !in s.hidden } }

    // -- Channels ------------------------------------------------------------------------------

    /** The next time the channel list is due a download. */
    fun channelsDueAt(now: Long = System.currentTimeMillis()): Long =
        ChannelsDue.at(kind, cacheFile.lastModified(), lastTry, now)

    /**
     * The matcher is built before any field changes and rebuild runs last, so the rows are rebuilt
     * with the new matcher, channels and wall helpers together.
     */
    suspend fun setChannels(list: List<Channel>) {
        val profile = profiles.active
        val matcher = setChannelsMatcher(list, profile)
        channels = list
        // wallDates and wallText come from the same matcher, so walls and rows agree on channel
        // names.
        wallDates = WallDatesChannel1(matcher)
        wallText = ChannelText(matcher)
        // The health snapshot is refreshed here too, so the new matcher ranks with current scores.
        matching = Matching(matcher, health.snapshot())
        _state.update { it.copy(channelsLoaded = true, channelCount = matcher.channelCount) }
        rebuild()
    }

    /** Downloads the list when it changed, derives the sports channels and saves both. */
    suspend fun refreshChannels() {
        // Stamped before the attempt, so a failure still delays the next try.
        lastTry = System.currentTimeMillis()
        // The playlist or Xtream path is chosen by the same test as live; any exception is logged
        // by class name and becomes null.
        val fresh = runCatching {
            if (playlistSource != null) fetchPlaylist(playlistSource) else fetchLiveChannels(this)
        }.onFailure { YagiLog.w("YagiPerf", "channels: refresh failed: ${it.javaClass.simpleName}") }.getOrNull()
        // Null covers both failure and an unchanged list; touching the cache moves channelsDueAt
        // forward without rewriting the file.
        if (fresh == null) {
            // Unchanged (or failed): only the cache's stamp moves.
            if (cacheFile.exists()) cacheFile.setLastModified(System.currentTimeMillis())
            return
        }
        val cats = fresh.categories
        // Detection runs on Default with lastTry as the ready time, so the logged wait measures
        // from the start of this refresh.
        val profile = withContext(Dispatchers.Default) {
            resolveNamingProfile(this@AppViewModel, cats, fresh.channels, System.currentTimeMillis(), lastTry)
        }
        // The whole list is saved for later detection and re-derivation; a write failure is
        // ignored.
        withContext(Dispatchers.IO) { runCatching { AllChannelsCache.save(getApplication<Application>().filesDir, fresh.channels, cats) } }
        // liveTv gets every channel, while only the derived sports list below goes into
        // setChannels.
        liveTv.update(fresh.channels, cats, profile)
        val list = withContext(Dispatchers.Default) { deriveChannelList(this@AppViewModel, fresh, cats, profile) }
        setChannels(list)
        // Saving follows setChannels, so the rows update before the disk write finishes.
        withContext(Dispatchers.IO, SaveChannels(this, list, profile, null) as suspend CoroutineScope.() -> Result<Unit>)
        hasSavedChannels = true
        // Read after the save, so the shown update time matches the file just written.
        _state.update { it.copy(channelsUpdatedAt = cacheFile.lastModified()) }
    }

    /**
     * Fire-and-forget; the work itself is in RefreshNow.
     */
    fun refreshNow() {
        viewModelScope.launch(block = RefreshNow(this, null) as suspend CoroutineScope.() -> Unit)
    }

    /** The naming profile [everything] follows, detected at [at] from a list ready since [ready];
     *  a failed detection keeps the stored one. */
    fun naming(categories: Map<String, String>, everything: List<LiveChannel>, at: Long, ready: Long): NamingProfile {
        // Timing starts before detection, so took covers only ProfileDetector.detect.
        val started = System.currentTimeMillis()
        // Converts at to a date in the device's zone, so detection judges the list by the local
        // day.
        val today = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
        // A throw or a null result returns the stored profile unchanged and logs nothing.
        val seen = runCatching { ProfileDetector.detect(categories, everything, today) }.getOrNull() ?: return profiles.active
        val took = System.currentTimeMillis() - started
        // The wait since ready is clamped at zero, so a ready time later than started logs 0
        // instead of a negative value.
        YagiLog.i("YagiPerf", NamingProfiles.DetectTiming(everything.size, took, took, (started - ready).coerceAtLeast(0)).line("naming"))
        // A non-null result means the profile changed; it is then made active for the derivations
        // that read ActiveProfile.current.
        profiles.detected(seen, at)?.let {
            YagiLog.i("YagiPerf", "naming profile now ${it.kind} ${it.signature}")
            ActiveProfile.current = it
        }
        return profiles.active
    }

    /** Re-derives the saved list after the profile changed. */
    suspend fun rederiveSaved() {
        // Reads the active profile once, so the list is read and its groups saved with the same
        // profile.
        val profile = profiles.active
        val fresh = withContext(Dispatchers.IO, ReadSavedChannels(this, profile, null) as suspend CoroutineScope.() -> List<Channel>?)
            ?: return
        setChannels(fresh)
        // Only the groups are written back; the derived list was already published through
        // setChannels.
        withContext(Dispatchers.IO) { saveGroupsOnly(this@AppViewModel, fresh, profile) }
    }

    /** Detects the naming profile from the saved whole list while none is known. */
    suspend fun detectSaved() {
        // Returns when no whole list was ever saved.
        val (list, cats) = withContext(Dispatchers.IO) { AllChannelsCache.load(getApplication<Application>().filesDir) } ?: return
        val before = profiles.active
        // The same timestamp is used for at and ready, so the logged wait is 0.
        System.currentTimeMillis().let { naming(cats, list, it, it) }
        // Re-derivation runs only when detection actually switched the active profile.
        if (profiles.active != before) rederiveSavedSafely()
    }

    fun logFirstRows(src: String) {
        YagiLog.i("YagiPerf", "first rows from $src: ${_state.value.rows.size} rows")
    }

    /** Logs when the app first comes on screen. */
    suspend fun logForeground() {
        // Suspends until the first true, logs once and returns; later foreground changes are not
        // logged here.
        AppForeground.isForeground.first { it }
        YagiLog.i("YagiPerf", "foreground: first screen")
    }

    // -- Scores and rows -----------------------------------------------------------------------

    fun onScores(s: SportsFeed.Scores) {
        // One now is shared by finishClock, shown and dropFinishedLater, so they all judge the
        // same moment.
        val now = Instant.now()
        // finishClock must see the new answer before shown asks it for finish times.
        finishClock.see(s.games, s.answeredAt, now)
        fetched = s.games
        // A game with no observed finish uses its scheduled end from JustFinished.
        games = SportsFeed.shown(fetched, now) { finishClock.endedAt(it) ?: JustFinished.scheduledEnd(it) }
        gamesReady = s.ready
        // A null answer time keeps the previous updatedAt; the error text is the message or,
        // without one, the exception's class name.
        _state.update {
            it.copy(
                gamesLoaded = s.ready, updatedAt = s.at ?: it.updatedAt, fromSnapshot = false,
                scoresPaused = s.pausedUntil?.let(SportsFeed::pausedText),
                error = s.failure?.let { e -> e.message ?: e.javaClass.simpleName },
            )
        }
        // onScores is not suspending, so the rebuild and the next drop run in a launched
        // coroutine, in that order.
        viewModelScope.launch {
            rebuild()
            dropFinishedLater(now)
        }
    }

    /** Schedules the next time a finished game leaves the rows. */
    fun dropFinishedLater(now: Instant) {
        // A null next exit leaves any earlier job running; otherwise the earlier job is cancelled
        // before the new one starts.
        val at = JustFinished.nextExit(fetched, GameEndedAt(finishClock), now) ?: return
        finishJob?.cancel()
        finishJob = viewModelScope.launch { finishAfterDelay(this@AppViewModel, now, at) }
    }

    /** Recomputes the home rows, publishes them and saves the snapshot; one rebuild at a time. */
    suspend fun rebuild() {
        rebuildLock.withLock { rebuildLocked() }
    }

    private suspend fun rebuildLocked() {
        // State is read once, so favourites, order and hidden leagues come from the same snapshot
        // throughout the rebuild.
        val s = _state.value
        val now = Instant.now()
        val off = s.hidden
        // Wall cards are built from every fetched game, not only the shown ones, over the leagues
        // that are on.
        val cards = GameWalls.cards(fetched, leaguesOn(), now, hideSunday = false)
        // Keeps the current matcher but takes a fresh health snapshot, so marks made since the
        // last rebuild change the ranking.
        matching = Matching(matching.matcher, health.snapshot())
        val rows = withContext(
            Dispatchers.Default,
            BuildRows(this, games, matching, s.favorites, s.leagues, cards, off, null) as suspend CoroutineScope.() -> List<GameRow>,
        )
        // Rows shown from the snapshot stay until the scores have loaded.
        if (rows.isEmpty() && !s.gamesLoaded && s.rows.isNotEmpty()) return
        // Once scores have loaded, empty rows are published as they are.
        _state.update { it.copy(rows = rows) }
        // An empty result never overwrites the saved snapshot.
        if (rows.isNotEmpty()) {
            withContext(Dispatchers.IO, SaveHomeSnapshot(this, rows, null) as suspend CoroutineScope.() -> Result<Unit>)
        }
    }

    /**
     * Sunday cards are appended after the shown games, and a red-zone view is added only when
     * RedZone.view returns one for the fetched games.
     */
    fun buildRows(
        games: List<Game>,
        matching: Matching,
        favs: Set<String>,
        order: List<League>,
        confirmedUk: Map<String, Set<String>>,
        sunday: List<Game>,
        fetched: List<Game>,
    ): List<GameRow> {
        val now = Instant.now()
        // Each game's streams are matched with that game's confirmed UK carriers, or with none
        // when it has no entry.
        val streams = { g: Game -> matching.streams(g, confirmedUk[g.id].orEmpty()) }
        val views = (games + sunday).map { GameView(it, streams(it), isFavorite(it, favs)) } +
            listOfNotNull(RedZone.view(fetched, now, streams))
        // Whether any favourite exists is passed as well as the order, so HomeRows can lay rows
        // out differently without favourites.
        return HomeRows.build(views, favs.isNotEmpty(), order, now)
    }

    /**
     * A game is a favourite when either team's key, the league name, a colon and the team id (for
     * example EPL:42), is in favs.
     */
    private fun isFavorite(g: Game, favs: Set<String>) =
        listOfNotNull(g.away, g.home).any { "${g.league.name}:${it.id}" in favs }

    /**
     * A game can sit in more than one row, so views are made unique by game id, keeping the first.
     */
    private fun views(): List<GameView> = _state.value.rows.flatMap { it.games }.distinctBy { it.game.id }

    /**
     * Only live games, excluding wall cards.
     */
    fun liveGames(): List<GameView> = views().filter { it.game.state == GameState.LIVE && !it.game.isWallCard }
        .sortedWith(ByLeague(ByStart(FavoriteFirst())))

    /**
     * Every game that has not finished, excluding wall cards.
     */
    fun panelGames(): List<GameView> = views().filter { it.game.state != GameState.POST && !it.game.isWallCard }
        .sortedWith(ByLeague(ByStart(FavoriteFirst())))

    /** Looks for English Premier League fixtures on the guide of their default carriers. */
    suspend fun checkUkCoverage() {
        // Without a matcher there are no carrier channels to look up, so nothing is checked.
        val matcher = matching.matcher ?: return
        val check = UkGuide.gamesToCheck(games, confirmedUk, ukLooked, Instant.now())
        if (check.isEmpty()) return
        // For each carrier label, the now/next entries of all its EPL channels are gathered; a
        // failing guide lookup contributes an empty list.
        val guide = UkGuide.carriers.associateWith { label ->
            matcher.carrierChannels(label, League.EPL).flatMap { runCatching { liveTv.nowNext(it.id) }.getOrDefault(emptyList()) }
        }
        var found = false
        for (g in check) {
            // Every checked game is recorded, whether or not a carrier was found.
            ukLooked += g.id
            val carriers = UkGuide.confirmedCarriers(g, guide)
            // found becomes true only when some game gained carriers.
            if (carriers.isNotEmpty()) { confirmedUk = confirmedUk + (g.id to carriers); found = true }
        }
        // Rows are rebuilt only when UkCoverageFlag returns true for this pass.
        if (UkCoverageFlag()(found)) rebuild()
    }

    // -- Walls ---------------------------------------------------------------------------------

    /** Fetches what the walls plan still lacks: one matchday probe per league and the next F1 weekend. */
    inner class WallRefresh {
        /**
         * Inputs are computed once per pass, so every probe and the F1 fetch plan from the same
         * moment.
         */
        suspend fun pass() {
            val at = wallInputs(Instant.now())
            for ((league, day) in WallSchedule.toProbe(at)) {
                // A null answer skips this league and day and stores no probe.
                val found = WallRefresh3(this@AppViewModel)(league, day) ?: continue
                wallData.putProbe(
                    MatchdayProbe(league, day.toString(), found.minOfOrNull { it.start }?.toEpochMilli(), found.size, System.currentTimeMillis()),
                )
            }
            // At most one F1 weekend per pass; a null id or a null result stores nothing.
            WallSchedule.f1ToFetch(at)?.let { id -> WallRefresh2(this@AppViewModel)(id)?.let(wallData::putF1) }
        }
    }

    /**
     * Uses the device zone, every fetched game and the leagues on; wallPlans passes its own zone,
     * the shown games and the leagues on.
     */
    private fun wallInputs(now: Instant) = wallData.inputs(
        now, ZoneId.systemDefault(), WallsSite.current(getApplication()).orEmptyEvents(), fetched, leaguesOn().toSet(),
    )

    /**
     * No static walls yet means no extra events.
     */
    private fun com.taldeno.gameday.walls.StaticWalls?.orEmptyEvents() = this?.events.orEmpty()

    /** The wall a game opens, or null when it has none. */
    fun wall(gv: GameView): Wall? {
        // Cases are tried in order: Sunday card, matchday card, F1, tennis, and anything else goes
        // to golf. An F1 build that returns null gives null.
        val g = gv.game
        val now = Instant.now()
        val all = views()
        // The spoiler setting, each game's remembered good channel, and the current date and text
        // helpers go to every wall builder.
        val inputs = GameWalls.Inputs(
            now, SpoilerHides(_state.value.spoilers), { goodStreams.get(it)?.first }, dates = wallDates, text = wallText,
        )
        return when {
            GameWalls.isSunday(g) -> GameWalls.sunday(g, all, all.firstOrNull { it.game.isRedZone }, channels, inputs)
            GameWalls.isMatchday(g) -> GameWalls.matchday(g, all, channels, inputs)
            g.league == League.F1 -> PitWalls.build(g, gv.streams, channels, now, _f1Driver.value, wallDates)?.wall(g.title, g.subtitle)
            g.league.isTennis -> CourtWalls.build(g, gv.streams, channels, now, false, wallDates)
            else -> GolfWalls.build(g, gv.streams, channels)
        }
    }

    /**
     * Turning a reminder on adds the reminders built for the date; turning it off removes them by
     * the date's id.
     */
    fun remind(date: WallDate, on: Boolean) =
        saveReminders(if (on) _reminders.value.with(WallReminders.of(date)) else _reminders.value.without(date.id))

    fun unremind(date: WallDate) = saveReminders(_reminders.value.without(date.id))

    /**
     * The flow updates first and the encoded string is then written to prefs.
     */
    private fun saveReminders(r: Reminders) {
        _reminders.value = r
        prefs.edit().putString(REMINDERS, Reminders.encode(r)).apply()
    }

    // -- Teams ---------------------------------------------------------------------------------

    suspend fun loadTeamGroups(league: League): List<TeamGroup> {
        // Rankings are asked for only in collegiate leagues, and a failure there yields no ranked
        // group.
        val teams = LoadTeamsForLeague(this, league).invoke().sortedWith(TeamDisplayOrder2())
        val ranked = if (league.collegiate) runCatching { LoadRankingsForLeague(this, league).invoke() }.getOrDefault(emptyList()) else emptyList()
        // The ranked group comes before the full list; an empty group is left out, so the result
        // can be empty.
        return listOfNotNull(
            ranked.takeIf { it.isNotEmpty() }?.let { TeamGroup(league, "${league.title} · Top 25", it) },
            teams.takeIf { it.isNotEmpty() }?.let { TeamGroup(league, league.title, it) },
        )
    }

    /**
     * coroutineScope returns only after every child started in it has finished.
     */
    suspend fun teamGroups(leagues: List<League>): List<TeamGroup> = coroutineScope { loadAllTeamGroups(this, leagues) }

    // -- Streams -------------------------------------------------------------------------------

    fun catchUpFor(gameId: String, channelId: Long?): KickoffCheck? = ReplayFinder.lookup(
        gameId, _state.value.rows, fetched.filter { it.state == GameState.POST },
        { matching.streams(it, confirmedUk[it.id].orEmpty()) }, { confirmedUk[it].orEmpty() }, Instant.now(), channelId,
    )

    /**
     * Returns (-1, false) when no good stream is remembered for the game.
     */
    fun goodStream(gameId: String): Pair<Long, Boolean> = goodStreams.get(gameId) ?: (-1L to false)

    /**
     * The stream is both remembered and credited in health before the rows are rebuilt with the
     * new ranking.
     */
    fun rememberGoodStream(gameId: String, channelId: Long, flag: Boolean) {
        goodStreams.remember(gameId, channelId, flag)
        health.playedWell(gameId, channelId)
        viewModelScope.launch(block = RememberGoodStreamRebuild(this, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * A bad mark also forgets the stream if it was remembered as good, so it is not offered first
     * again.
     */
    fun markBadStream(gameId: String, channelId: Long) {
        health.markBad(gameId, channelId)
        goodStreams.forget(gameId, channelId)
        viewModelScope.launch { BadStreamRebuild(this@AppViewModel)() }
    }

    fun streamFailed(gameId: String, channelId: Long) {
        health.failed(gameId, channelId)
        viewModelScope.launch { streamFailedRebuild() }
    }

    /**
     * Empty when health has no note for the pair.
     */
    fun streamNote(gameId: String, channelId: Long): String = health.snapshot().note(gameId, channelId).orEmpty()

    fun markWatched(id: String) {
        HomeMemory.played(id)
    }

    // -- Leagues, favourites, settings ---------------------------------------------------------

    fun toggleFavorite(id: String) {
        // Toggles membership: an id already in the set is removed, otherwise it is added. Prefs
        // and state change before the rebuild is launched.
        val favs = _state.value.favorites.let { if (id in it) it - id else it + id }
        prefs.edit().putStringSet(FAVORITES, favs).apply()
        _state.update { it.copy(favorites = favs) }
        viewModelScope.launch { toggleFavoriteRebuild() }
    }

    /**
     * Stores the complement: every league not passed in becomes hidden, so an empty set hides them
     * all.
     */
    fun setLeagues(leagues: Set<League>) = saveHidden(League.entries.toSet() - leagues)

    fun setLeaguesOn(leagues: Collection<League>, on: Boolean) {
        // Turning leagues on removes them from hidden and turning them off adds them; duplicates
        // do nothing.
        saveHidden(if (on) _state.value.hidden - leagues.toSet() else _state.value.hidden + leagues)
        viewModelScope.launch { setLeaguesOnRebuild(this@AppViewModel) }
    }

    fun toggleLeague(league: League) {
        saveHidden(_state.value.hidden.let { if (league in it) it - league else it + league })
        viewModelScope.launch { ToggleLeagueRebuild(this@AppViewModel)() }
    }

    private fun saveHidden(hidden: Set<League>) {
        prefs.edit().putStringSet(LeaguePrefs.HIDDEN, hidden.mapTo(HashSet()) { it.name }).apply()
        _state.update { it.copy(hidden = hidden) }
        // Wakes the feed so its next fetch uses the new leaguesOn.
        feed.wake()
    }

    /**
     * LeagueGroups computes the new whole order; saveOrder stores it and rebuilds.
     */
    fun moveLeague(league: League, to: Int) = saveOrder(LeagueGroups.moveLeague(_state.value.leagues, league, to))

    fun moveGroup(group: SportGroup, to: Int) = saveOrder(LeagueGroups.moveGroup(_state.value.leagues, group, to))

    private fun saveOrder(order: List<League>) {
        LeaguePrefs.saveOrder(prefs, order)
        _state.update { it.copy(leagues = order) }
        viewModelScope.launch(block = SaveOrderRebuild(this, null) as suspend CoroutineScope.() -> Unit)
    }

    fun finishOnboarding() {
        prefs.edit().putBoolean(ONBOARDED, true).apply()
        _state.update { it.copy(onboarded = true) }
    }

    fun cycleSpoilers() {
        // Steps to the next entry and wraps from the last back to the first.
        val next = Spoilers.entries[(_state.value.spoilers.ordinal + 1) % Spoilers.entries.size]
        prefs.edit().putString(SPOILERS, next.name).apply()
        _state.update { it.copy(spoilers = next) }
    }

    fun cycleStartOn() {
        val next = _startOn.value.next()
        prefs.edit().putString(START_ON, next.name).apply()
        _startOn.value = next
    }

    fun cycleNudges() {
        val next = _nudgeMode.value.next()
        prefs.edit().putString(NUDGES, next.name).apply()
        _nudgeMode.value = next
    }

    fun cycleTicker() {
        val next = _tickerMode.value.next()
        prefs.edit().putString(TICKER, next.name).apply()
        _tickerMode.value = next
    }

    fun toggleOrder() {
        // The negated value is written to prefs before the flow flips, so both end on the same
        // value.
        prefs.edit().putBoolean(EXCITEMENT_ORDER, !_ordered.value).apply()
        _ordered.value = !_ordered.value
    }

    fun setF1Driver(name: String?) {
        // Putting null removes the key from SharedPreferences, so the next start reads no driver.
        prefs.edit().putString(F1_DRIVER, name).apply()
        _f1Driver.value = name
    }

    /** Channel names from the provider's groups only, or by country again; the saved list is regrouped. */
    fun toggleGroupsOnly() {
        // setGroupsOnly returns non-null only when it took effect; only then is the saved list
        // regrouped with that profile.
        profiles.setGroupsOnly(!profiles.groupsOnly)?.let { viewModelScope.launch { setGroupsOnly(this@AppViewModel, it) } }
    }

    fun cyclePlayerIdentity(): String = Account.cycleIdentity(account).label

    fun clearWatchHistory() {
        vod.clearHistory()
    }

    fun resetFeed() {
        // This is the feed's FileStore file; deleting it and then forcing a wake makes the feed
        // fetch again without its saved scores.
        File(getApplication<Application>().filesDir, "scores.json").delete()
        feed.wake(force = true)
    }

    fun refreshEverything() {
        // Starts a channel refresh, forces a scores fetch and asks the guide, when there is one,
        // to refresh now.
        refreshNow()
        feed.wake(force = true)
        liveTv.guideRefresher?.wantNow()
    }

    fun notNow(reason: String) {
        // The reason is added to the stored string with today's date, and the flow is parsed again
        // from exactly what was saved.
        val saved = NotNow.add(prefs.getString(NOT_NOW, null), reason, LocalDate.now())
        prefs.edit().putString(NOT_NOW, saved).apply()
        _notNow.value = NotNow.parse(saved, LocalDate.now())
    }

    fun openedFromWelcome(h: HowTo) {
        // The flow updates first and the whole set is then written as names.
        _welcomeOpened.value += h
        prefs.edit().putStringSet(WELCOME_OPENED, _welcomeOpened.value.mapTo(HashSet()) { it.name }).apply()
    }

    /** Every wall's plan over the shown games and the leagues that are on, as the walls page and Home read them. */
    fun wallPlans(s: UiState, now: Instant, zone: ZoneId): List<WallPlan> = WallSchedule.plans(
        wallData.inputs(now, zone, WallsSite.current(getApplication())?.events.orEmpty(),
            s.rows.flatMap { r -> r.games.map { it.game } }.distinctBy { it.id }, (s.leagues - s.hidden).toSet()),
    )

    fun notInterested(id: String) = saveNotInterested(_notInterested.value + id)

    fun interestedAgain(id: String) = saveNotInterested(_notInterested.value - id)

    /**
     * Prefs are written before the flow changes.
     */
    private fun saveNotInterested(set: Set<String>) {
        prefs.edit().putStringSet(NOT_INTERESTED, set).apply()
        _notInterested.value = set
    }

    // -- Account -------------------------------------------------------------------------------

    suspend fun checkLogin(login: Login): SignInResult = when (login) {
        is Login.Playlist -> CheckLoginSignIn(this, login)()
        is Login.Xtream -> XtreamClient(login.creds, signInHttp).checkAccount()
    }

    /** Keeps a login that passed [checkLogin]; the app restarts onto it. */
    fun signIn(login: Login, result: SignInResult) {
        // Only an Xtream login stores a server zone, taken from an Ok result; any other result
        // saves null.
        when (login) {
            is Login.Playlist -> account.savePlaylist(login.playlist)
            is Login.Xtream -> {
                account.save(login.creds)
                serverZones.saveFromSignIn((result as? SignInResult.Ok)?.zone)
            }
        }
    }

    suspend fun signOut() {
        // The phone link is disconnected first, then the account, the zones and the caches are
        // cleared.
        phoneHopper.disconnect()
        account.clear()
        serverZones.clear()
        ClearCaches(getApplication(), this)()
    }

    // -- Hopper --------------------------------------------------------------------------------

    fun hopperToggle(slot: Slot): Boolean? = hopper.toggle(slot)

    fun hopperAct(key: String, act: SlotAction, slot: Slot?): Boolean {
        // Pinning a key that has no slot adds the given slot first, so hopper.act finds it.
        if (act == SlotAction.PIN && slot != null && hopper.state.value.slots.none { it.key == key }) hopper.add(slot)
        return hopper.act(key, act)
    }

    fun hopperHopped(from: Slot?, to: Slot) = hopper.hopped(from, to)

    /**
     * The keys of the followed games go to clearAuto.
     */
    fun hopperClearAuto() = hopper.clearAuto(HopperItems.followed(views()).map { it.key })

    /**
     * Top games are chosen with the current spoiler setting and turned into slots; the return
     * value is whatever hopper.fill reports.
     */
    fun hopperFillTop(): Int =
        hopper.fill(HopperSets.top(views(), System.currentTimeMillis(), HopperTopHides(_state.value.spoilers)).map(HopperItems::slotOf))

    /**
     * Each saved entry is resolved against the current views; null comes from hopper.loadSet.
     */
    fun hopperLoadSet(name: String): Int? = hopper.loadSet(name) { HopperSets.resolve(it, views()) }

    // -- Phone ---------------------------------------------------------------------------------

    fun phoneWorld(): HopperWorld = HopperWorld(
        games = views().associateBy { it.game.id },
        gamesLoaded = _state.value.gamesLoaded,
        channel = { liveTv.channels(listOf(it)).firstOrNull() },
        hideScore = PhoneWorldHides(_state.value.spoilers),
        favoriteChannels = liveTv.channels(liveTv.state.value.favorites),
        playing = playerRoute.playing,
    )

    /**
     * The channel lambdas read liveTv at call time, so the phone sees current favourites and
     * recents; searchVod blocks its calling thread with runBlocking until the search finishes.
     */
    fun phoneBrowse(): PhoneWorld = PhoneWorld(
        rows = _state.value.rows,
        hideScore = GameWallHides(_state.value.spoilers),
        wall = WallForGameView(this),
        playing = playerRoute.playing,
        wallShown = playerRoute.wallShown,
        favourites = { liveTv.channels(liveTv.state.value.favorites) },
        recents = { liveTv.channels(liveTv.state.value.recents) },
        searchChannels = { liveTv.search(it, 40) },
        channel = { liveTv.channels(listOf(it)).firstOrNull() },
        continueWatching = { vod.state.value.progress.sortedWith(UpdatedAtDescending<WatchEntry>()) },
        searchVod = { q -> runBlocking { PhoneVodSearchTask(this@AppViewModel, q)() } },
    )

    /**
     * Keys into the profile's main prefs; renaming one leaves the old value unread.
     */
    companion object {
        const val FAVORITES = "favorites"
        const val SPOILERS = "spoilers"
        const val ONBOARDED = "onboarded"
        const val HOPPER = "channel_hopper"
        const val GOOD_STREAMS = "good_streams"
        const val STREAM_HEALTH = "stream_health"
        const val REMINDERS = "wall_reminders"
        const val START_ON = "start_on"
        const val NOT_INTERESTED = "home_not_interested"
        const val NOT_NOW = "home_not_now"
        const val LAUNCHES = "home_launches"
        const val WELCOME_OPENED = "home_welcome_opened"
        const val NUDGES = "hopper_nudges"
        const val TICKER = "hopper_ticker"
        const val EXCITEMENT_ORDER = "hopper_excitement_order"
        const val F1_DRIVER = "f1_favourite_driver"
    }
}

/** A saved list built by older rules is derived again from the whole saved list. */
internal suspend fun startLoadingOldRules(vm: AppViewModel) = setGroupsOnly(vm, vm.profiles.active)
