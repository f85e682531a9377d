/*
 * Builds the whole signed-in app as one composable: it collects the view model's flows, keeps
 * every open-screen choice in remembered states, and picks exactly one full screen through a
 * priority `when` chain, with the resume sheet, the how-to guide and notices drawn on top of it.
 * Taps, the hopper and the phone all reach those states through small helpers, such as appHopTo
 * and appOpenTappedGame, that clear the competing states before setting their own, so only one
 * player, wall or overlay is ever chosen. The phone link's hop and play callbacks are installed in
 * a DisposableEffect keyed on the current hopper items and removed on dispose. Settings gets its
 * rows from settingsModel, rebuilt on each recomposition from the same states.
 */
package com.taldeno.gameday

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.AccountStore
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.Door
import com.taldeno.gameday.home.HomeFeed
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.HomeWorld
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.HowTos
import com.taldeno.gameday.home.SetupPick
import com.taldeno.gameday.home.Welcome
import com.taldeno.gameday.home.VodSummary
import com.taldeno.gameday.hopper.HopperEntry
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.lineup.TvSource
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.profiles.ProfilesNav
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.remote.PhonePlay
import com.taldeno.gameday.search.SearchKind
import com.taldeno.gameday.search.SearchScopes
import com.taldeno.gameday.sports.f1.F1Grid
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.AppNoticeHost
import com.taldeno.gameday.ui.AppOpenOverlay
import com.taldeno.gameday.ui.ChannelHopperScreen
import com.taldeno.gameday.ui.ChannelPlayerScreen
import com.taldeno.gameday.ui.CogReturn
import com.taldeno.gameday.ui.FeedCopy
import com.taldeno.gameday.ui.F1DriverPicker
import com.taldeno.gameday.ui.GlobalSearchNav
import com.taldeno.gameday.ui.GlobalSearchScreen
import com.taldeno.gameday.ui.HomeActions
import com.taldeno.gameday.ui.HomeListState
import com.taldeno.gameday.ui.HomeNav
import com.taldeno.gameday.ui.GuideNowNextLoader
import com.taldeno.gameday.ui.HomePage
import com.taldeno.gameday.ui.HopperHost
import com.taldeno.gameday.ui.HowToGuide
import com.taldeno.gameday.ui.HowTosScreen
import com.taldeno.gameday.ui.LeaguesScreen
import com.taldeno.gameday.ui.LiveTvNav
import com.taldeno.gameday.ui.LiveTvScreen
import com.taldeno.gameday.ui.Notice
import com.taldeno.gameday.ui.NoticeOverlay
import com.taldeno.gameday.ui.OnboardingScreen
import com.taldeno.gameday.ui.ProfilesFlow
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.ui.SettingsModel
import com.taldeno.gameday.ui.SettingsScreen
import com.taldeno.gameday.ui.SignInScreen
import com.taldeno.gameday.ui.SportsScreen
import com.taldeno.gameday.ui.TeamPicker
import com.taldeno.gameday.ui.TvSetup
import com.taldeno.gameday.ui.TvSetupFlow
import com.taldeno.gameday.ui.TrackPrefsStore
import com.taldeno.gameday.ui.VodCategoriesScreen
import com.taldeno.gameday.ui.VodDetailsScreen
import com.taldeno.gameday.ui.VodGridScreen
import com.taldeno.gameday.ui.VodHomeScreen
import com.taldeno.gameday.ui.VodNav
import com.taldeno.gameday.ui.VodPlay
import com.taldeno.gameday.ui.VodPlayerScreen
import com.taldeno.gameday.ui.VodResumeSheet
import com.taldeno.gameday.ui.WallScreen
import com.taldeno.gameday.ui.WallsChip
import com.taldeno.gameday.ui.WallsPage
import com.taldeno.gameday.ui.Zap
import com.taldeno.gameday.ui.hopperToggleNotice
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallSchedule
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app behind the gates: the five sections and every screen and overlay they open, all through
 * one [AppViewModel]. A search request (intent, SEARCH key) opens search with its query.
 */
@Composable
fun App(searchRequests: MutableStateFlow<SearchOpen?>) {
    // The context serves the account store, the track preferences and, cast to Activity, the
    // restarts after sign-in, profile switch and sign-out.
    val context = LocalContext.current
    // viewModel() returns the instance owned by the current ViewModelStoreOwner, so the same
    // AppViewModel survives recomposition and configuration changes.
    val vm: AppViewModel = viewModel()
    val account = remember { Account.store(context) }
    // Credentials are read once, when App enters composition, and never reloaded here. Signing in
    // restarts the activity rather than updating this value.
    val creds = remember { account.load() }
    val scope = rememberCoroutineScope()
    // Each collectAsState turns a flow into Compose state, so any emission recomposes App and
    // whichever branch below reads it.
    val uiState by vm.state.collectAsState()
    val tvState by vm.liveTv.state.collectAsState()
    // Kept as a State rather than a delegated value, because produceState below is keyed on
    // vodState.value and several lambdas read it when they run.
    val vodState = vm.vod.state.collectAsState()
    val hopperState by vm.hopper.state.collectAsState()
    val history by vm.hopper.history.collectAsState()
    // Usage and log come from the HomeMemory object rather than from vm, so they are shared by
    // everything that reads HomeMemory.
    val usage by HomeMemory.usage.collectAsState()
    val welcomeOpened by vm.welcomeOpened.collectAsState()
    val log by HomeMemory.log.collectAsState()
    val reminders by vm.reminders.collectAsState()
    val startOn by vm.startOn.collectAsState()
    val notInterested by vm.notInterested.collectAsState()
    val notNow by vm.notNow.collectAsState()
    val nudgeMode by vm.nudgeMode.collectAsState()
    val ticker by vm.tickerMode.collectAsState()
    val ordered by vm.ordered.collectAsState()
    val f1Driver by vm.f1Driver.collectAsState()

    // The states, in the order MainActivityKt's numbered getters hold them.
    val shownGame = remember { mutableStateOf<GameView?>(null) }
    val gameOpen = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf<GameView?>(null) }
    // guideAt is handed to WallScreen and cleared whenever a tapped game opens its wall.
    val guideAt = remember { mutableStateOf<Long?>(null) }
    // The wall a game is playing from, paired with the index of the stream to start on. A null
    // value means the player starts at stream 0.
    val wallLook = remember { mutableStateOf<Pair<Wall, Int>?>(null) }
    val phoneOpen = remember { mutableStateOf(false) }
    val wallsOpen = remember { mutableStateOf(false) }
    val wallKind = remember { mutableStateOf<WallKind?>(null) }
    val notice = remember { mutableStateOf<Notice?>(null) }
    val preview = remember { mutableStateOf<GameView?>(null) }
    val settingsOpen = remember { mutableStateOf(false) }
    val profilesNav = remember { mutableStateOf<ProfilesNav.Page?>(null) }
    val leaguesOpen = remember { mutableStateOf(false) }
    val teamsOpen = remember { mutableStateOf(false) }
    // remember has no key here, so the start section is taken from startOn only once. A later
    // change of startOn doesn't move the current section.
    val section = remember { mutableStateOf(startSection(startOn)) }
    val howTo = remember { mutableStateOf<HowTo?>(null) }
    val hopperOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    // The channel list and start index for the channel player. Any non-null value shows
    // ChannelPlayerScreen, unless a movie or show is playing.
    val hopList = remember { mutableStateOf<Pair<List<LiveChannel>, Int>?>(null) }
    // The channel list and index, paired with a restart option. Only the option is read here, and
    // it becomes the channel player's startRestart.
    val restartOffer = remember { mutableStateOf<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>(null) }
    val hopperScreen = remember { mutableStateOf(false) }
    val howTosOpen = remember { mutableStateOf(false) }
    val tvSetupOpen = remember { mutableStateOf(false) }
    val vodDetails = remember { mutableStateOf<VodItem?>(null) }
    val vodPlay = remember { mutableStateOf<VodPlay?>(null) }
    val vodCategory = remember { mutableStateOf<VodCategory?>(null) }
    // It starts as MOVIE and is rewritten each time the Movies or Shows section composes, so the
    // categories screen opens for the section last shown.
    val vodKind = remember { mutableStateOf(VodKind.MOVIE) }
    val searchPip = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val resumeEntry = remember { mutableStateOf<WatchEntry?>(null) }
    val f1PickerOpen = remember { mutableStateOf(false) }
    val categoriesOpen = remember { mutableStateOf(false) }

    // The settings category is restored by enum name from the saved preference. A missing or
    // unknown name falls back to GENERAL.
    val settingsNav = remember {
        val saved = TrackPrefsStore.prefs(context).getString(SettingsNav.PREF, null)
        SettingsNav(SettingsCategory.entries.find { it.name == saved } ?: SettingsCategory.GENERAL)
    }
    val searchNav = remember { GlobalSearchNav() }
    val homeNav = remember { HomeNav() }
    // A snapshot map from channel id to programmes, so HomePage recomposes as each now/next answer
    // arrives.
    val homeGuide = remember { mutableStateMapOf<Long, List<Programme>>() }
    // A plain set, not snapshot state, of channel ids whose now/next request is already running.
    // It only dedupes requests and never triggers recomposition.
    val homeAsking = remember { mutableSetOf<Long>() }
    val homeLists = remember { HomeListState() }
    val liveNav = remember { LiveTvNav() }
    val vodNav = remember { VodNav() }
    val cog = remember { CogReturn() }

    // Reports ON_START/ON_STOP to the phone link while App lives.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // vm.watch runs for as long as App stays composed with this lifecycle, and it restarts if the
    // lifecycle owner changes.
    LaunchedEffect(lifecycle) { vm.watch(lifecycle) }
    DisposableEffect(lifecycle) { appReportForeground(lifecycle, vm, this) }
    // Keyed on vm, so whatever PlayerWallDisposer does on dispose runs when App leaves composition
    // or the view model changes.
    DisposableEffect(vm) { PlayerWallDisposer(vm) }
    // The effect restarts each time the played item changes, including when it becomes null after
    // the player exits.
    LaunchedEffect(vodPlay.value, block = recordVodPlay(vodPlay))
    // Closing the walls page also clears the chosen wall kind, so the next opening starts without
    // a kind.
    LaunchedEffect(wallsOpen.value) { if (!wallsOpen.value) clearWallPage(wallKind)() }
    // The team picker is only reached from Settings, so closing Settings closes it too.
    LaunchedEffect(settingsOpen.value) { if (!settingsOpen.value) teamsOpen.value = false }
    // The focused wall game belongs to Sports. Switching to any other section clears it, so the
    // wall doesn't reappear over another section.
    LaunchedEffect(section.value) { if (section.value != Section.SPORTS) clearWallGame(focused)() }
    // Keyed on Unit, so this runs once per composition of App.
    LaunchedEffect(Unit) { EnsureMovieBrowse(vm).run() }
    // Recomputed on every VOD state change, from the series entries in watch progress only. It
    // starts from an empty VodSummary until the first result.
    val summary = produceState(VodSummary(), vodState.value) {
        produceVodSummary(this, vodState.value.progress.filter { it.item.kind == VodKind.SERIES }, vodState)
    }

    // An index of every shown game by id. When a game sits in several rows, associateBy keeps the
    // last copy.
    val games = uiState.rows.flatMap { it.games }.associateBy { it.game.id }
    // The walls open now, as WallsPage finds them: each live shown game that has one. Sports counts them, Home opens them.
    val liveWalls = remember(uiState.rows) {
        // A game can appear in several rows, so ids are deduped before live games are paired with
        // their walls. Games with no wall are dropped by mapNotNull.
        uiState.rows.flatMap { it.games }.distinctBy { it.game.id }.filter { it.game.state == GameState.LIVE }.mapNotNull { gv -> vm.wall(gv)?.let { gv to it } }
    }
    // Rebuilt on every recomposition with the current time. The lambda turns a channel id into its
    // LiveChannel, or null when live TV lacks it.
    val hopperItems = HopperItems.build(hopperState, System.currentTimeMillis(), games, uiState.gamesLoaded) {
        vm.liveTv.channels(listOf(it)).firstOrNull()
    }
    // These lambdas capture the state holders, not their values, so they always read and write the
    // current states.
    val hopTo = { item: HopperItem -> appHopTo(hopperItems, vm, shownGame, gameOpen, wallLook, focused, restartOffer, hopList, item) }
    // A search from an intent or key always shows the search screen, with the given query and no
    // kind filter.
    val openSearch = { query: String?, listen: Boolean -> appOpenSearch(searchNav, showSearch, searchPip, query, null, listen, true) }
    val onSection = { to: Section -> setSection(section, to) }
    val onSettings = { settingsOpen.value = true }
    val onSearch = { appSearchFrom(searchNav, showSearch, searchPip, section.value) }
    // Wraps appOpenTappedGame with App's states, so every tapped game from Home, Sports or search
    // opens the same way.
    val onGameView = TappedGameOpener(vm, guideAt, focused, gameOpen, wallLook, shownGame)
    val playChannel = { list: List<LiveChannel>, i: Int -> setHopList(hopList, list to i) }
    val openTitle = { item: VodItem -> openVodTitle(vodDetails, item) }
    val resume = { e: WatchEntry -> setResumeEntry(resumeEntry, e) }

    // Search from an intent or the SEARCH key.
    LaunchedEffect(searchRequests) {
        // The request is reset to null after it is handled, so the same request isn't replayed. A
        // new flow instance restarts the collection.
        searchRequests.collect { open -> if (open != null) { openSearch(open.query, open.listen); searchRequests.value = null } }
    }
    // The phone asks the TV to hop or play.
    DisposableEffect(vm, hopperItems) {
        // vm.playerRoute.hop receives the key and a lambda that hops through App's states. The
        // lambda's argument is passed on as the hop key.
        vm.phoneHopper.onHop = { key ->
            vm.playerRoute.hop(key) {
                appPhoneHopWithoutPlayer(
                    hopperItems, vm, vodPlay, settingsOpen, profilesNav, leaguesOpen, hopperScreen, howTosOpen,
                    tvSetupOpen, phoneOpen, f1PickerOpen, vodDetails, preview, shownGame, gameOpen, wallLook, focused,
                    restartOffer, hopList, it,
                )
            }
        }
        // A play request closes the overlays, the channel player, its restart offer and search
        // before it opens the target. It answers OK for every target, including kinds not matched
        // below.
        vm.phoneHopper.onPlay = { target ->
            appCloseForPhone(settingsOpen, profilesNav, leaguesOpen, hopperScreen, howTosOpen, tvSetupOpen, phoneOpen, f1PickerOpen, preview, wallsOpen, wallKind)
            setHopList(hopList, null)
            setRestartOffer(restartOffer, null)
            showSearch.value = false
            when (target) {
                is PhonePlay.Resume -> scope.launch { resumePlay(vm.vod, target.entry)?.let { setVodPlay(vodPlay, it) } }
                is PhonePlay.Title -> openVodTitle(vodDetails, target.item)
                is PhonePlay.Game -> openGame(target.view, preview, gameOpen, wallLook, shownGame)
                else -> Unit
            }
            HopAnswer.OK
        }
        // Both callbacks are cleared on dispose, so the phone link never calls into states from a
        // composition that is gone.
        onDispose { vm.phoneHopper.onHop = null; vm.phoneHopper.onPlay = null }
    }

    // The hopper's actions for both players and the hopper screen. Item actions look only among
    // pinned entries, skipping automatic ones, before the view model acts on them.
    val hopperHost = HopperHost(
        items = hopperItems,
        toggle = vm::hopperToggle,
        act = { key, act -> appHopperAct(vm, hopperItems.filter { !it.entry.auto }, key, act) },
        hopTo = hopTo,
        route = vm.playerRoute,
        phone = vm.phoneHopper,
        notify = HopperNotify(::appNotifyPhone),
        history = history,
        hopped = { from, to -> vm.hopperHopped(from, to) },
        resolve = { appResolveSlot(hopperItems, games, vm, it) },
        nudgeMode = nudgeMode,
        ticker = ticker,
        ordered = ordered,
        loadSet = vm::hopperLoadSet,
        fillTop = vm::hopperFillTop,
    )

    Box(Modifier.fillMaxSize()) {
        // A saved login or a saved playlist both count as signed in.
        val signedIn = creds != null || Account.playlist(account) != null
        val play = vodPlay.value
        val hop = hopList.value
        val game = shownGame.value
        val wallGame = focused.value
        val kind = wallKind.value
        val details = vodDetails.value
        val category = vodCategory.value
        val entry = resumeEntry.value
        val guide = howTo.value
        val page = profilesNav.value
        // The first true branch wins, so the order sets priority. For example, with vodPlay and
        // hopList both set, the movie plays and the channel player waits until vodPlay is cleared.
        when {
            // After a sign-in the activity restarts. The safe cast skips the restart when the
            // context is not an Activity.
            !signedIn -> SignInScreen(vm::checkLogin) { login, _, result ->
                vm.signIn(login, result)
                (context as? Activity)?.let { restartApp(it, "Signed in") }
            }
            // Onboarding only offers the visible leagues, which are all leagues minus the hidden
            // ones.
            !uiState.onboarded -> OnboardingScreen(
                vm.liveTv, uiState.leagues.toSet() - uiState.hidden, { vm.teamGroups(it) }, uiState.favorites,
                vm::toggleFavorite, vm::setLeagues, vm::finishOnboarding,
            )
            // Exiting clears vodPlay, so the next true branch below takes the screen.
            play != null -> VodPlayerScreen(play, vm.vod, onExit = { vodPlay.value = null }, desk = vm.ownSubs)
            // Without saved credentials, as with a playlist account, the player gets Creds.NONE.
            // Exiting clears both the list and the restart offer.
            hop != null -> ChannelPlayerScreen(
                hop.first, hop.second, vm.liveTv, creds ?: Creds.NONE,
                startRestart = restartOffer.value?.second,
                onExit = { setHopList(hopList, null); setRestartOffer(restartOffer, null) },
                hopper = hopperHost, openHopperFirst = hopperOpen.value,
            )
            // A stream whose channel is missing from live TV gets a LiveChannel built from the
            // stream's own id and name, with an empty third field and no icon.
            game != null -> {
                // A game plays through its streams' channels, starting at the wall's broadcast.
                val chans = game.streams.map { s: StreamOption ->
                    vm.liveTv.channels(listOf(s.channel.id)).firstOrNull() ?: LiveChannel(s.channel.id, s.channel.name, "", null)
                }
                // The player starts at the wall's stream index, or at 0 without a wall. Exiting
                // clears the game and its wall together.
                ChannelPlayerScreen(
                    chans, wallLook.value?.second ?: 0, vm.liveTv, creds ?: Creds.NONE,
                    onExit = { setShownGame(shownGame, null); setWallLook(wallLook, null) }, hopper = hopperHost,
                )
            }
            // This branch needs the focused game to still have a wall. A tile starts the player at
            // the tile's position in the wall's streams: with streams [A, B, C] and tile C, it
            // starts at 2. A tile not found gives 0.
            wallGame != null && vm.wall(wallGame) != null -> WallScreen(
                wallGame, vm.wall(wallGame)!!, guideAt.value,
                onPlay = { tile ->
                    val w = vm.wall(wallGame)!!
                    val streams = w.streams()
                    setWallLook(wallLook, w to streams.indexOfFirst { it.channel.id == tile.channel.id }.coerceAtLeast(0))
                    setShownGame(shownGame, wallGame.copy(streams = streams))
                },
                onPin = { tile -> appToggleHopper(vm, HopperItems.slotOf(LiveChannel(tile.channel.id, tile.channel.name, "", null))) },
                onBack = { setFocused(focused, null) },
            )
            // Search sees every row and only the visible leagues. Its game, channel and title taps
            // reuse the same openers as Home.
            showSearch.value -> GlobalSearchScreen(
                searchNav, uiState.rows, vm.liveTv, vm.vod, uiState.favorites, uiState.leagues.toSet() - uiState.hidden,
                onPlayGame = onGameView::invoke, onPlayChannel = playChannel, onOpenTitle = openTitle,
                onBack = { showSearch.value = false },
            )
            // A relocated title replaces the open one, and Back clears it, which reveals the next
            // branch.
            details != null -> VodDetailsScreen(
                details, vm.vod, onPlay = { setVodPlay(vodPlay, it) }, onRelocated = { openVodTitle(vodDetails, it) },
                onBack = { openVodTitle(vodDetails, null) }, desk = vm.ownSubs, link = vm.phoneHopper,
            )
            // An open category grid outranks the categories list, so Back from a grid returns to
            // the list.
            category != null -> VodGridScreen(category, vm.vod, vodNav, onOpen = openTitle, onBack = { setVodCategory(vodCategory, null) })
            categoriesOpen.value -> VodCategoriesScreen(
                vodKind.value, vm.vod, vodNav, onOpen = { setVodCategory(vodCategory, it) }, onBack = { categoriesOpen.value = false },
            )
            // Choosing a profile and signing out both end in an activity restart. Sign-out runs in
            // App's scope and restarts only after vm.signOut finishes.
            page != null -> ProfilesFlow(page, true, onChoose = { Profiles.choose(context, it); restartApp(context as Activity, "Profile switched", true) },
                onSignOut = { scope.launch { vm.signOut(); restartApp(context as Activity, "Signed out") } },
                onBack = { setProfilesNav(profilesNav, null) })
            leaguesOpen.value -> LeaguesScreen(
                uiState.leagues, uiState.hidden, vm::toggleLeague, vm::setLeaguesOn, vm::moveLeague, vm::moveGroup,
                onBack = { leaguesOpen.value = false },
            )
            // Done and Back both just close the picker, because each tap has already toggled its
            // favourite through vm.
            teamsOpen.value -> TeamPicker(
                "Follow your teams", "Their games get their own row at the top. Pick as many as you like, or none.",
                uiState.leagues - uiState.hidden, { vm.teamGroups(it) }, uiState.favorites, vm::toggleFavorite, "Done",
                { teamsOpen.value = false }, { teamsOpen.value = false },
            )
            // An unknown channel id is named with an empty string, and a null result from loading
            // a set is shown as 0.
            hopperScreen.value -> ChannelHopperScreen(
                hopperItems, { id -> vm.liveTv.channels(listOf(id)).firstOrNull()?.name.orEmpty() },
                hopperHost.act, vm::hopperClearAuto, onBack = { hopperScreen.value = false },
                onLoadSet = { vm.hopperLoadSet(it) ?: 0 },
            )
            // Finishing and backing out both just close the setup flow.
            tvSetupOpen.value -> TvSetupFlow(vm.liveTv, false, { tvSetupOpen.value = false }, { tvSetupOpen.value = false })
            f1PickerOpen.value -> F1DriverPicker(
                F1Grid.DRIVERS_2026, f1Driver, onPick = { vm.setF1Driver(it); f1PickerOpen.value = false },
                onBack = { f1PickerOpen.value = false },
            )
            // dialogOpen tells the list that a guide dialog is showing over it.
            howTosOpen.value -> HowTosScreen(HowTos.row(uiState.rows.isNotEmpty(), usage).cards, usage,
                onOpen = { setHowTo(howTo, it) }, onBack = { howTosOpen.value = false }, dialogOpen = guide != null)
            // The model is rebuilt on every recomposition, so its counts and labels follow the
            // latest state.
            settingsOpen.value -> SettingsScreen(
                settingsModel(
                    vm, uiState, tvState, vodState.value, startOn, account, onSection, onSearch, profilesNav, leaguesOpen, teamsOpen,
                    hopperScreen, howTosOpen, tvSetupOpen, f1PickerOpen, guide != null, context as Activity,
                ),
                settingsNav, onBack = { settingsOpen.value = false }, cr = cog,
            )
            // The kind may be null when the page is opened from the Sports chip rather than from a
            // Home wall.
            wallsOpen.value -> WallsPage(kind, vm, onBack = { wallsOpen.value = false })
            else -> when (section.value) {
                // Home needs the most inputs: wall plans, openable walls, watch progress,
                // reminders, favourite channels and their now/next, and the welcome suggestions.
                Section.HOME -> {
                    // Plans are recomputed only when rows, leagues or hidden leagues change. The
                    // time is taken then, so time passing alone doesn't refresh them.
                    val plans = remember(uiState.rows, uiState.leagues, uiState.hidden) { vm.wallPlans(uiState, Instant.now(), ZoneId.systemDefault()) }
                    // Keyed by wall kind. When two live games share a kind, the later one in
                    // liveWalls is the one Home opens.
                    val openable = liveWalls.associate { (gv, wall) -> wall.kind to gv }
                    // The world is rebuilt with the current time and zone on every recomposition
                    // of Home.
                    val world = HomeWorld(
                        Instant.now(), ZoneId.systemDefault(), uiState.rows, uiState.rows.isNotEmpty(), plans = plans, openable = openable,
                        reminders = reminders, movies = vodState.value.progress.filter { it.item.kind == VodKind.MOVIE },
                        shows = vodState.value.progress.filter { it.item.kind == VodKind.SERIES },
                        channel = { vm.liveTv.channels(listOf(it)).firstOrNull() }, vod = summary.value, log = log,
                        notNow = notNow, notInterested = notInterested,
                    )
                    // The door lines and the welcome: the followed teams playing, each with the wall its league feeds.
                    val picks = uiState.rows.flatMap { it.games }.flatMap { gv ->
                        listOfNotNull(gv.game.away, gv.game.home).filter { "${gv.game.league.name}:${it.id}" in uiState.favorites }
                            .map { gv.game.league to it.short }
                    }.distinctBy { it.second }.map { (league, short) ->
                        val plan = plans.firstOrNull { league in WallSchedule.needs(it.kind) }
                        // A favourite is matched by "league name:team id". Picks are deduped by
                        // short name, so a team playing twice is listed once. Without a plan for
                        // its league, the kicker and the time are both null.
                        SetupPick(short, plan?.kind?.kicker, plan?.next?.let { WallSchedule.shortWhen(it, world.now, world.zone) })
                    }
                    // Read as Home opens: Settings, where it changes, replaces Home while it is open.
                    val translateLanguage = remember { TrackPrefsStore.load(context).translateTo?.let { Locale.forLanguageTag(it).displayLanguage } }
                    // The translation language is shown by its display name, and it is null when
                    // no translation target is saved.
                    val suggestions = Welcome.suggestions(picks, translateLanguage)
                    // The favourite channels come from live TV's favourites source, mapped to
                    // their player form.
                    val favourites = vm.liveTv.rows(TvSource.Favorites).map { it.forPlayer() }
                    // What each favourite shows now: its now/next asked for once, as the player's panel asks. The asks
                    // run in App's scope, so a change of favourites doesn't cancel one still in flight.
                    LaunchedEffect(favourites) {
                        // Ids already in homeGuide are skipped, and homeAsking.add returns false
                        // for an id already in flight. With favourites [1, 2] and 1 still loading,
                        // only 2 is asked for.
                        favourites.filter { it.id !in homeGuide && homeAsking.add(it.id) }
                            .forEach { scope.launch { GuideNowNextLoader(homeGuide, it, vm.liveTv, homeAsking)() } }
                    }
                    // Each door gets a hint built from the world, the favourite and channel counts
                    // and the picked teams. A channel's now entry is the first programme in
                    // homeGuide, or null.
                    HomePage(
                        world,
                        uiState.rows.isNotEmpty(), favourites, suggestions,
                        Door.entries.associateWith { HomeFeed.doorHint(it, world, tvState.favorites.size, vm.liveTv.channels.size, picks.map { it.short }) },
                        { homeGuide[it]?.firstOrNull() },
                        HowTos.row(uiState.rows.isNotEmpty(), usage), homeNav,
                        HomeActions(
                            playGame = onGameView::invoke, openWall = { setFocused(focused, it) },
                            wallPage = { setWallKind(wallKind, it); wallsOpen.value = true },
                            resume = resume, openTitle = openTitle, playChannel = playChannel,
                            door = { d -> setSection(section, doorSection(d)) },
                            remind = vm::remind, guide = { h, welcome -> if (welcome) vm.openedFromWelcome(h); setHowTo(howTo, h) }, allGuides = { howTosOpen.value = true },
                            notNow = vm::notNow, seeAllWatchIn = { setSection(section, Section.LIVE_TV) },
                            markWatched = { e -> scope.launch { MarkWatchedAction(vm, e).run() } },
                            notInterested = { appNotInterestedWithUndo(vm, it.id.toString()) },
                        ),
                        { gv -> vm.wall(gv)?.all?.size ?: 0 }, onSearch, onSettings, cog, onSection,
                        showWelcome = Welcome.shows(vm.launch, Welcome.tried(suggestions, welcomeOpened, usage)),
                    )
                }
                // A long press toggles the game's hopper slot with a notice. The walls chip shows
                // how many live walls are open now.
                Section.SPORTS -> SportsScreen(
                    uiState, homeLists, onPlay = onGameView::invoke, onLongPress = { appToggleHopper(vm, HopperItems.slotOf(it)) },
                    onSection = onSection, onSearch = onSearch, onSettings = onSettings, cog = cog,
                    walls = WallsChip(liveWalls.size, null),
                    onWalls = { wallsOpen.value = true }, notice = notice.value,
                )
                Section.LIVE_TV -> LiveTvScreen(vm.liveTv, liveNav, playChannel, onSection, onSearch, onSettings, cog)
                Section.MOVIES, Section.SHOWS -> {
                    // The kind follows the section: MOVIE for Movies and SERIES for Shows.
                    val k = if (section.value == Section.MOVIES) VodKind.MOVIE else VodKind.SERIES
                    // This writes state during composition. It records the kind so that the
                    // categories screen, which replaces this section, opens for the same kind.
                    setVodKind(vodKind, k)
                    VodHomeScreen(
                        k, vm.vod, vodNav, onSection, onOpen = openTitle, onResume = resume,
                        onSeeAll = { setVodCategory(vodCategory, it) }, onCategories = { categoriesOpen.value = true },
                        onSearch = onSearch, onSettings = onSettings, cogReturn = cog,
                    )
                }
            }
        }
        // The resume sheet draws over whatever screen is chosen. Each action clears resumeEntry,
        // and when resumePlay returns null nothing starts playing.
        if (entry != null) VodResumeSheet(
            entry,
            onWatch = { scope.launch { resumePlay(vm.vod, entry)?.let { setVodPlay(vodPlay, it) } }; resumeEntry.value = null },
            onStartOver = { scope.launch { resumePlay(vm.vod, entry.copy(positionMs = 0))?.let { setVodPlay(vodPlay, it) } }; resumeEntry.value = null },
            onWatchList = { openVodTitle(vodDetails, entry.item); resumeEntry.value = null },
            onDismiss = { resumeEntry.value = null },
        )
        // Try clears the guide first, then TryHowToAction sets whichever states it needs to show
        // the feature.
        if (guide != null) HowToGuide(guide, onClose = { setHowTo(howTo, null) }, onTry = {
            setHowTo(howTo, null)
            TryHowToAction(
                guide, vm, settingsNav, sheetOpen, section, shownGame, gameOpen, wallLook, focused, restartOffer, hopperOpen,
                hopList, settingsOpen, wallsOpen,
            )()
        })
        // A section notice covers everything above it. AppNoticeHost then shows the timed notices
        // from AppNotice.show.
        notice.value?.let { NoticeOverlay(it) }
        AppNoticeHost()
        // The overlay gets true once channels have loaded, or right away when nobody is signed in.
        AppOpenOverlay(uiState.channelsLoaded || !signedIn)
    }
}

// Settings rows, resolved from the model and App's own states.
private fun settingsModel(
    vm: AppViewModel,
    ui: UiState,
    tv: LiveTvState,
    vod: VodState,
    startOn: StartOn,
    account: AccountStore,
    onSection: (Section) -> Unit,
    onSearch: () -> Unit,
    profilesNav: MutableState<ProfilesNav.Page?>,
    leaguesOpen: MutableState<Boolean>,
    teamsOpen: MutableState<Boolean>,
    hopperScreen: MutableState<Boolean>,
    howTosOpen: MutableState<Boolean>,
    tvSetupOpen: MutableState<Boolean>,
    f1PickerOpen: MutableState<Boolean>,
    guideOpen: Boolean,
    activity: Activity,
) = SettingsModel(
    onSection = onSection,
    onSearch = onSearch,
    account = account.load()?.let { Account.label(it) } ?: Account.playlist(account)?.let { Account.label(it) }.orEmpty(),
    startOn = startOn,
    onCycleStartOn = vm::cycleStartOn,
    historyCount = HomeMemory.log.value.plays.size,
    onClearHistory = vm::clearWatchHistory,
    feedHidden = vm.notInterested.value.size + vm.notNow.value.size,
    onResetFeed = vm::resetFeed,
    onSwitchProfile = { setProfilesNav(profilesNav, ProfilesNav.Page.Pick) },
    onManageProfiles = { setProfilesNav(profilesNav, ProfilesNav.Page.Manage) },
    spoilers = ui.spoilers,
    onCycleSpoilers = vm::cycleSpoilers,
    teams = ui.favorites.size,
    onPickTeams = { teamsOpen.value = true },
    leaguesShown = "${ui.leagues.size - ui.hidden.size} of ${ui.leagues.size}",
    onLeagues = { leaguesOpen.value = true },
    f1Driver = vm.f1Driver.value,
    onF1Driver = { f1PickerOpen.value = true },
    hopperSlots = "${vm.hopper.state.value.slots.size}",
    onHopperSlots = { hopperScreen.value = true },
    nudgeMode = vm.nudgeMode.value,
    onCycleNudges = vm::cycleNudges,
    tickerMode = vm.tickerMode.value,
    onCycleTicker = vm::cycleTicker,
    ordered = vm.ordered.value,
    onToggleOrder = vm::toggleOrder,
    countries = tv.countries.filter { it.code in tv.chosen }.joinToString(", ") { it.name }.takeIf { TvSetup.showsCountries(tv) },
    onCountries = { tvSetupOpen.value = true },
    localChannels = TvSetup.localChannelsValue(tv).takeIf { TvSetup.showsLocals(tv) },
    onLocalChannels = { tvSetupOpen.value = true },
    channelNames = TvSetup.channelNamesValue(tv.copy(groupsOnly = vm.profiles.groupsOnly)),
    onChannelNames = vm::toggleGroupsOnly,
    hiddenGroups = tv.hiddenGroups.size,
    onShowGroups = vm.liveTv::showAllGroups,
    allLanguages = vod.allLanguages,
    onToggleLanguages = { vm.vod.setAllLanguages(!vod.allLanguages) },
    versionPrefs = vod.versionPrefs,
    onVersionPrefs = vm.vod::setVersionPrefs,
    phone = vm.phoneHopper,
    onDisconnect = vm.phoneHopper::disconnect,
    onShowMeHow = { howTosOpen.value = true },
    guideOpen = guideOpen,
    onSignOut = { vm.viewModelScope.launch { vm.signOut(); restartApp(activity, "Signed out") } },
    onRestartApp = { restartApp(activity, "Restarted") },
    playerIdentity = Account.agentOf(account),
    onPlayerIdentity = vm::cyclePlayerIdentity,
    howTos = HowTos.row(ui.rows.isNotEmpty(), HomeMemory.usage.value).let { "${it.learned} of ${it.total}" },
    onHowTos = { howTosOpen.value = true },
    sendLogs = vm.logReports.status,
    onSendLogs = { vm.logReports.send(false) },
    channelsAgo = ago(ui.channelsUpdatedAt),
    moviesAgo = ago(vod.updatedAt[VodKind.MOVIE] ?: 0L),
    showsAgo = ago(vod.updatedAt[VodKind.SERIES] ?: 0L),
    overnight = NightlyWork.settingsLine(vm.prefs),
    refreshing = ui.busy != null,
    onRefresh = vm::refreshEverything,
)

/**
 * Only SPORTS and LIVE_TV have a section of their own here. Every other start choice opens Home.
 */
private fun startSection(s: StartOn): Section = when (s) {
    StartOn.SPORTS -> Section.SPORTS
    StartOn.LIVE_TV -> Section.LIVE_TV
    else -> Section.HOME
}

/**
 * Exhaustive over Door with no else, so a new Door entry fails to compile until it is given a
 * section here.
 */
private fun doorSection(d: Door): Section = when (d) {
    Door.SPORTS -> Section.SPORTS
    Door.LIVE_TV -> Section.LIVE_TV
    Door.MOVIES -> Section.MOVIES
    Door.SHOWS -> Section.SHOWS
}



/**
 * Each of these setters does nothing but assign, so the order of calls in the helpers below
 * decides what ends up on screen.
 */
private fun setGameOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setPhoneOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setWallsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLeaguesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setHopperScreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setHowTosOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setTvSetupOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * It only reads the state. appPhoneHopWithoutPlayer uses it to refuse a hop while a movie or show
 * is playing.
 */
internal fun readVodPlay(state: MutableState<VodPlay?>): VodPlay? = state.value

private fun setSearchPip(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShowSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setF1PickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Plays a hopper item: a channel inside the hopper's list of channels, or a game on its wall or in the player.
private fun appHopTo(
    hopper: List<HopperItem>,
    vm: AppViewModel,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    item: HopperItem
): Unit {
    // a hop counts as a channel switch
    Zap.switched()
    // The two slot kinds are handled differently: a channel goes to the channel player, and a game
    // goes to its wall or to the game player.
    when (item.slot.kind) {
        SlotKind.CHANNEL -> {
            // A channel slot whose item carries no channel returns with every state unchanged.
            val channel = item.channel ?: return
            // The channels of all hopper items, in hopper order, with game items skipped. This
            // lets the player zap through the hopper's channels.
            var chans = hopper.mapNotNull { i: HopperItem -> i.channel }
            // When the hopper's channel list lacks the item's channel, the list becomes that one
            // channel, so idx is never -1 below.
            if (!chans.any { c: LiveChannel -> c.id == channel.id }) chans = listOf<LiveChannel>(channel)
            val idx: Int = chans.indexOfFirst { c: LiveChannel ->
                c.id == channel.id
            }
            // Only one view may be open at a time. The game, its wall and the restart choice are
            // cleared before the channel list and index are set.
            setShownGame(shownGame, null)
            setGameOpen(gameOpen, false)
            setWallLook(wallLook, null)
            setFocused(focused, null)
            setRestartOffer(restartOffer, null)
            // With hopper items [game, channel 5, channel 9] and channel 9 hopped to, the list is
            // [5, 9] and the index is 1.
            setHopList(hopList, kotlin.Pair(chans, idx))
        }
        SlotKind.GAME -> {
            // A game slot whose item carries no game returns with every state unchanged.
            val g = item.game ?: return
            // A game with no streams is ignored silently, and the open views are left as they
            // were.
            if (g.streams.isEmpty()) return
            // The channel views and the restart choice are closed before a game is opened in the
            // branches below.
            setHopList(hopList, null)
            setRestartOffer(restartOffer, null)
            setGameOpen(gameOpen, false)
            // The wall decides where the player starts. Without one, the game's own stream order
            // is used from 0.
            val w: Wall? = vm.wall(g)
            if (w != null) {
                // start on the broadcast stream, or on the first one
                val streams = w.streams()
                // When no stream is the broadcast, indexOfFirst gives -1 and coerceAtLeast turns
                // it into 0. With streams [A, B] and B as the broadcast, the wall opens at 1.
                val broadcastAt: Int =
                    streams.indexOfFirst { s: StreamOption ->
                        w.isBroadcast(s.channel.id)
                    }
                setWallLook(
                    wallLook,
                    kotlin.Pair(
                        w,
                        broadcastAt.coerceAtLeast(0)
                    )
                )
                // The player gets the wall's stream list in place of the game's own, so both show
                // the same order.
                setShownGame(shownGame, g.copy(streams = streams))
            } else {
                // A game without a wall clears any stale wall first, so the player never shows a
                // wall left from a previous game.
                setWallLook(wallLook, null)
                setShownGame(shownGame, g)
            }
        }
    }
}

// Tells the phone hopper whether the app is in the foreground while the effect lives.
private fun appReportForeground(
    lifecycle: Lifecycle,
    vm: AppViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Only ON_START and ON_STOP are reported. Pause and resume while the app is still visible
    // leave the foreground state as it is.
    val wake: LifecycleEventObserver =
        LifecycleEventObserver { _, e: Lifecycle.Event ->
            when (e) {
                // A foreground start tells the phone link that the app can be hopped on.
                Lifecycle.Event.ON_START -> vm.phoneHopper.foreground(true)
                Lifecycle.Event.ON_STOP -> vm.phoneHopper.foreground(false)
                else -> {}
            }
        }
    // When it is added, the observer receives the events up to the current state, so an already
    // started lifecycle reports ON_START at once.
    lifecycle.addObserver(wake)
    // The observer is removed when the effect is disposed, so a lifecycle that outlives the
    // composition no longer calls into vm.
    return AppObserverDisposer(lifecycle, wake)
}

/**
 * Hopper notices go to the shared AppNotice host with its default duration.
 */
internal fun appNotifyPhone(notice: Notice): Unit {
    AppNotice.show(notice)
}

// Hops to a hopper item on the phone's request, closing whatever is open first; answers why not otherwise.
private fun appPhoneHopWithoutPlayer(
    hopper: List<HopperItem>,
    vm: AppViewModel,
    vodPlay: MutableState<VodPlay?>,
    settingsOpen: MutableState<Boolean>,
    profilesNav: MutableState<ProfilesNav.Page?>,
    leaguesOpen: MutableState<Boolean>,
    hopperScreen: MutableState<Boolean>,
    howTosOpen: MutableState<Boolean>,
    tvSetupOpen: MutableState<Boolean>,
    phoneOpen: MutableState<Boolean>,
    f1PickerOpen: MutableState<Boolean>,
    vodDetails: MutableState<VodItem?>,
    preview: MutableState<GameView?>,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    key: String
): HopAnswer {
    // checked before anything is closed, so a refusal leaves the screen as it was
    if (readVodPlay(vodPlay) != null) return HopAnswer.no("Your TV is playing a movie or show. Stop it there first.")
    // The key is looked up in the current hopper list, so a slot removed since the phone last
    // synced is refused with a message.
    val item: HopperItem =
        hopper.firstOrNull { i: HopperItem -> i.key == key }
            ?: return HopAnswer.no("That's not in Channel Hopper any more")
    // A non-null refusal for the item itself is sent back as the answer, and nothing has been
    // closed yet.
    HopAnswer.refusal(item)?.let { return it }
    // Overlays, the open movie or show and the open game are closed before the hop, so the
    // hopped-to view is what ends up on screen.
    setSettingsOpen(settingsOpen, false)
    setProfilesNav(profilesNav, null)
    setLeaguesOpen(leaguesOpen, false)
    setHopperScreen(hopperScreen, false)
    setHowTosOpen(howTosOpen, false)
    setTvSetupOpen(tvSetupOpen, false)
    setPhoneOpen(phoneOpen, false)
    setF1PickerOpen(f1PickerOpen, false)
    openVodTitle(vodDetails, null)
    setPreview(preview, null)
    // The hop is recorded on vm before playback starts. The null first argument is passed through
    // unchanged.
    vm.hopperHopped(null, item.slot)
    // After the closes, the hop takes the same path as a hop from the TV's own hopper.
    appHopTo(hopper, vm, shownGame, gameOpen, wallLook, focused, restartOffer, hopList, item)
    // OK is returned only after every check has passed and the hop has run.
    return HopAnswer.OK
}

// Closes every open overlay so that a hop from the phone is what ends up on screen.
private fun appCloseForPhone(
    settingsOpen: MutableState<Boolean>,
    profilesNav: MutableState<ProfilesNav.Page?>,
    leaguesOpen: MutableState<Boolean>,
    hopperScreen: MutableState<Boolean>,
    howTosOpen: MutableState<Boolean>,
    tvSetupOpen: MutableState<Boolean>,
    phoneOpen: MutableState<Boolean>,
    f1PickerOpen: MutableState<Boolean>,
    preview: MutableState<GameView?>,
    wallsOpen: MutableState<Boolean>,
    wallKind: MutableState<WallKind?>
) {
    // It also closes the walls page and its kind but leaves vodDetails alone, because a Title
    // request sets it right after.
    setSettingsOpen(settingsOpen, false)
    setProfilesNav(profilesNav, null)
    setLeaguesOpen(leaguesOpen, false)
    setHopperScreen(hopperScreen, false)
    setHowTosOpen(howTosOpen, false)
    setTvSetupOpen(tvSetupOpen, false)
    setPhoneOpen(phoneOpen, false)
    setF1PickerOpen(f1PickerOpen, false)
    setPreview(preview, null)
    setWallsOpen(wallsOpen, false)
    // Clearing the kind as well means a later walls page doesn't open on a stale kind.
    setWallKind(wallKind, null)
}

/**
 * Runs a hopper action by key. The slot is looked up only among the pinned items passed in, and
 * automatic entries are filtered out before this call.
 */
private fun appHopperAct(
    vm: AppViewModel,
    hopperPinned: List<HopperItem>,
    key: String,
    act: SlotAction
): Boolean {
    // A key not among the pinned items gives a null slot, and hopperAct still runs with that null
    // slot.
    val slot: Slot? = hopperPinned.firstOrNull { i -> i.key == key }?.slot
    // The view model's answer is returned unchanged to the hopper host.
    return vm.hopperAct(key, act, slot)
}

// Finds the hopper row for a slot, or builds one from the live channels or the game index;
// null when there is nothing to show.
private fun appResolveSlot(
    fresh: List<HopperItem>,
    games: Map<String, GameView>,
    vm: AppViewModel,
    slot: Slot
): HopperItem? {
    // A row already in the fresh list is used as is, and no new entry is built.
    fresh.firstOrNull { i: HopperItem -> i.key == slot.key }?.let { return it }
    // The built row wraps the slot in a new entry whose flag is set to true.
    val e = HopperEntry(slot, true)
    return when (slot.kind) {
        // The game comes from the index of shown games, so a game missing from the rows resolves
        // to null.
        SlotKind.GAME -> {
            // finished games resolve to nothing
            games[slot.id]
                ?.takeIf { gv: GameView -> gv.game.state != GameState.POST }
                ?.let { gv: GameView? ->
                    HopperItem(
                        e,
                        gv
                    )
                }
        }
        // For example, slot id "42" resolves to channel 42. When live TV lacks it, the row is
        // built from the slot's own title and icon.
        SlotKind.CHANNEL -> {
            // A channel slot whose id is not a number gives null.
            slot.id.toLongOrNull()?.let { id: Long ->
                HopperItem(
                    e,
                    null,
                    vm.liveTv.channels(listOf(id))
                        .firstOrNull()
                        ?: LiveChannel(id, slot.title, "", slot.icon)
                )
            }
        }
    }
}

// Toggles the slot in the hopper and says what happened.
private fun appToggleHopper(vm: AppViewModel, slot: Slot): Unit {
    // The toggle result decides the notice text, and the notice stays up for 2000 ms.
    AppNotice.show(hopperToggleNotice(vm.hopperToggle(slot)), 2000L)
}

// Hides the item and offers an undo for five seconds.
internal fun appNotInterestedWithUndo(vm: AppViewModel, id: String): Unit {
    // The item is hidden first, so the feed drops it while the notice is still showing.
    vm.notInterested(id)
    // Undo calls interestedAgain with the same id. This is offered only while the 5000 ms notice
    // is showing.
    AppNotice.show(Notice(FeedCopy.NOT_INTERESTED_DONE), 5000L) {
        // Undo passes the same id back, which brings the item back into the feed.
        vm.interestedAgain(id)
    }
}

// Opens a tapped game: on its wall if it has one, else in the player; a game without streams only gets a notice.
internal fun appOpenTappedGame(
    vm: AppViewModel,
    guideAt: MutableState<Long?>,
    focused: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    shownGame: MutableState<GameView?>,
    gv: GameView
): Unit {
    // The branches are checked in order: a wall first, then missing streams, then the player.
    when {
        // A game with a wall goes to focused (its wall) even when it has no streams. The wall check
        // comes before the streams check.
        vm.wall(gv) != null -> {
            // guideAt is cleared when focused is set.
            setGuideAt(guideAt, null)
            // Focusing the game shows WallScreen, which outranks the sections in App's chain.
            setFocused(focused, gv)
        }
        // The notice stays up for 3500 ms, and no state changes, so the current screen stays.
        gv.streams.isEmpty() -> AppNotice.show(Notice("No stream yet  ·  the provider usually adds it a few hours before start"), 3500L)
        else -> {
            // The player path clears gameOpen and any wall look, so the player opens bare.
            setGameOpen(gameOpen, false)
            setWallLook(wallLook, null)
            // The game player starts at stream 0, because wallLook was just cleared.
            setShownGame(shownGame, gv)
        }
    }
}

/**
 * By default it opens with no query, no filter and no listening, and it doesn't show the search
 * screen.
 */
private fun appOpenSearch(nav: GlobalSearchNav, showSearch: MutableState<Boolean>, searchPip: MutableState<Boolean>, query: String? = null, filter: SearchKind? = null, listen: Boolean = false, show: Boolean = false): Unit {
    // listen goes to the navigator as its third argument, and show sets showSearch. The other flag
    // is always set to true here.
    nav.open(query, filter, listen)
    // With show false, the navigator is prepared but the search screen stays hidden.
    setShowSearch(showSearch, show)
    // searchPip is set to true on every call, whatever the other arguments are.
    setSearchPip(searchPip, true)
}

/**
 * The Search button's path: no query and no listening, with the starting scope taken from the
 * section in view.
 */
private fun appSearchFrom(nav: GlobalSearchNav, showSearch: MutableState<Boolean>, searchPip: MutableState<Boolean>, section: Section): Unit {
    // the search scope follows the current section
    appOpenSearch(nav, showSearch, searchPip, filter = SearchScopes.start(section), show = true)
}
