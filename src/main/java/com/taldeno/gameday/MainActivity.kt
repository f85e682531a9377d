package com.taldeno.gameday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.diag.CrashHandler
import com.taldeno.gameday.diag.Diagnostics
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.home.WatchLog
import com.taldeno.gameday.hopper.ChannelHopper
import com.taldeno.gameday.hopper.HopHistory
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.lineup.TvSource
import com.taldeno.gameday.profiles.ProfileRules
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.profiles.ProfilesNav
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.settings.SettingsShortcuts
import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.GameDayTheme
import com.taldeno.gameday.ui.Notice
import com.taldeno.gameday.ui.ProfilesFlow
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.ui.TrialEndedScreen
import com.taldeno.gameday.ui.VodPlay
import com.taldeno.gameday.ui.refreshPricing
import com.taldeno.gameday.ui.siteCheckOnce
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallData
import com.taldeno.gameday.walls.WallKind
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /** Latest search-open request, collected by App(). */
    val searchRequests = MutableStateFlow<SearchOpen?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Switch to the real theme before super.onCreate().
        setTheme(R.style.Theme_GameDay)
        super.onCreate(savedInstanceState)
        // Record crashes to files in the crash directory.
        CrashHandler.install(Diagnostics.crashDir(this))
        // A restart note: show it only on a fresh launch (intent extras
        // survive later re-creates).
        if (savedInstanceState == null) {
            // A missing extra yields null, so ordinary launches show no notice.
            intent.getStringExtra("restart_note")?.let {
                AppNotice.show(Notice(it), 3500L)
            }
        }
        // On a fresh launch the launching intent may itself be a search;
        // onNewIntent only covers later deliveries.
        if (savedInstanceState == null) searchFrom(intent)
        // A profile-picker restart ask, judged from its timestamp extra and
        // whether the launch came from history.
        val restartChosen = ProfileRules.restartChosen(
            intent.getLongExtra("restart_profile_at", 0L),
            System.currentTimeMillis(),
            intent.flags and android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0,
        )
        // ProfileGate sits inside LicenceGate, so the profile step and App() come only after the
        // licence gate passes.
        setContent {
            GameDayTheme {
                LicenceGate {
                    ProfileGate(restartChosen) {
                        App(searchRequests)
                    }
                }
            }
        }
    }

    /** Search intents delivered to the running activity reopen search. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this delivery instead of the
        // launching one.
        setIntent(intent)
        searchFrom(intent)
    }

    /** Seed the search gate from a search-shaped intent (pure reading is
     * [SearchIntents]) and log every delivery to YagiLog (shapes only
     * — query LENGTH, never content). */
    private fun searchFrom(intent: Intent?) {
        intent ?: return
        val decision = SearchIntents.read(intent.action, intent.flags)
        if (decision == SearchIntents.Decision.NOT_SEARCH) return
        val raw = intent.getStringExtra(android.app.SearchManager.QUERY)
            ?.trim().orEmpty().take(100)
        YagiLog.i(
            "YagiSearch",
            SearchIntents.logLine(decision, raw.length),
        )
        // A search replayed from recents is still logged but must not reopen search a second time.
        if (decision == SearchIntents.Decision.OLD_FROM_HISTORY) return
        // An empty or blank query opens search with no seed text; the second flag is true exactly
        // when there is nothing to seed.
        searchRequests.value = SearchOpen(raw.ifEmpty { null }, raw.isEmpty())
    }

    // ---- MENU key: undo while an undo notice is showing ----------
    private var menuForUndo = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // SEARCH and VOICE_ASSIST open search; ACTION_UP fires it once.
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH ||
            event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST
        ) {
            // The DOWN event is consumed too, so neither half of the key press reaches the default
            // handling.
            if (event.action == KeyEvent.ACTION_UP) searchRequests.value = SearchOpen(null, true)
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Sample once at press time: a
                // hold that ran the notice out must NOT start firing rollbacks.
                menuForUndo = AppNotice.canUndo
            }
            // Once a press was sampled as undo, its down, repeats and up are all consumed here, so
            // a menu released after the notice expired still counts as that one undo.
            if (menuForUndo) {
                if (event.action == KeyEvent.ACTION_UP) {
                    // Cleared before undo() so the next press must sample canUndo afresh rather
                    // than inherit this one.
                    menuForUndo = false
                    AppNotice.undo()
                }
                return true // consume down, repeats AND up
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Keyboards with a SearchManager hook: the system search usually arrives
     * via onNewIntent; this covers the onSearchRequested path. */
    override fun onSearchRequested(): Boolean {
        searchRequests.value = SearchOpen(null, true)
        return true
    }
}

// Search action the voice assistant fires.
private const val ASSISTANT_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION"

private const val RESTART_NOTE = "restart_note"
private const val RESTART_PID = "restart_pid"
private const val RESTART_PROFILE_AT = "restart_profile_at"

// Starts RestartActivity in a new task, passing this process's pid and a note;
// when a profile was just chosen, the time of the choice is passed as well.
fun restartApp(
    activity: android.app.Activity,
    note: String,
    profileChosen: Boolean = false,
) {
    val intent = Intent(activity, RestartActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(RESTART_PID, android.os.Process.myPid())
        .putExtra(RESTART_NOTE, note)
    // The choice time is added only for a chosen profile; otherwise the extra is absent.
    if (profileChosen) intent.putExtra(RESTART_PROFILE_AT, System.currentTimeMillis())
    activity.startActivity(intent)
}

// The content behind the trial: shows the trial-ended page when the licence has
// lapsed, otherwise the content.
@Composable
internal fun LicenceGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Pro.load runs once per entry into composition, before Pro.unlocked and Pro.launched are read
    // below.
    remember {
        Pro.load(context)
        true
    }
    // Site check once per composition entry.
    LaunchedEffect(Unit) { siteCheckOnce(context) }
    // Re-evaluate the trial lock each time the app returns to the foreground.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer =
            androidx.lifecycle.LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_RESUME) Pro.isUnlockedNow()
            }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose or on a lifecycle change keeps a stale lifecycle from
        // calling Pro.isUnlockedNow.
        onDispose { lifecycle.removeObserver(observer) }
    }
    val unlocked by Pro.unlocked
    // Before Pro.launched is set, the content is shown even when unlocked is false.
    val lapsed = Pro.launched && !unlocked
    // While locked and the site time is still unknown, retry the pricing fetch,
    // starting after 10s and doubling the gap up to 300s.
    LaunchedEffect(lapsed) {
        var ms = 10_000L
        // lapsed is the value captured when this effect started; a change in lapsed cancels the
        // loop and starts a new one, so the loop never outlives the lock.
        while (lapsed && !Pro.knowsSiteTime) {
            delay(ms)
            if (!Pro.knowsSiteTime) refreshPricing(context)
            // Gaps run 10s, 20s, 40s, 80s, 160s, then stay at 300s, since 320s is capped.
            ms = (ms * 2).coerceAtMost(300_000L)
        }
    }
    if (lapsed) {
        val onFinish =
            remember(context) {
                {
                    (context as? Activity)?.finish()
                    Unit
                }
            }
        TrialEndedScreen(onFinish)
    } else {
        content()
    }
}

// The profile picker in front of whatever the caller renders; once a profile
// is chosen, the content is shown.
@Composable
internal fun ProfileGate(forChildren: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The child count is read once and kept across recompositions; profiles added later do not
    // change whether the picker shows.
    val childCount = remember { Profiles.space(context).list.size }
    // rememberSaveable keeps a finished choice across recreation, so the picker does not reappear
    // after rotation.
    var ready by rememberSaveable { mutableStateOf(!ProfileRules.showPicker(childCount, forChildren)) }
    if (ready) {
        content()
    } else {
        val choose = remember(context) {
            { chosen: Int ->
                Profiles.choose(context, chosen)
                // ready is set only after Profiles.choose returns, so content never renders before
                // the choice is stored.
                ready = true
            }
        }
        // Sign out: leave by finishing the activity.
        val signOut = remember(context) {
            {
                (context as? Activity)?.finish()
                Unit
            }
        }
        // onBack does nothing, so the picker can be left only by choosing or signing out.
        ProfilesFlow(ProfilesNav.Page.Pick, false, onChoose = choose, onSignOut = signOut, onBack = {})
    }
}

@Composable
private fun ProPromo(onUnlock: () -> Unit, @StringRes res: Int) {
    Text(
        stringResource(res),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .clickable(onClick = onUnlock),
    )
}

// Runs the how-to picked in the tour: the player features start a channel, the rest open the screen
// that sets them up.
private fun tryHowTo(
    model: AppViewModel,
    settingsNav: SettingsNav,
    sheetOpen: MutableState<Boolean>,
    section: MutableState<Section>,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopperOpen: MutableState<Boolean>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    settingsOpen: MutableState<Boolean>,
    wallsOpen: MutableState<Boolean>,
    to: HowTo,
) {
    // Opens the player on the given list and index; with no list at all it sends the user to Live
    // TV with a hint instead.
    fun play(start: Pair<List<LiveChannel>, Int>?, hopper: Boolean = false) {
        if (start == null) {
            setSection(section, Section.LIVE_TV)
            AppNotice.show(Notice("Pick a channel in Live TV to try it"), 3000)
            return
        }
        // Everything that could sit over the player (game card, wall, focus, restart offer) is
        // cleared before the hop list is set, so the player opens alone.
        setShownGame(shownGame, null)
        gameOpen.value = false
        setWallLook(wallLook, null)
        setFocused(focused, null)
        setRestartOffer(restartOffer, null)
        // The hopper flag is set before the list so the player opens in the right mode.
        hopperOpen.value = hopper
        setHopList(hopList, start)
    }

    // The sheet closes for every how-to, including the ones that only show a hint.
    sheetOpen.value = false
    val tv = model.liveTv
    // Channel rows are converted for the player up front so both the Recent and Favourites
    // fallbacks share the same shape.
    val recent = tv.rows(TvSource.Recent).map { it.forPlayer() }
    val favs = tv.rows(TvSource.Favorites).map { it.forPlayer() }
    // Need something on the dial to hop/peek/rewind — Recent first, then the favourites. Nothing at all →
    // point them there instead.
    val start = recent.ifEmpty { favs }
        .let { r -> if (r.isEmpty()) null else r to 0 }
    when (to) {
        HowTo.PEEK     -> play(start, hopper = false)
        HowTo.REWIND   -> play(start, hopper = false)
        HowTo.HOPPER   -> play(start, hopper = true)
        // Numbers ignore Recent: even with recent channels it only plays when favourites exist.
        HowTo.NUMBERS  -> {
            // Numbers are tried against the favourites. Until there is at least one, point them there.
            if (favs.isNotEmpty()) play(favs to 0, hopper = false)
            else {
                setSection(section, Section.LIVE_TV)
                AppNotice.show(Notice("Hold OK on a channel and pick Add to favourites"), 3500)
            }
        }
        // These are set up in Settings, so open the matching page there.
        HowTo.PHONE, HowTo.SPOILERS, HowTo.TRANSLATE -> {
            // The page is picked before Settings opens so it lands on the matching page, not the
            // Settings start page.
            settingsNav.open(SettingsShortcuts.forHowTo(to))
            settingsOpen.value = true
        }
        // Walls live under Sports, so the section switches first and the walls panel opens on top
        // of it.
        HowTo.WALLS -> { setSection(section, Section.SPORTS); wallsOpen.value = true }
    }
}

/**
 * Same as tryHowTo with the how-to moved to the front of the argument list.
 */
internal fun onTryHowTo(
    to: HowTo,
    model: AppViewModel,
    settingsNav: SettingsNav,
    sheetOpen: MutableState<Boolean>,
    section: MutableState<Section>,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopperOpen: MutableState<Boolean>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    settingsOpen: MutableState<Boolean>,
    wallsOpen: MutableState<Boolean>,
) {
    tryHowTo(
        model, settingsNav, sheetOpen, section, shownGame, gameOpen, wallLook, focused,
        restartOffer, hopperOpen, hopList, settingsOpen, wallsOpen, to,
    )
}

/**
 * Closes any preview and wall before showing the game, so only the game view stays open.
 */
internal fun openGame(
    view: GameView,
    preview: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    shownGame: MutableState<GameView?>,
) {
    // The preview is cleared first so it is not left behind the opened game.
    setPreview(preview, null)
    gameOpen.value = true
    setWallLook(wallLook, null)
    setShownGame(shownGame, view)
}

/**
 * Turns an epoch-millis timestamp into a short "how long ago" label; zero or below means it never
 * happened.
 */
internal fun ago(at: Long): String {
    if (at <= 0L) return "not yet"
    // Whole minutes, rounded down; a timestamp in the future gives a negative count and falls into
    // "just now".
    val min = (System.currentTimeMillis() - at) / 60_000
    return when {
        min < 1L -> "just now"
        min < 60L -> "$min min ago"
        // Hours are shown up to 2880 min (48 h), so "47 h ago" is possible; from there on whole
        // days, e.g. 4320 min gives "3 days ago".
        min < 2880L -> "${min / 60} h ago"
        else -> "${min / 1440} days ago"
    }
}

// Builds the player request for a watch-log entry; when the title's details can't be loaded, the item is
// relocated and looked up once more.
internal suspend fun resumePlay(vod: VodModel, e: WatchEntry): VodPlay? {
    // Held in a var because a relocated item replaces it, and the VodPlay must carry the relocated
    // item and its id, not the stale one.
    var item = e.item
    // Movies and series use different detail lookups and URL builders, so they split here;
    // anything not a movie is treated as a series.
    if (item.kind == VodKind.MOVIE) {
        val details = vod.movie(item.id)
            ?: vod.relocate(item)?.let { found -> item = found; vod.movie(found.id) }
            ?: return null
        return VodPlay(
            item,
            item.title,
            item.year ?: "",
            vod.movieUrl(item.id, details.ext),
            details.ext,
            if (!e.finished) e.positionMs else 0L,
            details.durationSecs * 1000,
        )
    }
    val details = vod.series(item.id)
        ?: vod.relocate(item)?.let { found -> item = found; vod.series(found.id) }
        ?: return null
    // All seasons are merged into one list, so the lookups below search across every season at
    // once.
    val episodes = details.seasons.values.flatten()
    // By id first, then by season and number; the first episode only when the entry never had an id.
    val episode = episodes.firstOrNull { it.id == e.episodeId }
        ?: episodes.firstOrNull { it.season == e.season && it.number == e.episode }
        ?: episodes.firstOrNull()?.takeIf { e.episodeId == null }
        ?: return null
    // The subtitle reads like "S2 E5  ·  Title"; the whole episode list goes along so the player
    // can move to the next one.
    return VodPlay(
        item,
        item.title,
        "S${episode.season} E${episode.number}  \u00b7  ${episode.title}",
        vod.episodeUrl(episode.id, episode.ext),
        episode.ext,
        if (!e.upNext && !e.finished) e.positionMs else 0L,
        episode.durationSecs * 1000,
        episode,
        episodes,
    )
}

private fun licenceAccepted(state: State<Boolean>): Boolean = state.value

private fun uiState(state: State<UiState>): UiState = state.value

private fun readStrings(state: State<List<String>>): List<String> = state.value

internal fun setShownGame(state: MutableState<GameView?>, view: GameView?) { state.value = view }

internal fun setFocused(state: MutableState<GameView?>, view: GameView?) { state.value = view }

internal fun setGuideAt(state: MutableState<Long?>, new: Long?) { state.value = new }

internal fun setWallLook(state: MutableState<Pair<Wall, Int>?>, pick: Pair<Wall, Int>?) { state.value = pick }

private fun readLabel(state: State<String>): String = state.value

internal fun setWallKind(state: MutableState<WallKind?>, kind: WallKind?) { state.value = kind }

private fun savedWalls(state: State<WallData.Saved>): WallData.Saved = state.value

private fun reminders(state: State<Reminders>): Reminders = state.value

private fun setNotice(state: MutableState<Notice?>, notice: Notice?) { state.value = notice }

private fun setFinalsOpen(state: MutableState<Pair<String, WallKind>?>, open: Pair<String, WallKind>?) {
    state.value = open
}

private fun setStandingsDate(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }

private fun setFinalsAt(state: MutableState<Instant?>, at: Instant?) { state.value = at }

internal fun setPreview(state: MutableState<GameView?>, view: GameView?) { state.value = view }

internal fun setProfilesNav(state: MutableState<ProfilesNav.Page?>, page: ProfilesNav.Page?) { state.value = page }

internal fun setSection(state: MutableState<Section>, to: Section) { state.value = to }

internal fun setHowTo(state: MutableState<HowTo?>, to: HowTo?) { state.value = to }

private fun useCounts(state: State<Map<UseEvent, Int>>): Map<UseEvent, Int> = state.value

private fun watchLog(state: State<WatchLog>): WatchLog = state.value

private fun readText(state: State<String>): String = state.value

private fun readStringSet(state: State<Set<String>>): Set<String> = state.value

private fun howToSet(state: State<Set<HowTo>>): Set<HowTo> = state.value

private fun startOn(state: State<StartOn>): StartOn = state.value

private fun liveTvState(state: State<LiveTvState>): LiveTvState = state.value

internal fun setHopList(state: MutableState<Pair<List<LiveChannel>, Int>?>, new: Pair<List<LiveChannel>, Int>?) {
    state.value = new
}

internal fun setRestartOffer(
    state: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    new: Pair<Pair<List<LiveChannel>, Int>, RestartOption>?,
) {
    state.value = new
}

private fun vodState(state: State<VodState>): VodState = state.value

private fun setVodFocus(state: MutableState<VodItem?>, focused: VodItem?) { state.value = focused }

internal fun setVodPlay(state: MutableState<VodPlay?>, play: VodPlay?) { state.value = play }

internal fun setVodCategory(state: MutableState<VodCategory?>, category: VodCategory?) { state.value = category }

internal fun setVodKind(state: MutableState<VodKind>, kind: VodKind) { state.value = kind }

internal fun openVodTitle(state: MutableState<VodItem?>, item: VodItem?) { state.value = item }

private fun vodKind(state: State<VodKind>): VodKind = state.value

internal fun setResumeEntry(state: MutableState<WatchEntry?>, playEntry: WatchEntry?) { state.value = playEntry }

private fun channelHopper(state: State<ChannelHopper>): ChannelHopper = state.value

private fun setHopFamily(state: MutableIntState, new: Int) { state.intValue = new }

private fun nudgeMode(state: State<NudgeMode>): NudgeMode = state.value

private fun tickerMode(state: State<TickerMode>): TickerMode = state.value

private fun flagValue(state: State<Boolean>): Boolean = state.value

private fun hopHistory(state: State<HopHistory>): HopHistory = state.value

private fun searchOpen(state: State<SearchOpen?>): SearchOpen? = state.value
