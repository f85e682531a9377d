/*
 * Runs the full-screen search: the query and the selected scope live in nav, and every edit from
 * the on-screen keyboard, a hardware keyboard, voice input or a phone rewrites nav.query. A
 * snapshotFlow turns each query and scope change into a SearchRequest, and the SearchEngine turns
 * those into SearchResults, which are stored back in nav.results. Games are then searched again
 * against the live game rows, and SearchRows builds the rows to show. With no scope selected these
 * rows appear as lanes in a column; with one scope they appear as a single grid. While the query
 * has no words, recent and suggested chips appear instead. Focus moves between the keyboard on the
 * left and the scope tabs and results on the right through remembered FocusRequesters. On entry,
 * focus lands on the remembered card or on the last focused key.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import com.taldeno.gameday.lineup.HiddenChannels
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.InputDevice
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.PhoneDelivery
import com.taldeno.gameday.remote.PhoneForm
import com.taldeno.gameday.remote.SearchTarget
import com.taldeno.gameday.search.GameSearch
import com.taldeno.gameday.search.Highlight
import com.taldeno.gameday.search.Part
import com.taldeno.gameday.search.RecentSearches
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchEngine
import com.taldeno.gameday.search.SearchKeyboard
import com.taldeno.gameday.search.SearchRequest
import com.taldeno.gameday.search.SearchResults
import com.taldeno.gameday.search.SearchRows
import com.taldeno.gameday.search.SearchScopes
import com.taldeno.gameday.search.SearchSuggestions
import kotlin.collections.joinToString
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ids of the two extra keys that keyReq adds to SearchKeyboard.KEYS. Keyboard passes the literal
 * strings "space" and "delete", so these values must stay equal to them or the getValue lookups
 * will throw.
 */
private const val DELETE = "delete"
private const val SPACE = "space"
private val BACKDROP = Color(0xFF070809)
private val PANEL = Color(0xFF141518)
private val KEY = Color(0xFF1C1E22)
/**
 * Width of the left column that holds the query field, the keyboard and the phone code.
 */
private val LEFT_W = 288.dp
private val KEY_H = 32.dp
private val KEY_GAP = 6.dp
/**
 * Width of each game and channel card, and also the fixed cell size of their grids.
 */
internal val CARD_W = 258.dp
/**
 * Title posters are 96 by 144 dp, a 2:3 shape. The width also serves as the cell size of the title
 * grid.
 */
private val POSTER_W = 96.dp
private val POSTER_H = 144.dp

/**
 * Takes every play and open action as a callback. The screen wraps each one so that the query
 * currently on screen is saved to the recent searches before the action leaves the screen.
 */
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
    // Back is handled here and always goes to onBack while this screen is composed.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so it runs once per entry into composition. It asks the live TV model to
    // load, so channel searches have data to work on.
    LaunchedEffect(Unit) { liveTv.ensureLoaded() }
    // Read again on every recomposition from the live TV state; channel cards use it to dim hidden
    // channels.
    val hiddenChannels = liveTv.state.collectAsState().value.hiddenChannels

    // Every text change goes through here as a pure transform of nav.query. Because the
    // snapshotFlow below reads nav.query, each edit yields a new SearchRequest.
    fun edit(change: (String) -> String) {
        nav.query = change(nav.query)
    }

    // The engine is remembered once with no keys, so its Sources object would otherwise keep the
    // first gameRows list. Through this updated state, games() always reads the current rows.
    val latestRows by rememberUpdatedState(gameRows)
    val scope = rememberCoroutineScope()
    // Created once for the life of the screen and bound to this composition's coroutine scope. Its
    // Sources adapter forwards each query to liveTv or vod.
    val engine = remember {
        SearchEngine(
            object : SearchEngine.Sources {
                override fun games(): List<GameView> = latestRows.flatMap { it.games }

                override suspend fun channels(query: String): List<ListRow> = liveTv.searchRows(query)

                override suspend fun prepareVod(kind: VodKind, onProgress: (Int, Int) -> Unit): Boolean =
                    vod.prepareSearch(kind, onProgress)

                override suspend fun prepareSavedVod(kind: VodKind): Boolean = vod.prepareSavedSearch(kind)

                // Search itself reports no progress here; only prepareVod forwards a progress
                // callback to the engine.
                override suspend fun vod(kind: VodKind, query: String, download: Boolean): List<VodItem> =
                    vod.search(kind, query, download) { _, _ -> }
            },
            scope,
        )
    }
    // The snapshotFlow emits whenever nav.query or nav.only changes. Each result set the engine
    // produces is written into nav.results, so the results last as long as nav does.
    LaunchedEffect(engine) {
        engine.results(snapshotFlow { SearchRequest(nav.query, nav.only) }).collect { nav.results = it }
    }

    val results = nav.results
    // Games are searched again here so the list follows the live game rows.
    val merged = remember(results, gameRows) {
        // Games are replaced only when their part is Ready; any other part state passes through
        // untouched. For example, a game that goes live after the engine answered shows its new
        // state here, because GameSearch runs again over the current rows using results.query.
        if (results.games is Part.Ready) {
            results.copy(games = Part.Ready(GameSearch.search(gameRows.flatMap { it.games }, results.query)))
        } else {
            results
        }
    }
    // Rebuilt only when the merged results or the selected scope change.
    val rows = remember(merged, nav.only) { SearchRows.build(merged, nav.only) }
    // True when GameSearch.words finds no words in the query. In that case start chips replace the
    // results and tab counts are hidden.
    val blank = GameSearch.words(nav.query).isEmpty()
    // Compares request keys rather than raw strings. Results count as settled when their query
    // maps to the same key as the text now typed; otherwise they belong to an older query and
    // typing is true.
    val settled = SearchRequest(nav.query).key == SearchRequest(results.query).key
    val typing = !settled

    val context = LocalContext.current
    // The store is backed by the profile's UI storage. add and remove return the new list, which
    // is assigned back to recents so the chips recompose.
    val store = remember { RecentSearches.Store(Profiles.ui(context)) }
    var recents by remember { mutableStateOf(store.load()) }
    // Rebuilt only when the games, favorites or followed leagues change, not on each keystroke.
    val suggestions = remember(gameRows, favorites, followed) {
        SearchSuggestions.build(gameRows.flatMap { it.games }, favorites, followed)
    }

    // Records a query as used. The play and open wrappers call it, and so does the two-second
    // timer below.
    fun used(query: String) {
        recents = store.add(query)
    }

    // A query counts as used once its results have stayed on screen for two seconds.
    LaunchedEffect(results) {
        // Keyed on results, so a new result set cancels any pending delay. The key check after the
        // delay is still needed because nav.query can change during the two seconds without a new
        // result set arriving.
        if (blank || typing || !results.found) return@LaunchedEffect
        delay(2000)
        if (SearchRequest(nav.query).key == SearchRequest(results.query).key) used(results.query)
    }

    // Checked once per screen; when false, the mic button is not shown and listenOnOpen does
    // nothing.
    val canListen = remember { Voice.available(context) }
    // Takes the first recognised phrase, ignores blank ones and keeps at most 40 characters. A
    // cancelled recognition has no data, so the query stays as it was. Writing nav.query starts a
    // search like any typed edit.
    val listen = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        res.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { nav.query = it.take(40) }
    }

    // runCatching keeps the screen alive when launching fails, for example with
    // ActivityNotFoundException when no app handles speech recognition.
    fun startListening() {
        runCatching {
            listen.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
            )
        }
    }

    // One FocusRequester per key id, including the space and delete keys. Focus can then return to
    // a specific key.
    val keyReq = remember { (SearchKeyboard.KEYS + SPACE + DELETE).associateWith { FocusRequester() } }
    // Holds the id of the last key that had focus, starting at the first key. Focus goes back to
    // this key on entry, after a chip is picked, and when focus is lost.
    var lastKey by remember { mutableStateOf(SearchKeyboard.KEYS.first()) }
    // Requesters for the whole keyboard, the scope tab row and the results box. The keyboard
    // requester is also the left exit target of every lane and grid.
    val keyboard = remember { FocusRequester() }
    val tabs = remember { FocusRequester() }
    val resultsGroup = remember { FocusRequester() }
    // One requester per scope, including the null scope for all results. Entering the tab row
    // focuses the selected scope's tab.
    val tabReq = remember { SearchScopes.ALL.associateWith { FocusRequester() } }
    // Attached only to the card whose key equals focusKey, so focus can land on that card when the
    // screen is reopened.
    val card = remember { FocusRequester() }
    // Read from nav, where each card click stores its key, so the value outlives this composition.
    val focusKey = nav.focusKey
    // hasFocus tracks whether anything in the screen holds focus. resultsFocused is true while
    // focus is anywhere in the right column, and the left column dims while it is set.
    var hasFocus by remember { mutableStateOf(false) }
    var resultsFocused by remember { mutableStateOf(false) }

    // requestFocus throws when the requester is not attached, for instance while the keyboard is
    // not yet laid out, so a failure here is ignored.
    fun toKeyboard() {
        runCatching { keyReq.getValue(lastKey).requestFocus() }
    }

    // Decides where Right from an edge key leads. It leads to the results box when something is
    // shown there, including start chips for a blank query, and otherwise to the tabs.
    val hasResults = if (blank) recents.isNotEmpty() || suggestions.isNotEmpty() else rows.isNotEmpty()

    // Bumped each time a phone asks to show the results.
    var phoneSearched by remember { mutableIntStateOf(0) }
    // Rebuilt on each composition. The phone can set the query, capped at 40 characters like voice
    // input, or bump phoneSearched to ask for the results.
    val target = object : SearchTarget {
        override fun fillQuery(query: String) {
            nav.query = query.take(40)
        }

        override fun showResults() {
            phoneSearched++
        }
    }
    // Returns a URL for the phone form, or null. Each phone delivery is handed to
    // PhoneDelivery.search together with the target above.
    val phoneUrl = rememberPhoneKeyboard(PhoneForm.SEARCH) { PhoneDelivery.search(it, target) }
    // The zero check skips the first run at composition. Afterwards the effect waits up to 3000 ms
    // for results to stop being busy. withTimeoutOrNull simply returns null on timeout, so the
    // results box is focused either way.
    LaunchedEffect(phoneSearched) {
        if (phoneSearched == 0) return@LaunchedEffect
        withTimeoutOrNull(3000) { snapshotFlow { nav.results.busy }.first { !it } }
        runCatching { resultsGroup.requestFocus() }
    }

    // onPreviewKeyEvent sees keys before the focused child does. Typed characters therefore edit
    // the query whether focus is on a key, a tab or a card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BACKDROP)
            .onFocusChanged { hasFocus = it.hasFocus }
            .onPreviewKeyEvent { e ->
                val native = e.nativeKeyEvent
                // Tells an alphabetic keyboard apart from a remote. SearchKeyboard.press uses it,
                // the key code and the Unicode character to choose between letting the key
                // through, swallowing it, or turning it into a type, space or delete action.
                val hardware = native.device?.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
                when (val press = SearchKeyboard.press(native.keyCode, hardware, native.unicodeChar)) {
                    SearchKeyboard.Press.Pass -> false
                    SearchKeyboard.Press.Swallow -> true
                    else -> {
                        // Typing acts on key down only; the matching key up is still consumed.
                        if (e.type == KeyEventType.KeyDown) {
                            // Cases other than Type, Space and Delete change nothing but are still
                            // consumed by the true below.
                            when (press) {
                                is SearchKeyboard.Press.Type -> edit { SearchKeyboard.type(it, press.text) }
                                SearchKeyboard.Press.Space -> edit(SearchKeyboard::space)
                                SearchKeyboard.Press.Delete -> edit(SearchKeyboard::delete)
                                else -> {}
                            }
                        }
                        // Consuming both the down and the up event keeps focused children from
                        // reacting to half of a key press.
                        true
                    }
                }
            },
    ) {
        // The same shape is used for both clip and border so the outline follows the clipped
        // corners.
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
            // Dimmed to 55 percent while focus is in the results, so the active side stands out.
            Column(
                modifier = Modifier
                    .width(LEFT_W)
                    .fillMaxHeight()
                    .alpha(if (resultsFocused) 0.55f else 1f),
            ) {
                Row(
                    modifier = Modifier
                        .focusProperties {
                            // Focus that enters this row by moving Left, coming from the right
                            // column, is sent to the keyboard instead of the mic. Entry from any
                            // other direction uses the default.
                            enter = { if (it == FocusDirection.Left) keyboard else FocusRequester.Default }
                        }
                        .focusGroup(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // QueryField only displays text and has nothing focusable, so the mic is the
                    // only focus target in this row.
                    QueryField(nav.query, Modifier.weight(1f))
                    if (canListen) {
                        Spacer(Modifier.width(10.dp))
                        MicButton(::startListening)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Entering the keyboard lands on lastKey, and each focused key updates lastKey.
                // Right-edge keys lead to whichever group hasResults selects. Key ids map to
                // edits, and holding delete clears the query and then calls nav.clear().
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
                        nav.clear()
                    },
                )
                // The weighted spacer pushes the phone code to the bottom of the column.
                Spacer(Modifier.weight(1f))
                // The phone code appears only when rememberPhoneKeyboard produced a URL.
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
                        // No count is shown while the query is blank. Otherwise SearchScopes.count
                        // decides, given whether the results are stale, and the pill text and the
                        // dim flag are both derived from that count.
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
                    // Taken from the results rather than nav.query. Highlights, saved recents and
                    // the per-query scroll states therefore follow the query the shown results
                    // were made for.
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
                        // Picking a chip fills the query and sends focus back to the keyboard,
                        // since the chips disappear once the query is no longer blank. Holding a
                        // recent chip removes it from the store.
                        blank -> StartChips(
                            recents,
                            suggestions,
                            { picked ->
                                nav.query = picked
                                toKeyboard()
                            },
                            { recents = store.remove(it) },
                            keyboard,
                        )

                        // The empty message appears only when the results match the typed query
                        // and nothing is still loading. Until then the text reads as searching.
                        rows.isEmpty() -> Text(
                            if (settled && !results.busy) "Nothing matches \"${nav.query.trim()}\"" else "Searching\u2026",
                            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                            color = Palette.dim,
                            fontSize = 14.sp,
                        )

                        // Shows all scopes as stacked lanes. nav.column(query) keeps a separate
                        // scroll state per query.
                        nav.only == null -> LazyColumn(
                            state = nav.column(query),
                            contentPadding = PaddingValues(bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Each row's body is the lifted GlobalSearchRowContent: its title and a lane.
                            val rowContent = GlobalSearchRowContent(
                                rows, merged, nav, query, keyboard, focusKey,
                                playGame, hiddenChannels, playChannel, openTitle, card,
                            )
                            // Rows are addressed by index, and each row body is invoked with this
                            // item scope.
                            items(rows.size) { i -> rowContent(this, i) }
                        }

                        else -> {
                            // With a single scope selected, only the first row is shown, as a full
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
                                            // The key is stored before play starts, so reopening
                                            // the screen focuses this same card.
                                            nav.focusKey = key
                                            playGame(game)
                                        }
                                    }
                                }

                                is ResultRow.Channels -> ResultGrid(nav.grid(query, kind), CARD_W, keyboard) {
                                    // index is the position within row.items. It matches the
                                    // position in the mapped list handed to playChannel.
                                    itemsIndexed(row.items, key = { _, r -> r.key }) { index, r ->
                                        val key = "${r.key}"
                                        ChannelResult(
                                            r,
                                            query,
                                            if (key == focusKey) Modifier.focusRequester(card) else Modifier,
                                            CARD_W,
                                            HiddenChannels.isHidden(r, hiddenChannels),
                                        ) {
                                            nav.focusKey = key
                                            // The whole row is passed in player form together with
                                            // the chosen index, not just the one channel.
                                            playChannel(row.items.map { it.forPlayer() }, index)
                                        }
                                    }
                                }

                                is ResultRow.Titles -> ResultGrid(nav.grid(query, kind), POSTER_W, keyboard) {
                                    // The key joins the kind's string with the id, so titles of
                                    // different kinds that share an id stay distinct.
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
        // tries++ < 10 compares before it increments, which allows up to ten attempts, each after
        // a frame. This loop runs only when a card key was remembered.
        while (!landed && focusKey != null && tries++ < 10) {
            withFrameNanos { }
            landed = runCatching { card.requestFocus() }.isSuccess
        }
        var keyTries = 0
        // Falls back to the last key with up to five attempts, waiting a frame after each failure.
        while (!landed && keyTries++ < 5) {
            landed = runCatching { keyReq.getValue(lastKey).requestFocus() }.isSuccess
            if (!landed) withFrameNanos { }
        }
        // The flag is cleared before listening starts, so voice input opens once per request and
        // only after focus has been placed.
        if (nav.listenOnOpen) {
            nav.listenOnOpen = false
            if (canListen) startListening()
        }
    }

    // When the screen loses focus (the focused item vanished), send it back to the keyboard.
    LaunchedEffect(rows, blank, recents, hasFocus) {
        // The 200 ms grace lets a replaced item hand focus on during recomposition without focus
        // being pulled back. The keys rerun this check whenever the rows, the blank state, the
        // recents or the focus state change.
        if (hasFocus) return@LaunchedEffect
        delay(200)
        if (!hasFocus) toKeyboard()
    }
}

// Draws the search field: a rounded bar holding a search mark, and either
// the entered query or a placeholder prompt.


/** The shared search field. */
@Composable
private fun QueryField(query: String, modifier: Modifier = Modifier) {
    // A fixed 46 dp bar on the key colour. Its text box takes the width that is left after the
    // mark.
    Row(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(KEY)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchMark(18.dp, color = Palette.dim)
        Spacer(Modifier.width(10.dp))
        // Cap the box to the space actually left, so a long query can never
        // press sideways and push the row open horizontally. The inner row
        // anchors to the *end*, so the caret follows the tail as it grows.
        Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.CenterStart) {
            Row(
                Modifier.wrapContentWidth(align = Alignment.End, unbounded = true),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty query shows the accent caret before the placeholder; otherwise the
                // caret follows the text.
                if (query.isEmpty()) {
                    Box(Modifier.width(2.dp).height(22.dp).background(Palette.accent))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Team, channel, movie or show",
                        color = Palette.dim,
                        fontSize = 16.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                } else {
                    Text(
                        query,
                        color = Palette.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(3.dp))
                    Box(Modifier.width(2.dp).height(22.dp).background(Palette.accent))
                }
            }
        }
    }
}

// On-screen keyboard layout, the focus wiring for its keys, and the key button.

@Composable
private fun Keyboard(
    keyRequesters: Map<String, FocusRequester>,
    modifier: Modifier,
    onFocused: (String) -> Unit,
    toGridFromRightEdge: () -> FocusRequester,
    onKey: (String) -> Unit,
    onDeleteHold: () -> Unit,
) {
    // One column of key rows, all spaced by KEY_GAP. The modifier passed in carries the focus
    // group and the entry rule.
    Column(
        verticalArrangement = Arrangement.spacedBy(KEY_GAP),
        horizontalAlignment = Alignment.Start,
        modifier = modifier,
    ) {
        // Each key has weight 1, so the keys in a row share its width equally, and a row with
        // fewer keys gets wider keys.
        SearchKeyboard.ROWS.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP), verticalAlignment = Alignment.Top) {
                row.forEach { k ->
                    val cell = if (SearchKeyboard.rightEdge(k)) toGridFromRightEdge else null
                    // The click lambda is remembered per key and onKey, so recomposition does not
                    // create a new lambda for each key.
                    KeyButton(k, Modifier.weight(1f).keyFocus(k, keyRequesters, onFocused, cell), onClick = remember(k, onKey) { { onKey(k) } })
                }
            }
        }
        // The bottom row splits its width evenly between space and delete.
        Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP), verticalAlignment = Alignment.Top) {
            KeyButton(
                "space",
                Modifier.weight(1f).keyFocus("space", keyRequesters, onFocused, null),
                labelSize = 15.sp,
                onClick = remember(onKey) { { onKey("space") } },
            )
            // A null label makes KeyButton draw the backspace glyph. The semantics description
            // names the key and its hold action, because the glyph has no text for accessibility
            // services.
            KeyButton(
                null,
                Modifier.weight(1f).keyFocus("delete", keyRequesters, onFocused, toGridFromRightEdge)
                    .semantics { contentDescription = "Delete, hold to clear" },
                onLongClick = onDeleteHold,
                onClick = remember(onKey) { { onKey("delete") } },
            )
        }
    }
}

// Registers the key's focus requester, reports focus, and optionally overrides where focus goes to the right.
private fun Modifier.keyFocus(
    key: String,
    keyReq: Map<String, FocusRequester>,
    onFocused: (String) -> Unit,
    right: (() -> FocusRequester)?,
): Modifier =
    focusRequester(keyReq.getValue(key))
        .onFocusChanged { if (it.isFocused) onFocused(key) }
        .then(if (right != null) Modifier.focusProperties { this.right = right() } else Modifier)

@Composable
private fun KeyButton(
    label: String?,
    modifier: Modifier = Modifier,
    labelSize: TextUnit = 17.sp,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A focused key swaps to the light fill with dark text and grows by 6 percent.
    Surface(
        onClick = onClick,
        modifier = modifier.height(KEY_H),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = KEY, focusedContainerColor = Palette.text, contentColor = Palette.text, focusedContentColor = Palette.bg),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A null label always draws the backspace glyph. Text takes the surface's content
            // colour, so a focused key's dark label stays readable on its light fill.
            Text(
                label ?: "⌫",
                fontSize = labelSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** A scope tab. A label may carry a "pill"; the tab is dimmed when `dim` is set and it
 *  is not focused. Selected = card fill; focused = inverted fill. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ScopeTab(
    label: String,
    pill: String?,
    selected: Boolean,
    dim: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Focus is tracked locally because the tab's dimming and pill background depend on it.
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.cardFocused else Color.Transparent,
            contentColor = if (selected) Palette.text else Palette.dim,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        // 1.06 so a focused tab visibly grows.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Row(
            modifier = Modifier
                .padding(start = 14.dp, end = if (pill != null) 8.dp else 14.dp, top = 6.dp, bottom = 6.dp)
                .alpha(if (dim && !focused) 0.45f else 1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
            if (pill != null) {
                Spacer(Modifier.width(7.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (focused) Palette.bg.copy(alpha = 0.10f) else Palette.paper10)
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                ) {
                    Text(
                        text = pill,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}

/** Section label for a result row, followed by its known count unless the row is a note. */
@Composable
internal fun RowTitle(row: ResultRow, results: SearchResults) {
    // The safe cast gives null for any count that is not Known, so unknown or pending counts show
    // no number.
    val count = SearchScopes.count(results, row.kind) as? SearchScopes.Count.Known
    Row(
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(row.kind.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        if (count != null && row !is ResultRow.Note) {
            Spacer(Modifier.width(6.dp))
            Text("${count.n}", fontSize = 16.sp, color = Palette.dim)
        }
    }
}


@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun StartChips(
    recent: List<String>,
    suggest: List<String>,
    onPick: (String) -> Unit,
    onForget: (String) -> Unit,
    keysFocus: FocusRequester,
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The prompt appears only when there are neither recent searches nor suggestions.
        if (recent.isEmpty() && suggest.isEmpty()) {
            Text("Type a team, channel, movie or show", color = Palette.dim, fontSize = 14.sp)
        }
        // A plain local that resets on every composition. firstMod flips it on its first call, so
        // the first chip composed gets the left link. That is the first recent chip when recents
        // exist, otherwise the first suggestion.
        var first = true
        // Only the first chip shown leads left back to the keyboard.
        fun firstMod(): Modifier =
            if (first) {
                first = false
                Modifier.focusProperties { left = keysFocus }
            } else {
                Modifier
            }
        if (recent.isNotEmpty()) {
            Text("Recent", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Holding OK on a recent chip calls onForget, which removes it from the store.
                recent.forEach { s ->
                    StartChip(
                        s, recent = true,
                        modifier = firstMod(),
                        onLongClick = { onForget(s) },
                        onClick = { onPick(s) },
                    )
                }
            }
        }
        if (suggest.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text("Try", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                suggest.forEach { q ->
                    StartChip(q, recent = false, modifier = firstMod(), onClick = { onPick(q) })
                }
            }
        }
        // The hint appears only when there are recent chips that can be forgotten.
        if (recent.isNotEmpty()) {
            Text("Hold OK on a recent search to forget it", color = Palette.dim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun StartChip(
    label: String,
    recent: Boolean,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Recent chips carry a clock mark to tell them apart from suggestions.
    Surface(
        onClick = onClick,
        modifier = modifier,
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = KEY,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only recent chips get the clock mark and its gap.
            if (recent) {
                ClockMark(13.dp)
                Spacer(Modifier.width(7.dp))
            }
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/** Unfocused container color of the mic button. */

/** A horizontally scrolling result lane that releases focus leftward to the given requester. */
@Composable
internal fun ResultLane(
    state: LazyListState,
    requester: FocusRequester,
    content: LazyListScope.() -> Unit,
) {
    // Remembered per requester, so the focusProperties block keeps its identity across
    // recompositions. Moving Left out of the lane goes to the requester; every other exit uses the
    // default.
    val exit = remember<FocusProperties.() -> Unit>(requester) {
        {
            this.exit = { if (it == FocusDirection.Left) requester else FocusRequester.Default }
        }
    }

    LazyRow(
        modifier = Modifier
            .focusProperties(exit)
            .focusGroup(),
        state = state,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A result grid, releasing focus leftward to the given requester like the lanes. */
@Composable
private fun ResultGrid(
    state: LazyGridState,
    cellSize: Dp,
    requester: FocusRequester,
    content: LazyGridScope.() -> Unit,
) {
    // Same rule as the lanes: leaving the grid leftward jumps to the requester, which here is
    // always the keyboard.
    val exit = remember<FocusProperties.() -> Unit>(requester) {
        {
            this.exit = { if (it == FocusDirection.Left) requester else FocusRequester.Default }
        }
    }

    // FixedSize fits as many cells of cellSize as the width allows. For example, three 258 dp
    // cards with two 10 dp gaps need 794 dp.
    LazyVerticalGrid(
        columns = GridCells.FixedSize(cellSize),
        modifier = Modifier
            .fillMaxSize()
            .focusProperties(exit)
            .focusGroup(),
        state = state,
        contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A round button labelled "Speak" for voice input. */
@Composable
private fun MicButton(onClick: () -> Unit) {
    // A focused button inverts to the light fill and grows by 6 percent, like the keys.
    Surface(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = "Speak" },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = KEY,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(
            focusedScale = 1.06f,
        ),
    ) {
        // The icon has no description of its own because the surface's semantics already label the
        // button.
        Icon(
            imageVector = Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier
                .padding(14.dp)
                .size(22.dp),
        )
    }
}

/** Text with matched characters drawn in accent bold. */
@Composable
private fun Matched(
    text: String,
    query: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
) {
    // Memoised on text and query, so highlight ranges are computed only when either one changes.
    val annotated = remember(text, query) { highlighted(text, query) }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Highlight.ranges yields inclusive IntRanges, while addStyle takes an exclusive end, hence the
 * plus one. For example, the range 0..2 styles characters 0 to 2 through addStyle(0, 3).
 */
private fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    Highlight.ranges(text, query).forEach { range ->
        addStyle(
            SpanStyle(color = Palette.accent, fontWeight = FontWeight.Bold),
            range.first,
            range.last + 1,
        )
    }
}

@Composable
internal fun GameResult(view: GameView, query: String, modifier: Modifier, width: Dp, onClick: () -> Unit) {
    val game = view.game
    Card(
        onClick = onClick,
        modifier = modifier.width(width).height(124.dp),
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        colors = CardDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
            pressedContentColor = Palette.text,
        ),
        scale = CardDefaults.scale(focusedScale = 1.05f),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = RoundedCornerShape(10.dp))),
    ) {
        // Dimmed while there is nothing to watch, except for the wall card.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .alpha(if (view.streams.isEmpty() && !game.isWallCard) 0.5f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // League mark + kick time / live state, on one line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (view.favorite) "★ " else "") + game.league.short,
                    color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                when {
                    // A live game shows its detail text in the badge, or "LIVE" when the detail is
                    // empty.
                    game.state == GameState.LIVE -> Badge(game.detail.ifEmpty { "LIVE" }, style = BadgeStyle.Live)
                    else -> Text(
                        if (game.state == GameState.POST) "Final" else localStart(game.start),
                        color = Palette.text, fontSize = 12.sp, maxLines = 1,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // The two competitors — or, for an event card, the event itself.
            if (game.isEventCard) {
                val ev = game.eventCard()
                Matched(ev.title, query, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // Cards with bouts get a line from GameSearch.cardLine for this query; other event
                // cards show the event subtitle.
                val line = if (game.bouts.isNotEmpty()) GameSearch.cardLine(game, query) else ev.subtitle
                Matched(
                    if (game.segment.isNotEmpty()) "${game.segment} · $line" else line,
                    query, fontSize = 13.sp, color = Palette.dim,
                    maxLines = if (game.isRedZone || game.isWallCard) 2 else 1,
                )
            } else {
                // LocalHideScore supplies a function of the view. When it returns true, both
                // scores become a dash.
                val hide = LocalHideScore.current(view)
                TeamResult(game.away, if (hide) "–" else game.awayScore, game.state, query)
                Spacer(Modifier.height(5.dp))
                TeamResult(game.home, if (hide) "–" else game.homeScore, game.state, query)
            }
            Spacer(Modifier.weight(1f))
            // The bottom line shows the first network and a stream count joined by a dot. For
            // example, one stream reads "1 stream" and three read "3 streams". Wall cards and
            // games without streams get fixed texts instead.
            Matched(
                when {
                    game.isWallCard -> "Every game on one screen"
                    view.streams.isEmpty() -> "No stream yet"
                    else -> listOfNotNull(
                        game.networks.firstOrNull(),
                        if (view.streams.size == 1) "1 stream" else "${view.streams.size} streams",
                    ).joinToString("  ·  ")
                },
                query, fontSize = 12.sp, color = Palette.dim,
            )
        }
    }
}

// Team row in the search results: badge plus name, with the score once the game has started.
@Composable
private fun TeamResult(team: Team?, kickoffLabel: String?, state: com.taldeno.gameday.match.GameState, query: String) {
    // The second argument is the score, or a dash, passed in by GameResult.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TeamBadge(team, 22.dp)
        Spacer(Modifier.width(8.dp))
        // Uses the display name when it is not blank, then the short name, then "TBD".
        val name = (team?.display?.takeIf { it.isNotBlank() } ?: team?.short ?: "TBD")
        // Before the game, or with no score, only the name shows; otherwise the highlighted name
        // is paired with the score.
        if (state == com.taldeno.gameday.match.GameState.PRE || kickoffLabel == null) {
            Matched(name, query, 14.sp, Modifier.weight(1f), FontWeight.Medium)
        } else {
            val highlightedName = remember(name, query) { highlighted(name, query) }
            NameAndScore(highlightedName, 14.sp, kickoffLabel, Modifier.weight(1f))
        }
    }
}
@Composable
internal fun ChannelResult(
    row: ListRow, query: String, modifier: Modifier, w: Dp, dimmed: Boolean = false, onClick: () -> Unit,
) {
    // A 64 dp high clickable card with a focus ring, sized to the width its caller gives it.
    Surface(
        onClick = onClick,
        modifier = modifier.width(w).height(64.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused, focusedContentColor = Palette.text),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = RoundedCornerShape(10.dp))),
    ) { ChannelResultContent(row, query, dimmed) }
}

// ---- 4. 影片结果：封面卡片 ----

@Composable
internal fun TitleResult(
    item: VodItem, query: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // The card and its caption share the poster's width, so the caption wraps or ellipsises under
    // the poster.
    Column(modifier.width(POSTER_W)) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(POSTER_W, POSTER_H),
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Palette.card,
                focusedContainerColor = Palette.card
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            // 聚焦时描边
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(3.dp, Palette.text),
                    shape = shape
                )
            )
        ) {
            // The title text is drawn first and the image on top of it, so the image covers the
            // title once it paints.
            Box(Modifier.fillMaxSize()) {
                // 封面加载前/失败时显示的标题占位
                Text(
                    text = item.title, color = Palette.dim, fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp)
                )
                AsyncImage(
                    model = item.poster, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Matched(item.title, query, fontSize = 11.sp, color = Palette.text)
        // Year and rating are joined by a dot, and the rating uses one decimal in the default
        // locale. For example, a rating of 7.46 reads "★ 7.5", and a missing year or rating is
        // dropped.
        val meta = listOfNotNull(item.year, item.rating?.let { "★ %.1f".format(it) })
            .joinToString("  ·  ")
        Text(meta, color = Palette.dim, fontSize = 10.sp, maxLines = 1)
    }
}


@Composable
private fun MicMark(
    size: Dp,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current
) {
    // Every coordinate scales with the smaller side w.
    Canvas(modifier.size(size)) {
        val w = this.size.minDimension
        // The stroke is an eighth of w but never thinner than 1.5 dp. For example, a 24 px side
        // gives a 3 px stroke unless 1.5 dp is wider.
        val stroke = (w / 8f).coerceAtLeast(1.5.dp.toPx())
        val round = Stroke(width = stroke, cap = StrokeCap.Round)
        // 拾音头（胶囊）
        drawRoundRect(
            color, topLeft = Offset(w * 0.36f, w * 0.06f),
            size = Size(w * 0.28f, w * 0.50f), cornerRadius = CornerRadius(w * 0.14f)
        )
        // 支架（半圆弧）
        drawArc(
            color, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(w * 0.22f, w * 0.26f), size = Size(w * 0.56f, w * 0.46f),
            style = round
        )
        // 立杆
        drawLine(color, Offset(w * 0.50f, w * 0.72f), Offset(w * 0.50f, w * 0.92f), stroke, StrokeCap.Round)
    }
}

/** A game's matched name, and its score or kickoff at the end in tabular figures. */
@Composable
private fun NameAndScore(name: AnnotatedString, fontSize: TextUnit, score: String, modifier: Modifier) {
    // The name takes the leftover width and ellipsises, so the score at the end always keeps its
    // full width.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), fontSize = fontSize, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(8.dp))
        // The TABULAR font features keep the score digits at equal widths.
        Text(score, color = Palette.paper72, fontSize = fontSize, fontWeight = FontWeight.SemiBold, maxLines = 1,
            style = TextStyle(fontFeatureSettings = TABULAR))
    }
}

/** A channel card's face: the logo and the channel's name with the query picked out; [dimmed] for a hidden channel. */
@Composable
private fun ChannelResultContent(row: ListRow, query: String, dimmed: Boolean) {
    // A hidden channel's whole card face drops to 45 percent opacity.
    Row(
        Modifier.fillMaxSize().padding(horizontal = 12.dp).alpha(if (dimmed) 0.45f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo sits in a fixed 64 by 40 dp box and is fitted, not cropped, so logos of any
        // shape stay whole.
        Box(Modifier.size(width = 64.dp, height = 40.dp).clip(RoundedCornerShape(6.dp)).background(Palette.paper08), contentAlignment = Alignment.Center) {
            AsyncImage(model = row.logo.icon, contentDescription = null, modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
        }
        Spacer(Modifier.width(12.dp))
        Matched(row.name, query, 15.sp, Modifier.weight(1f), FontWeight.Medium)
    }
}
