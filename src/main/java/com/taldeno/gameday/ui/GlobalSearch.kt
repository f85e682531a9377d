package com.taldeno.gameday.ui

import android.content.Intent
import android.speech.RecognizerIntent
import android.view.InputDevice
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.match.League
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.PhoneDelivery
import com.taldeno.gameday.remote.PhoneForm
import com.taldeno.gameday.remote.SearchTarget
import com.taldeno.gameday.search.GameSearch
import com.taldeno.gameday.search.Part
import com.taldeno.gameday.search.RecentSearches
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchEngine
import com.taldeno.gameday.search.SearchKeyboard
import com.taldeno.gameday.search.SearchRequest
import com.taldeno.gameday.search.SearchRows
import com.taldeno.gameday.search.SearchScopes
import com.taldeno.gameday.search.SearchSuggestions
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private const val DELETE = "delete"
private const val SPACE = "space"
private val BACKDROP = Color(0xFF070809)
private val PANEL = Color(0xFF141518)
private val KEY = Color(0xFF1C1E22)
private val LEFT_W = 288.dp
private val KEY_H = 32.dp
private val KEY_GAP = 6.dp
private val CARD_W = 258.dp
private val POSTER_W = 96.dp
private val POSTER_H = 144.dp

@Composable
fun GlobalSearchScreen(
    nav: GlobalSearchNav,
    gameRows: List<GameRow>,
    liveTv: LiveTvModel,
    vod: VodModel,
    favorites: Set<String>,
    followed: Set<League>,
    onPlayGame: (GameView) -> Unit,
    onPlayChannel: (List<LiveChannel>, Int) -> Unit,
    onOpenTitle: (VodItem) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { liveTv.ensureLoaded() }
    val hiddenChannels = liveTv.state.collectAsState().value.hiddenChannels

    fun edit(change: (String) -> String) {
        nav.query = change(nav.query)
    }

    // The engine is remembered only once, so games() reads the latest rows through this updated
    // state instead of the rows from the first composition.
    val latestRows by rememberUpdatedState(gameRows)
    val scope = rememberCoroutineScope()
    val engine = remember {
        SearchEngine(
            object : SearchEngine.Sources {
                override fun games(): List<GameView> = latestRows.flatMap { it.games }

                override suspend fun channels(query: String): List<ListRow> = liveTv.searchRows(query)

                override suspend fun prepareVod(kind: VodKind, onProgress: (Int, Int) -> Unit): Boolean =
                    vod.prepareSearch(kind, onProgress)

                override suspend fun prepareSavedVod(kind: VodKind): Boolean = vod.prepareSavedSearch(kind)

                override suspend fun vod(kind: VodKind, query: String, download: Boolean): List<VodItem> =
                    vod.search(kind, query, download) { _, _ -> }
            },
            scope,
        )
    }
    LaunchedEffect(engine) {
        engine.results(snapshotFlow { SearchRequest(nav.query, nav.only) }).collect { nav.results = it }
    }

    val results = nav.results
    // Games are searched again here so the list follows the live game rows.
    val merged = remember(results, gameRows) {
        if (results.games is Part.Ready) {
            // Game results are searched again against the current rows, so scores and states stay
            // live without a new engine request. Other parts are used as the engine returned them.
            results.copy(games = Part.Ready(GameSearch.search(gameRows.flatMap { it.games }, results.query)))
        } else {
            results
        }
    }
    val rows = remember(merged, nav.only) { SearchRows.build(merged, nav.only) }
    val blank = GameSearch.words(nav.query).isEmpty()
    // Queries are compared by their SearchRequest key rather than as raw text, so spacing
    // differences that give the same key still count as settled.
    val settled = SearchRequest(nav.query).key == SearchRequest(results.query).key
    val typing = !settled

    val context = LocalContext.current
    val store = remember { RecentSearches.Store(Profiles.ui(context)) }
    var recents by remember { mutableStateOf(store.load()) }
    val suggestions = remember(gameRows, favorites, followed) {
        SearchSuggestions.build(gameRows.flatMap { it.games }, favorites, followed)
    }

    fun used(query: String) {
        recents = store.add(query)
    }

    // A query counts as used once its results have stayed on screen for two seconds.
    LaunchedEffect(results) {
        // Blank queries, queries still being typed and queries with no results are never saved as
        // recent searches.
        if (blank || typing || !results.found) return@LaunchedEffect
        delay(2000)
        // The query may have changed during the two-second wait. It is saved only if it still
        // matches the results that were shown.
        if (SearchRequest(nav.query).key == SearchRequest(results.query).key) used(results.query)
    }

    val canListen = remember { Voice.available(context) }
    // The recognizer result is ignored when there is no data or the first match is blank.
    // Otherwise it is cut to 40 characters, the same limit used for text from the phone.
    val listen = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        res.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { nav.query = it.take(40) }
    }

    fun startListening() {
        // Launching fails if no activity handles speech recognition. That failure is dropped, so
        // pressing the mic then does nothing.
        runCatching {
            listen.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
            )
        }
    }

    val keyReq = remember { (SearchKeyboard.KEYS + SPACE + DELETE).associateWith { FocusRequester() } }
    var lastKey by remember { mutableStateOf(SearchKeyboard.KEYS.first()) }
    val keyboard = remember { FocusRequester() }
    val tabs = remember { FocusRequester() }
    val resultsGroup = remember { FocusRequester() }
    val tabReq = remember { SearchScopes.ALL.associateWith { FocusRequester() } }
    val card = remember { FocusRequester() }
    val focusKey = nav.focusKey
    var hasFocus by remember { mutableStateOf(false) }
    var resultsFocused by remember { mutableStateOf(false) }

    fun toKeyboard() {
        runCatching { keyReq.getValue(lastKey).requestFocus() }
    }

    // When the query is blank, "results" means recent searches or suggestions, so the keyboard can
    // still leave toward them.
    val hasResults = if (blank) recents.isNotEmpty() || suggestions.isNotEmpty() else rows.isNotEmpty()

    // Bumped each time a phone asks to show the results.
    var phoneSearched by remember { mutableIntStateOf(0) }
    val target = object : SearchTarget {
        override fun fillQuery(query: String) {
            nav.query = query.take(40)
        }

        override fun showResults() {
            phoneSearched++
        }
    }
    val phoneUrl = rememberPhoneKeyboard(PhoneForm.SEARCH) { PhoneDelivery.search(it, target) }
    LaunchedEffect(phoneSearched) {
        // The counter starts at zero, so the first run is skipped. Focus moves only after a phone
        // has actually asked to show the results.
        if (phoneSearched == 0) return@LaunchedEffect
        // Waits up to three seconds for the search to finish, then moves focus to the results
        // anyway. The results may still be empty or busy at that point.
        withTimeoutOrNull(3000) { snapshotFlow { nav.results.busy }.first { !it } }
        runCatching { resultsGroup.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BACKDROP)
            .onFocusChanged { hasFocus = it.hasFocus }
            .onPreviewKeyEvent { e ->
                val native = e.nativeKeyEvent
                // Only alphabetic hardware keyboards are treated as typing devices. Remotes and
                // numeric pads are passed to SearchKeyboard.press as non-hardware.
                val hardware = native.device?.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
                when (val press = SearchKeyboard.press(native.keyCode, hardware, native.unicodeChar)) {
                    SearchKeyboard.Press.Pass -> false
                    SearchKeyboard.Press.Swallow -> true
                    else -> {
                        // Typing acts on key down only; the matching key up is still consumed.
                        if (e.type == KeyEventType.KeyDown) {
                            when (press) {
                                is SearchKeyboard.Press.Type -> edit { SearchKeyboard.type(it, press.text) }
                                SearchKeyboard.Press.Space -> edit(SearchKeyboard::space)
                                SearchKeyboard.Press.Delete -> edit(SearchKeyboard::delete)
                                else -> {}
                            }
                        }
                        // Every press that is not Pass or Swallow is consumed on both key down and
                        // key up. This stops the key up from reaching a focused button.
                        true
                    }
                }
            },
    ) {
        val panel = RoundedCornerShape(20.dp)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 22.dp)
                .clip(panel)
                .background(PANEL)
                .border(1.dp, Palette.hairline, panel)
                .padding(24.dp),
        ) {
            Column(
                modifier = Modifier
                    .width(LEFT_W)
                    .fillMaxHeight()
                    .alpha(if (resultsFocused) 0.55f else 1f),
            ) {
                Row(
                    modifier = Modifier
                        .focusProperties {
                            // Moving left into the query row sends focus to the keyboard instead.
                            // Other directions use the default entry.
                            enter = { if (it == FocusDirection.Left) keyboard else FocusRequester.Default }
                        }
                        .focusGroup(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QueryField(nav.query, Modifier.weight(1f))
                    if (canListen) {
                        Spacer(Modifier.width(10.dp))
                        MicButton(::startListening)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Keyboard(
                    keyReq,
                    Modifier
                        .focusRequester(keyboard)
                        .focusProperties { enter = { keyReq.getValue(lastKey) } }
                        .focusGroup(),
                    { lastKey = it },
                    { if (hasResults) resultsGroup else tabs },
                    { k ->
                        when (k) {
                            SPACE -> edit(SearchKeyboard::space)
                            DELETE -> edit(SearchKeyboard::delete)
                            else -> edit { SearchKeyboard.type(it, k) }
                        }
                    },
                    {
                        edit(SearchKeyboard::clear)
                        // Clearing the query alone is not enough; nav also drops its own saved
                        // state.
                        nav.clear()
                    },
                )
                Spacer(Modifier.weight(1f))
                if (phoneUrl != null) {
                    PhoneQr(phoneUrl, "Type on your phone", Modifier, 64.dp, true)
                }
            }
            Spacer(Modifier.width(24.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onFocusChanged { resultsFocused = it.hasFocus },
            ) {
                Row(
                    modifier = Modifier
                        .focusRequester(tabs)
                        .focusProperties { enter = { tabReq.getValue(nav.only) } }
                        .focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (kind in SearchScopes.ALL) {
                        // Tabs show no counts while the query is blank. During typing, the count
                        // reflects results that may be stale.
                        val count = if (blank) SearchScopes.Count.None else SearchScopes.count(results, kind, typing)
                        ScopeTab(
                            SearchScopes.label(kind),
                            SearchScopes.pill(count),
                            nav.only == kind,
                            SearchScopes.dims(count),
                            Modifier
                                .focusRequester(tabReq.getValue(kind))
                                .then(if (kind == null) Modifier.focusProperties { left = keyboard } else Modifier),
                            { nav.only = kind },
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .focusRequester(resultsGroup)
                        .focusGroup(),
                ) {
                    // Actions record results.query, the query that produced the shown results,
                    // rather than the text being typed.
                    val query = results.query
                    val playGame: (GameView) -> Unit = { game ->
                        used(query)
                        onPlayGame(game)
                    }
                    val playChannel: (List<LiveChannel>, Int) -> Unit = { channels, index ->
                        used(query)
                        onPlayChannel(channels, index)
                    }
                    val openTitle: (VodItem) -> Unit = { item ->
                        used(query)
                        onOpenTitle(item)
                    }
                    when {
                        blank -> StartChips(
                            recents,
                            suggestions,
                            { picked ->
                                nav.query = picked
                                // After a chip is picked, focus goes back to the keyboard so the
                                // user can keep editing the query.
                                toKeyboard()
                            },
                            { recents = store.remove(it) },
                            keyboard,
                        )

                        rows.isEmpty() -> Text(
                            if (settled && !results.busy) "Nothing matches \"${nav.query.trim()}\"" else "Searching\u2026",
                            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                            color = Palette.dim,
                            fontSize = 14.sp,
                        )

                        nav.only == null -> LazyColumn(
                            state = nav.column(query),
                            contentPadding = PaddingValues(bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(rows) { row ->
                                ResultSection(
                                    row, merged, nav, query, keyboard, focusKey,
                                    playGame, hiddenChannels, playChannel, openTitle, card,
                                )
                            }
                        }

                        else -> {
                            // When a single scope is chosen, only the first row is shown, as a
                            // grid or as a note.
                            val row = rows.first()
                            val kind = row.kind
                            when (row) {
                                is ResultRow.Note -> Text(
                                    row.text,
                                    modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                                    color = Palette.dim,
                                    fontSize = 14.sp,
                                )

                                is ResultRow.Games -> ResultGrid(nav.grid(query, kind), CARD_W, keyboard) {
                                    items(row.items, key = { it.game.id }) { game ->
                                        val key = "${game.game.id}"
                                        GameResult(
                                            game,
                                            query,
                                            if (key == focusKey) Modifier.focusRequester(card) else Modifier,
                                            CARD_W,
                                        ) {
                                            nav.focusKey = key
                                            playGame(game)
                                        }
                                    }
                                }

                                is ResultRow.Channels -> ResultGrid(nav.grid(query, kind), CARD_W, keyboard) {
                                    itemsIndexed(row.items, key = { _, r -> r.key }) { index, r ->
                                        val key = "${r.key}"
                                        ChannelResult(
                                            r,
                                            query,
                                            if (key == focusKey) Modifier.focusRequester(card) else Modifier,
                                            CARD_W,
                                            r.id in hiddenChannels,
                                        ) {
                                            nav.focusKey = key
                                            // The whole visible channel list is passed along with
                                            // the index, so playback can step through the search
                                            // results.
                                            playChannel(row.items.map { it.channel }, index)
                                        }
                                    }
                                }

                                is ResultRow.Titles -> ResultGrid(nav.grid(query, kind), POSTER_W, keyboard) {
                                    // The kind is prefixed to the id because titles of different
                                    // kinds may share an id.
                                    items(row.items, key = { "" + it.kind + it.id }) { item ->
                                        val key = "" + item.kind + item.id
                                        TitleResult(
                                            item,
                                            query,
                                            if (key == focusKey) Modifier.focusRequester(card) else Modifier,
                                        ) {
                                            nav.focusKey = key
                                            openTitle(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Focus the remembered card if there is one, otherwise the last key; a requester that is not
    // attached yet fails, so each is retried over a few frames.
    LaunchedEffect(Unit) {
        var landed = false
        var tries = 0
        // Up to ten frames are tried for the remembered card, waiting a frame before each try so
        // the grid can lay out first. focusKey is the value read at first composition, so this
        // restores the card that was focused before the screen was left.
        while (!landed && focusKey != null && tries++ < 10) {
            withFrameNanos { }
            landed = runCatching { card.requestFocus() }.isSuccess
        }
        var keyTries = 0
        // The last key is tried right away, and a frame is waited only after a failure, so a
        // keyboard that is already attached gets focus with no delay. After five failed tries
        // nothing is focused here.
        while (!landed && keyTries++ < 5) {
            landed = runCatching { keyReq.getValue(lastKey).requestFocus() }.isSuccess
            if (!landed) withFrameNanos { }
        }
        // The flag is cleared before listening starts, so a recomposition or a return to this
        // screen does not start the recognizer again.
        if (nav.listenOnOpen) {
            nav.listenOnOpen = false
            if (canListen) startListening()
        }
    }

    // When the screen loses focus (the focused item vanished), send it back to the keyboard.
    LaunchedEffect(rows, blank, recents, hasFocus) {
        // A short loss of focus during recomposition is not treated as lost. Focus returns to the
        // keyboard only if it is still missing after 200 ms.
        if (hasFocus) return@LaunchedEffect
        delay(200)
        if (!hasFocus) toKeyboard()
    }
}
