/*
 * Builds the TV browse screens for one VOD library: a home screen with a header, a hero banner and
 * a LazyColumn rail of rows, a grid of that library's categories, a resume sheet and the "Watch
 * in" row of titles with subtitles in the viewer's language. VodHomeScreen collects the model's
 * state flows, derives row lists through keyed remember blocks and hands them to homeRowsContent,
 * which emits one keyed LazyColumn item per row. All rows share the screen's state holders: nav
 * for the saved focus key and scroll positions, pendingState for the hero pick queued by the
 * focused tile, and holdState for the single hold menu. A slot whose key equals focusTarget gets
 * the screen's FocusRequester, and delayed effects keep calling requestFocus until something on
 * screen holds focus. Hold menus are opened by setting a MutableState<VodHold?> and closed by
 * setting it back to null.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.naming.VodNaming
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodRows
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.home.NotInterested
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.vod.TranslateCheck
import com.taldeno.gameday.vod.TranslateRows
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home screen of one VOD library: hero pick, header tabs, content rows and the hold menu. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun VodHomeScreen(
    kind: VodKind, model: VodModel, nav: VodNav,
    onSection: (Section) -> Unit,
    onOpen: (VodItem) -> Unit,
    onResume: (WatchEntry) -> Unit,
    onSeeAll: (VodCategory) -> Unit,
    onCategories: () -> Unit, onSearch: () -> Unit, onSettings: () -> Unit,
    cogReturn: CogReturn,
) {
    // Each new emission of the library state or the per-kind browse map recomposes the screen; b
    // is keyed by VodKind, so b[kind] below is this library's catalog.
    val s by model.state.collectAsState()
    val b by model.browse.collectAsState()
    // Start the category fetch when this library is shown.
    LaunchedEffect(kind) { model.ensureBrowse(kind) }
    // naming is read only to serve as a remember key, so the visible categories are recomputed
    // when the naming changes.
    val naming = model.naming().kind
    // The list is recomputed only when one of these keys changes; between changes every
    // recomposition reuses the cached result.
    val categories = remember(s.categories, s.allLanguages, s.versionPrefs, kind, naming) {
        model.visibleCategories(kind)
    }
    // Null until the browse data for this kind arrives; the hero fallback and every row accept a
    // null catalog.
    val catalog = b[kind]
    // Recomputed when progress, removed or watched sets change, or when the catalog for this kind
    // arrives or is replaced.
    val continueWatching =
        remember(s.progress, s.removed, s.watched, kind, catalog) { model.continueWatching(kind) }
    // The shared My List spans all libraries; only this kind's entries are kept.
    val myList = remember(s.myList, kind) { s.myList.filter { it.kind == kind } }
    // Only films get genre rows from categories. Each category title is mapped through
    // VodRows.genreCategory and dropped when it maps to nothing; distinctBy keeps the first
    // category per genre, and take(8) caps the rows. Example: with three categories that map to
    // the same genre, only the first of them gets a row.
    val genres = remember(categories, kind) {
        if (kind != VodKind.MOVIE) emptyList() else categories.mapNotNull { c ->
            VodRows.genreCategory(c.title)?.let { it to c }
        }.distinctBy { it.first }.take(8)
    }
    // Keyed by kind, so switching library resets the hero to null and the catalog's featured title
    // shows until a new pick lands.
    var hero by remember(kind) { mutableStateOf<HeroPick?>(null) }
    // The queued (landed-on) title, held until D-pad focus rests — see [HERO_WAIT_MS]. Cleared on
    // library switch so the hero never carries a pick from another library.
    val pendingState = remember(kind) { mutableStateOf<HeroPick?>(null) }
    // pendingState itself, not just its value, is passed to every row, so any tile's focus handler
    // can queue a pick.
    var pending by pendingState
    // A new pending value cancels the running effect and starts over, so while focus keeps moving
    // only the last pick lands, HERO_WAIT_MS after it. The first pick lands at once because hero
    // is still null. Example: crossing five posters 100 ms apart restarts the wait each time; only
    // the fifth becomes the hero, 250 ms after it was focused.
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        if (hero != null) delay(HERO_WAIT_MS)
        hero = p
    }
    // With no title picked yet, feature the catalog's featured title.
    val resolvedHero = hero ?: catalog?.featured?.let { HeroPick(model.pick(it).item, it) }
    // May be null; then the hero gets no subtitles badge or likely label and the "Watch in" row is
    // left out.
    val lang = rememberViewerLanguage()
    // The State object is kept as well as its value, because the rows take it as a State<Int>
    // while ti serves here as a remember key.
    val tiState = model.translateIndex.version.collectAsState()
    val ti by tiState
    val nativeName = lang?.let { TranslateWords.of(it).native }
    // Builds a lookup from title to badge text: the viewer language's native name when
    // TranslateCheck.badge accepts the model's verdict for the title, otherwise null. Rebuilding
    // it when ti changes hands the rows a new lambda, so they pick up fresh verdicts.
    val badge = remember(nativeName, ti) {
        val n = nativeName
        { t: VodTitle? -> if (n == null || t == null) null else n
            .takeIf { TranslateCheck.badge(model.verdictOf(t)) } }
    }
    // Requester for the screen's initial focus target.
    val heroFocus = remember { FocusRequester() }
    // Whether anything on this screen holds focus; the re-tuner below keeps requesting focus
    // until it does.
    var focusTaken by remember { mutableStateOf(false) }
    // The same header state is handed to both HeaderTabs and HeaderEnd.
    val out = rememberHeaderCog(cogReturn)
    // Set by the re-tuner once the saved focus key fails to take; focus then goes to the
    // default target instead.
    var fallbackShown by remember { mutableStateOf(false) }
    // The default focus slot. Example: with no hero, an empty Continue watching row and a My List
    // whose first film has id 42, the key is "mylist|" followed by the kind and 42 with no
    // separator between them. These strings must equal the slot keys that the rows give
    // focusModifier, or no slot takes the requester.
    val resumeTarget: String? = when {
        resolvedHero != null -> HERO_PLAY
        continueWatching.isNotEmpty() -> "resume|" + resumeKey(continueWatching.first())
        myList.isNotEmpty() -> myList.first().let { "mylist|${it.kind}${it.id}" }
        else -> null
    }
    // The saved key from nav wins until the re-tuner sets fallbackShown; after that, and whenever
    // no key is saved, the default slot is used.
    val focusTarget = if (fallbackShown || nav.focusKey == null) resumeTarget else nav.focusKey
    val scope = rememberCoroutineScope()
    // The one hold menu slot for every row on this screen; HoldMenu below is shown while it is
    // non-null.
    val holdState = remember { mutableStateOf<VodHold?>(null) }
    var holdMenu by holdState
    // A counter the rows can bump to ask for focus again; the starting 0 is skipped by the effect
    // below, so only a bump triggers a request.
    val refocusState = remember { mutableIntStateOf(0) }
    val refocus by refocusState
    LaunchedEffect(refocus) {
        if (refocus == 0) return@LaunchedEffect
        // Let the rows settle before re-requesting focus.
        delay(120)
        // requestFocus throws when no composed node carries the requester, so runCatching turns a
        // miss into a no-op.
        runCatching { heroFocus.requestFocus() }
    }
    // hasFocus is true while this Column or any descendant is focused, which is what stops the
    // re-tuner loop.
    Column(
        Modifier.fillMaxSize().background(Palette.bg)
            .onFocusChanged { focusTaken = it.hasFocus },
    ) {
        TabHeader(
            Modifier.fillMaxWidth()
                .padding(start = 40.dp, top = 20.dp, end = 40.dp, bottom = 6.dp),
            start = { HomeMark(false, { onSection(Section.HOME) }) },
            centre = {
                HeaderTabs(
                    section = kind.section(),
                    onSection = onSection,
                    onSearch = onSearch,
                    cog = out,
                )
            },
            end = { HeaderEnd(onSettings, out) },
        )
        // An error message replaces the content only while there are no categories; an error that
        // arrives after categories loaded leaves the rows in place.
        when {
            s.error != null && categories.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The !! relies on the s.error null check in this branch's condition.
                    Text(s.error!!, color = Palette.dim, fontSize = 18.sp)
                }
            // No categories and no error: the loading placeholder stays until the category fetch
            // fills the list.
            categories.isEmpty() -> TuningIn("Tuning in to " + kind.noun())
            else -> {
                // The hero buttons use the slot keys HERO_PLAY and HERO_MORE with a null pick, so
                // focusing them records the key but never changes the hero.
                Hero(
                    pick = resolvedHero,
                    model = model,
                    subsLabel = badge(resolvedHero?.title),
                    // Shown only for a likely (not confirmed) translation.
                    maybeLabel = lang?.let {
                        (TranslateWords.of(it).likely ?: "Likely").takeIf { resolvedHero?.likely == true }
                    },
                    playModifier = focusModifier(focusTarget, heroFocus, nav, pendingState, HERO_PLAY, null),
                    infoModifier = focusModifier(focusTarget, heroFocus, nav, pendingState, HERO_MORE, null),
                    list = continueWatching,
                    onPlay = { onResume(playEntry(model, it)) },
                    onMoreInfo = { onOpen(it.item) },
                )
                // The rail's scroll state is kept per library in [nav], so a LazyColumn keeps its
                // saved scroll across home round-trips.
                val railState = nav.home(kind)
                // weight(1f) gives the rail the height left under the header and hero; only the
                // rail scrolls, the hero stays fixed above it.
                LazyColumn(
                    Modifier.weight(1f), railState,
                    contentPadding = PaddingValues(bottom = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = homeRowsContent(
                        continueWatching = continueWatching, myList = myList, lang = lang,
                        kind = kind, catalog = catalog, genres = genres, nav = nav,
                        focusTarget = focusTarget, pending = pendingState, resumeTarget = resumeTarget,
                        model = model, scope = scope, onResume = onResume,
                        heroFocus = heroFocus, refocusState = refocusState, holdMenuState = holdState,
                        badge = badge, onOpen = onOpen, onSeeAll = onSeeAll, ti = tiState,
                        categories = categories, onCategories = onCategories,
                    ),
                )
            }
        }
    }
    // Composed after the Column so the menu draws over the screen; its dismiss callback empties
    // the slot, which closes it.
    holdMenu?.let { menu -> HoldMenu(menu.title, menu.choices) { holdMenu = null } }
    // Re-tune when arrival can't seat focus — see [focusTaken]. Runs on every kind switch.
    LaunchedEffect(kind) {
        // ~10s horizon: 40 tries, [HERO_WAIT_MS] apart.
        repeat(40) { tick ->
            delay(HERO_WAIT_MS)
            // Ends the loop early once anything on the screen holds focus.
            if (focusTaken) return@LaunchedEffect
            // Give up on the saved focus key and aim at the default target instead. One-way.
            if (tick == 8) fallbackShown = true
            // Example: tick 8 is the ninth try, about 9 × 250 ms = 2.25 s after arrival; from then
            // on focusTarget becomes resumeTarget, so the requester moves to the default slot
            // before the next tries.
            runCatching { heroFocus.requestFocus() }
        }
    }
    // When the first row changes (resume / My List / new), snap back to the top if the rail
    // rests exactly on its second item.
    val resumeKind = if (continueWatching.isNotEmpty()) "resume" else if (myList.isNotEmpty()) "mylist" else "new"
    // Runs on arrival and each time the first row's type changes. Index 1 with offset 0 means the
    // rail rests exactly on the second row's top, and only that case is scrolled back to the
    // start.
    LaunchedEffect(resumeKind) {
        val rail = nav.home(kind)
        if (rail.firstVisibleItemIndex == 1 && rail.firstVisibleItemScrollOffset == 0) rail.scrollToItem(0)
    }
}

/** Top-pick accent: the "Start Here" eyebrow and the focused Play button. */
private val HERO_EYEBROW = Color(0xFFFFB454)

/**
 * Slot key of the All categories tile.
 */
private const val CATEGORIES = "categories|all"
/**
 * Slot key of the hero's More info button.
 */
private const val HERO_MORE = "hero|more"
/**
 * Slot key of the hero's Play button, also the default focus target whenever a hero is shown.
 */
private const val HERO_PLAY = "hero|play"
/**
 * Used as the hero debounce, the spacing of re-tuner tries and the delay before the resume sheet
 * asks for focus.
 */
private const val HERO_WAIT_MS = 250L
const val UNDO_MS = 5000L
/**
 * The banner height never changes with its content, so the rail below it does not move when the
 * hero changes.
 */
private val HERO_HEIGHT = 236.dp

/**
 * One hold menu: the heading text and its choices. Stored in a MutableState<VodHold?>, where null
 * means no menu is open.
 */
class VodHold(val title: String, val choices: List<HoldChoice>)

/**
 * Modal choices for a title that has progress: continue, start over or add to My List. Focus is
 * sent to Continue watching after a short wait, and Back or Escape dismisses the sheet.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun VodResumeSheet(
    entry: WatchEntry,
    onWatch: () -> Unit,
    onStartOver: () -> Unit,
    onWatchList: () -> Unit,
    onDismiss: () -> Unit,
) {
    val watchFocus = remember { FocusRequester() }
    /**
     * Waits HERO_WAIT_MS before passing the Continue watching requester to requestSoon, so the
     * request is made after the sheet has been laid out.
     */
    LaunchedEffect(Unit) {
        delay(HERO_WAIT_MS)
        requestSoon(watchFocus)
    }
    /**
     * Key events not consumed by the focused button bubble up to this Box; only KeyDown of Back or
     * Escape is taken, every other key is left unconsumed.
     */
    Box(
        Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.85f))
            .onKeyEvent {
                // Back closes the sheet rather than leaking to a screen beneath it.
                if (it.type == KeyEventType.KeyDown &&
                    (it.key == Key.Back || it.key == Key.Escape)
                ) {
                    onDismiss(); true
                } else {
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(520.dp).clip(RoundedCornerShape(14.dp))
                .background(Palette.surfaceA).padding(28.dp),
        ) {
            Text(
                entry.displayTitle(), color = Palette.text, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Integer math, floored to at least one minute. Example: 95 minutes at 40% gives 95 ×
            // 60 / 100 = 57, shown as "57m left · 40%"; 50 minutes at 99% gives 0, raised to 1.
            // With no known duration only the percent is shown.
            val left = if (entry.durationMins > 0) {
                val rem = (entry.durationMins * (100 - entry.percent) / 100).coerceAtLeast(1)
                "${rem}m left · ${entry.percent}%"
            } else {
                "Resume from ${entry.percent}%"
            }
            Text(
                left, color = Palette.accent, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(20.dp))
            // Only this button carries watchFocus, so it is the one focused when the sheet opens.
            Button(
                onClick = onWatch, modifier = Modifier.fillMaxWidth().focusRequester(watchFocus),
                colors = ButtonDefaults.colors(
                    containerColor = Palette.surfaceB,
                    focusedContainerColor = Palette.accent, focusedContentColor = Palette.bg,
                ),
            ) { Text("Continue watching", modifier = Modifier.padding(vertical = 6.dp)) }
            Button(
                onClick = onStartOver, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = ButtonDefaults.colors(
                    containerColor = Palette.surfaceB,
                    focusedContainerColor = Palette.accent, focusedContentColor = Palette.bg,
                ),
            ) { Text("Start over", modifier = Modifier.padding(vertical = 6.dp)) }
            Button(
                onClick = onWatchList, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = ButtonDefaults.colors(
                    containerColor = Palette.surfaceB,
                    focusedContainerColor = Palette.accent, focusedContentColor = Palette.bg,
                ),
            ) { Text("Add to My List", modifier = Modifier.padding(vertical = 6.dp)) }
        }
    }
}

/** The slot whose key matches [key] takes the restore requester; gaining focus records the slot's
 *  key and, when given, makes [pick] the hero pick. */
internal fun focusModifier(
    key: String?,
    requestFocus: FocusRequester,
    nav: VodNav,
    heroPick: MutableState<HeroPick?>,
    slotKey: String?,
    pick: HeroPick?,
) = (if (slotKey == key) Modifier.focusRequester(requestFocus) else Modifier)
    .onFocusChanged {
        // isFocused, not hasFocus, so only the slot node itself records its key. The key is
        // written on every focus so a return to the screen restores the last slot. The pick goes
        // into the pending state, so it reaches the hero only through the screen's debounce, and a
        // null pick leaves the hero alone.
        if (it.isFocused) {
            nav.focusKey = slotKey
            pick?.let { p -> heroPick.value = p }
        }
    }

/** Opens the hold menu for a Continue watching entry. */
internal fun resumeHold(
    resumeEntries: List<WatchEntry>,
    nav: VodNav,
    fallbackKey: String?,
    model: VodModel,
    bump: MutableIntState,
    scope: CoroutineScope,
    kind: VodKind,
    hold: MutableState<VodHold?>,
    entry: WatchEntry,
) {
    // Entries are matched by resumeKey, not identity. When the entry is missing, index is -1 and
    // the neighbour lookup falls on the first entry.
    val index = resumeEntries.indexOfFirst { resumeKey(it) == resumeKey(entry) }
    // Focus goes to the next card, or the previous one, once this entry leaves the row.
    val neighbour = resumeEntries.getOrNull(index + 1) ?: resumeEntries.getOrNull(index - 1)
    val neighbourKey = neighbour?.let { "resume|${resumeKey(it)}" }
    hold.value = VodHold(
        entry.item.title,
        listOf(
            HoldChoice(
                "Remove from Continue watching",
                "Your place is kept. It's back when you play it.",
            ) {
                // The focus key is set before the removal so that the refocus triggered by the
                // bump lands on the neighbour instead of on a card that has left the row.
                nav.focusKey = neighbourKey ?: fallbackKey
                removeWithUndo(model, entry)
                // The bump comes after the change; when bump is the home screen's refocus counter,
                // this re-runs its delayed requestFocus.
                bump.intValue += 1
            },
            HoldChoice("Mark as watched") {
                // Runs on the given scope; the focus key is set first and the bump happens only
                // after markWatched returns.
                scope.launch {
                    nav.focusKey = neighbourKey ?: fallbackKey
                    model.markWatched(entry, kind)
                    bump.intValue += 1
                }
            },
        ),
    )
}

/** The hold action for a film card; other kinds have none. */
internal fun filmHold(model: VodModel, hold: MutableState<VodHold?>, item: VodItem): (() -> Unit)? =
    if (item.kind != VodKind.MOVIE) null else ({ hold.value = filmMenu(model, item) })

/** The rows under the hero, in order: Continue watching, My List, Watch in, New, Top rated, the genre
 *  (series) or category (films) rows, and the All categories tile. */
internal fun homeRowsContent(
    continueWatching: List<WatchEntry>,
    myList: List<VodItem>,
    lang: MtLanguage?,
    kind: VodKind,
    catalog: VodCatalog?,
    genres: List<Pair<String, VodCategory>>,
    nav: VodNav,
    focusTarget: String?,
    pending: MutableState<HeroPick?>,
    resumeTarget: String?,
    model: VodModel,
    scope: CoroutineScope,
    onResume: (WatchEntry) -> Unit,
    heroFocus: FocusRequester,
    refocusState: MutableIntState,
    holdMenuState: MutableState<VodHold?>,
    badge: (VodTitle?) -> String?,
    onOpen: (VodItem) -> Unit,
    onSeeAll: (VodCategory) -> Unit,
    ti: State<Int>,
    categories: List<VodCategory>,
    onCategories: () -> Unit,
): LazyListScope.() -> Unit = {
    if (continueWatching.isNotEmpty()) {
        // Each row has a fixed item key, so the LazyColumn keeps item state and scroll position
        // when rows appear or disappear above it.
        item(key = "resume") {
            // Parameters are passed by position: resumeTarget arrives as firstKey, heroFocus as
            // first and refocusState as refocus.
            resumeRow(nav, kind, continueWatching, focusTarget, pending, catalog,
                resumeTarget, model, scope, onResume, heroFocus, refocusState, holdMenuState)
        }
    }
    if (myList.isNotEmpty()) {
        item(key = "mylist") {
            myListRow(nav, kind, myList, catalog, focusTarget, pending,
                badge, model, onOpen, heroFocus, holdMenuState)
        }
    }
    if (lang != null) {
        // Present only when a viewer language is known; ti is passed as State so the row can
        // rebuild when the translate index version changes.
        item(key = "watchin") {
            watchInRow(kind, model, nav, lang, catalog, focusTarget, pending,
                onOpen, onSeeAll, ti, heroFocus)
        }
    }
    item(key = "new") {
        // badge takes a nullable title, so it also fits the non-null (VodTitle) -> String?
        // parameter of this row and of the rows below.
        newRow(catalog, kind, model, nav, focusTarget, pending, onOpen, badge,
            heroFocus, holdMenuState)
    }
    item(key = "top") {
        topRow(catalog, kind, model, nav, focusTarget, pending, onOpen, badge,
            heroFocus, holdMenuState)
    }
    // Series rows come from the catalog's genres; until those are loaded a waiting row stands in.
    // Other kinds get one row per category.
    when (kind) {
        VodKind.SERIES -> {
            val seriesGenres = catalog?.genres
            // A null genres list means the catalog is not loaded yet. An empty list yields no
            // genre rows and no waiting row.
            if (seriesGenres == null) {
                item(key = "g:wait") {
                    genresWaitRow(kind, model, nav, focusTarget, pending, onOpen, heroFocus)
                }
            } else {
                // Item keys are built from genre names, and LazyColumn rejects duplicate keys, so
                // the names in catalog.genres must be distinct.
                seriesGenres.forEach { (genre, items) ->
                    item(key = "g:$genre") {
                        genreRow(genre, items, kind, model, nav, focusTarget, pending, onOpen,
                            badge, heroFocus)
                    }
                }
            }
        }
        else -> genres.forEach { (name, category) ->
            item(key = "g:${category.id}") {
                // genres is non-empty only for films and holds at most eight pairs; each row is
                // keyed by category id so rows stay stable when names repeat.
                categoryRow(category, model, catalog, name, kind, nav, focusTarget, pending,
                    onOpen, onSeeAll, badge, heroFocus, holdMenuState)
            }
        }
    }
    item(key = "categories") {
        // Always the last item, shown even when the catalog is null.
        categoriesRow(categories, kind, onCategories, focusTarget, heroFocus, nav, pending)
    }
}

/**
 * Hands the arguments on to ResumeRow and calls its result with this item scope as the argument.
 */
@Composable
private fun LazyItemScope.resumeRow(
    nav: VodNav, kind: VodKind, resume: List<WatchEntry>, target: String?,
    pending: MutableState<HeroPick?>, catalog: VodCatalog?, firstKey: String?, model: VodModel,
    scope: CoroutineScope, onResume: (WatchEntry) -> Unit, first: FocusRequester,
    refocus: MutableIntState, menu: MutableState<VodHold?>,
) = ResumeRow(nav, kind, resume, target, pending, catalog, firstKey, model, scope, onResume,
    first, refocus, menu)(this)

/**
 * Inside with, invoke() is resolved against the MyListRowItems value while this item scope stays
 * in reach; tokenFor is the home screen's badge lookup.
 */
@Composable
private fun LazyItemScope.myListRow(
    nav: VodNav, kind: VodKind, myList: List<VodItem>, catalog: VodCatalog?, target: String?,
    pending: MutableState<HeroPick?>, tokenFor: (VodTitle?) -> String?, model: VodModel,
    onOpen: (VodItem) -> Unit, first: FocusRequester, menu: MutableState<VodHold?>,
) = with(MyListRowItems(myList, kind, catalog, model, nav, tokenFor, target, first, pending, menu, onOpen)) {
    invoke()
}

/**
 * answers is the translate index version State, passed on unchanged to WatchInRowItems.
 */
@Composable
private fun LazyItemScope.watchInRow(
    kind: VodKind, model: VodModel, nav: VodNav, viewer: MtLanguage, catalog: VodCatalog?,
    target: String?, pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit,
    onSeeAll: (VodCategory) -> Unit, answers: State<Int>, first: FocusRequester,
) = with(WatchInRowItems(kind, model, nav, viewer, catalog, target, first, pending, onOpen, onSeeAll, answers)) {
    invoke()
}

/**
 * Calls the NewRowItem result with this item scope; first is the home screen's focus requester and
 * target its focusTarget.
 */
@Composable
private fun LazyItemScope.newRow(
    catalog: VodCatalog?, kind: VodKind, model: VodModel, nav: VodNav, target: String?,
    pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit, playToken: (VodTitle) -> String?,
    first: FocusRequester, menu: MutableState<VodHold?>,
) = NewRowItem(catalog, kind, model, nav, target, pending, onOpen, playToken, first, menu)(this)

/**
 * Same wiring as newRow, with TopRatedItem.
 */
@Composable
private fun LazyItemScope.topRow(
    catalog: VodCatalog?, kind: VodKind, model: VodModel, nav: VodNav, target: String?,
    pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit, playToken: (VodTitle) -> String?,
    first: FocusRequester, menu: MutableState<VodHold?>,
) = TopRatedItem(catalog, kind, model, nav, target, pending, onOpen, playToken, first, menu)(this)

/**
 * Item shown for series only while the catalog's genre list is still null.
 */
@Composable
private fun LazyItemScope.genresWaitRow(
    kind: VodKind, model: VodModel, nav: VodNav, target: String?,
    pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit, first: FocusRequester,
) = WaitItem(kind, model, nav, target, pending, onOpen, first)(this)

/**
 * One genre row of series titles; g is the genre name that also keys the item.
 */
@Composable
private fun LazyItemScope.genreRow(
    g: String, titles: List<VodTitle>, kind: VodKind, model: VodModel, nav: VodNav, target: String?,
    pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit, tokenFor: (VodTitle) -> String?,
    first: FocusRequester,
) = TitleRowItem(g, titles, kind, model, nav, target, pending, onOpen, tokenFor, first)(this)

/**
 * g is the genre name paired with this category in the home screen's genres list.
 */
@Composable
private fun LazyItemScope.categoryRow(
    category: VodCategory, model: VodModel, catalog: VodCatalog?, g: String, kind: VodKind,
    nav: VodNav, target: String?, pending: MutableState<HeroPick?>, onOpen: (VodItem) -> Unit,
    onSeeAll: (VodCategory) -> Unit, tokenFor: (VodTitle) -> String?, first: FocusRequester,
    menu: MutableState<VodHold?>,
) = CategoryRowItem(category, model, catalog, g, kind, nav, target, pending, onOpen, onSeeAll,
    tokenFor, first, menu)(this)

/** The "All categories" tile closing the rail; it never changes the hero. */
@Composable
private fun categoriesRow(
    categories: List<VodCategory>, kind: VodKind, onCategories: () -> Unit, target: String?,
    first: FocusRequester, nav: VodNav, pending: MutableState<HeroPick?>,
) {
    // The pick is null, so focusing the tile records the CATEGORIES key but never queues a hero
    // change.
    CategoriesTile(
        categories.size, kind,
        focusModifier(target, first, nav, pending, CATEGORIES, null)
            .padding(start = 40.dp, top = 12.dp),
        onCategories,
    )
}

/** The entry to play for a hero pick: the most recently updated progress among its copies
 *  (films only once past the first minute and not finished), or a fresh start. */
internal fun playEntry(model: VodModel, h: HeroPick): WatchEntry {
    // A pick without a title has only its own item to check.
    val copies = h.title?.copies?.map { it.item } ?: listOf(h.item)
    // Film progress counts only past the first 60,000 ms and when not finished; series progress is
    // taken as it comes.
    val resumable = copies.mapNotNull { c ->
        if (c.kind == VodKind.MOVIE) model.movieProgress(c.id)
            ?.takeIf { it.positionMs > 60_000L && !it.finished }
        else model.seriesProgress(c.id)
    }
    // The most recently updated progress wins. Example: copies with updatedAt 100 and 250 give the
    // 250 one. With none, a new entry starts from the beginning: "m:" plus the id for films,
    // "e:start" for other kinds.
    return resumable.maxByOrNull { it.updatedAt }
        ?: WatchEntry(if (h.item.kind == VodKind.MOVIE) "m:${h.item.id}" else "e:start", h.item.bare())
}

/** The hold menu for a film: a single choice that toggles its watched state. */
internal fun filmMenu(model: VodModel, item: VodItem): VodHold {
    // The watched state is read once when the menu is built; the label, the toggle and the notice
    // all use that snapshot.
    val watched = model.filmWatched(item)
    return VodHold(
        item.title,
        listOf(
            HoldChoice(if (watched) "Mark as unwatched" else "Mark as watched") {
                model.markFilm(item, !watched)
                // The notice names the new state, the reverse of the snapshot, and shows for 2500
                // ms.
                AppNotice.show(
                    Notice(if (watched) "Marked as unwatched" else "Marked as watched", NoticeKind.Success),
                    2500,
                )
            },
        ),
    )
}

/** Removes the entry from Continue watching and offers an undo from the notice. */
internal fun removeWithUndo(model: VodModel, e: WatchEntry) {
    // removeFromContinue returns the value that undoRemove needs; the notice's action passes it
    // back during the 5000 ms it is shown.
    val undo = model.removeFromContinue(e)
    AppNotice.show(
        Notice(FeedCopy.REMOVED),
        5000,
    ) { model.undoRemove(undo) }
}

/** Heading above a home row. */
@Composable internal fun RowTitle(text: String) {
    // The 40 dp start padding matches the rows' horizontal content padding, so headings line up
    // with the first poster.
    Text(
        text = text,
        modifier = Modifier.padding(start = 40.dp, top = 6.dp),
        color = Palette.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A focusable poster card of fixed size VOD_POSTER_W by VOD_POSTER_H; on focus it scales by 1.08
 * and gains a 3 dp border. onLongClick, when given, is the card's hold action.
 */
@Composable
internal fun TitlePoster(
    name: String,
    poster: String?,
    modifier: Modifier,
    token: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.size(VOD_POSTER_W, VOD_POSTER_H),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            focusedContainerColor = Palette.card,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(3.dp, Palette.text), shape = shape),
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            // The title text lies under the poster image.
            Text(
                name,
                color = Palette.dim,
                fontSize = 13.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(8.dp),
            )
            // Drawn after the text, so it covers the name once the image loads; with no
            // placeholder set, the name shows through while it loads or if it fails.
            AsyncImage(
                model = poster,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn last, so the token sits over the image.
            PosterToken(token, token != null)
        }
    }
}

@Composable
internal fun SkeletonRow() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.padding(horizontal = 40.dp, vertical = 8.dp),
    ) {
        repeat(8) {
            Box(
                Modifier
                    .size(VOD_POSTER_W, VOD_POSTER_H)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.card),
            )
        }
    }
}

// Clickable tile that shows how many categories of the given kind the provider offers.
@Composable
private fun CategoriesTile(
    count: Int,
    kind: VodKind,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Example: a count of 12 for films reads "12 movie categories from your provider"; every other
    // kind reads "show".
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(width = 320.dp, height = 96.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "All categories  →",
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )
            Text(
                "$count ${if (kind == VodKind.MOVIE) "movie" else "show"} ${"categories"} from your provider",
                modifier = Modifier.alpha(0.75f),
                fontSize = 14.sp,
            )
        }
    }
}

/** Fixed height of the hero banner. */

/*
 * Hero banner for the featured title: a placeholder while nothing is picked,
 * otherwise the backdrop or poster, the title, its meta line, the
 * description and the play and more-info buttons.
 */
@Composable
private fun Hero(
    pick: HeroPick?,
    model: VodModel,
    subsLabel: String?,
    maybeLabel: String?,
    playModifier: Modifier,
    infoModifier: Modifier,
    list: List<WatchEntry>,
    onPlay: (HeroPick) -> Unit,
    onMoreInfo: (HeroPick) -> Unit,
) {
    // The box keeps HERO_HEIGHT in both branches, so the placeholder and the real banner take the
    // same space.
    Box(Modifier.fillMaxWidth().height(HERO_HEIGHT), contentAlignment = Alignment.TopStart) {
        if (pick == null) {
            // Three blank bars stand for the title, meta line and description until a pick exists.
            Column(
                Modifier.padding(start = 40.dp, top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(Modifier.size(360.dp, 34.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
                Box(Modifier.size(220.dp, 18.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
                Box(Modifier.size(520.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
            }
        }
        else {
            val item = pick.item
            val t = pick.title
            // Cached details are only looked up for movies; other kinds fall back to the
            // title and item fields alone.
            val detailsMovie = if (item.kind == VodKind.MOVIE) model.cachedMovie(item.id) else null
            // Sources are tried in order: the title, then the item, then the cached film details;
            // the same order holds for plot, rating and genre below.
            val backdrop = t?.backdrop ?: item.backdrop ?: detailsMovie?.backdrop
            // The name of this item's copy within the title when there is one, otherwise the
            // item's own title.
            val title = (t?.copyOf(item)?.name) ?: item.title
            val plot = t?.plot ?: item.plot ?: detailsMovie?.plot?.takeIf { it.isNotBlank() }
            val year = t?.year ?: item.year
            val rating = t?.rating ?: item.rating ?: detailsMovie?.rating
            val genre = t?.genre ?: item.genre ?: detailsMovie?.genre
            // meta may be empty; the row below is then shown only when a subtitles badge exists.
            val meta = BrowseHero.meta(year, rating, genre)
            // Backdrop fills the banner's right 70%, faded so it never competes with the text.
            if (backdrop != null) {
                Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.7f).fillMaxHeight()) {
                    AsyncImage(
                        model = backdrop, contentDescription = null,
                        modifier = Modifier.fillMaxSize().alpha(0.55f),
                        contentScale = ContentScale.Crop,
                    )
                    // Fades from the background colour at the left edge to transparent, so the
                    // backdrop blends into the text column.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.horizontalGradient(
                                listOf(Palette.bg, Palette.bg.copy(alpha = 0.5f), androidx.compose.ui.graphics.Color.Transparent),
                            ),
                        ),
                    )
                    // Fades the backdrop's bottom into the background, where the rail begins.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.Transparent, Palette.bg),
                            ),
                        ),
                    )
                }
            }
            else {
                // No backdrop: show the poster instead of an empty band.
                val poster = (t?.poster ?: item.poster)
                // A fixed 150 × 225 dp frame; poster may be null, in which case AsyncImage has
                // nothing to load.
                AsyncImage(
                    model = poster, contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 56.dp)
                        .size(width = 150.dp, height = 225.dp).clip(RoundedCornerShape(10.dp)).alpha(0.9f),
                    contentScale = ContentScale.Crop,
                )
            }
            // Text block down the left, top-anchored.
            Column(
                Modifier.padding(start = 40.dp, top = 12.dp).widthIn(max = 620.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    title, color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // One line: meta and the subtitles badge share it.
                if (meta.isNotEmpty() || subsLabel != null) {
                    // meta and the badge share this row; the spacer is added only when a badge
                    // follows.
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (meta.isNotEmpty()) {
                            Text(
                                meta, color = Palette.dim, fontSize = 15.sp,
                                maxLines = 1,
                            )
                        }
                        if (subsLabel != null) {
                            Spacer(Modifier.width(12.dp))
                            LangToken(subsLabel, TokenKind.YES, size = 13.sp)
                        }
                    }
                }
                // Without a confirmed subtitles label, a "likely" hint is shown instead;
                // opening the title checks for real.
                if (maybeLabel != null && subsLabel == null) {
                    // Shown only when a likely label exists and no confirmed badge does, so the
                    // two never appear together.
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        LangToken(maybeLabel, TokenKind.MAYBE, size = 13.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Likely: its release usually carries English subtitles. Opening it checks.",
                            color = Palette.paper72, fontSize = 14.sp, maxLines = 1,
                        )
                    }
                }
                // Overview with a fixed line count so the hero never grows: one line when the
                // "likely" row is shown, otherwise two.
                val plotLines = if (maybeLabel != null && subsLabel == null) 1 else 2
                // minLines equal to maxLines reserves the lines even for a short or missing plot,
                // which keeps the buttons in the same place.
                Text(
                    plot.orEmpty(), color = Palette.text, fontSize = 15.sp,
                    maxLines = plotLines, minLines = plotLines,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Recomputed when the item or the Continue watching list changes. Resume is
                    // shown only for an entry past the first minute that is neither finished nor
                    // marked up next; a fresh entry from playEntry shows Play.
                    val resume = remember(item, list) { playEntry(model, pick).let { it.positionMs > 60_000 && !it.finished && !it.upNext } }
                    ActionButton(
                        if (resume) "Resume" else "Play",
                        primary = true,
                        modifier = playModifier,
                        glyph = Mark.PLAY, onClick = remember(pick, onPlay) { { onPlay(pick) } },
                    )
                    ActionButton(
                        "More info",
                        primary = false,
                        modifier = infoModifier,
                        onClick = remember(pick, onMoreInfo) { { onMoreInfo(pick) } },
                    )
                }
            }
        }
    }
}

/**
 * Grid of this library's visible categories; it restores the last focused tile, and Back leaves
 * through onBack.
 */
@Composable
fun VodCategoriesScreen(
    kind: VodKind, model: VodModel, nav: VodNav,
    onOpen: (VodCategory) -> Unit, onBack: () -> Unit,
) {
    val state by model.state.collectAsState()
    // Starts the category fetch for this kind; the grid fills in when the state updates.
    LaunchedEffect(kind) { model.ensureCategories(kind) }
    // The same filter as the home screen, without the naming key.
    val cats = remember(state.categories, state.allLanguages, state.versionPrefs, kind) {
        model.visibleCategories(kind)
    }
    val firstFocus = remember { FocusRequester() }
    val grid = rememberLazyGridState()

    // Restore the last-focused category (scroll + focus) when returning to this
    // screen from a list: land exactly where the user left off.
    val lastId = nav.categoryFocus[kind]
    // A saved id that is no longer listed falls back to the first category; with no categories
    // target is null.
    val target = cats.find { it.id == lastId } ?: cats.firstOrNull()
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 40.dp, vertical = 20.dp),
    ) {
        Text(
            text = (if (kind == VodKind.MOVIE) "Movie" else "Show") + " categories",
            color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            text = "${cats.size} from your provider",
            color = Palette.dim, fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))

        // GridCells.Adaptive fits as many columns of at least 250 dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(250.dp),
            state = grid,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keyed by id, so each tile keeps its remembered state when the list changes.
            items(cats, key = { it.id }) { c ->
                val focused = c.id == target?.id
                // Only the target tile gets firstFocus; every other tile keeps its own requester,
                // remembered per id.
                val fr = if (focused) firstFocus else remember(c.id) { FocusRequester() }
                var isFocused by remember { mutableStateOf(false) }
                // Wraps the tile so a keypad Enter opens it as well as the Surface's own click.
                DpadKeypadSelect(onClick = { onOpen(c) }) {
                    Surface(
                        onClick = { onOpen(c) },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
                        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, focusedContainerColor = Color.Transparent),
                        border = ClickableSurfaceDefaults.border(
                            focusedBorder = Border(BorderStroke(2.dp, Palette.gold), shape = RoundedCornerShape(14.dp)),
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
                        modifier = Modifier
                            .height(80.dp).fillMaxWidth()
                            .focusRequester(fr)
                            .onFocusChanged { st -> if (st.isFocused) { isFocused = true; nav.categoryFocus[kind] = c.id } else isFocused = false }
                            .border(
                                border = BorderStroke(if (isFocused) 2.dp else 1.dp, if (isFocused) Palette.gold else Palette.border),
                                shape = RoundedCornerShape(14.dp),
                            )
                            .background(Palette.bgAlt, RoundedCornerShape(14.dp)),
                    ) {
                        Column(Modifier.padding(12.dp).fillMaxSize(), verticalArrangement = Arrangement.Center) {
                            Text(
                                c.name,
                                color = if (isFocused) Palette.text else Palette.dim,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            LanguageBadge(c, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
        }
    }
    // Keyed on whether the list is non-empty, so it runs on arrival and again once categories
    // arrive. indexOf(null) is -1 and index 0 needs no scroll, so only a later target scrolls; the
    // 150 ms wait lets the scrolled tile compose before its requester is asked, and runCatching
    // covers an empty grid.
    LaunchedEffect(cats.isNotEmpty()) {
        val index = cats.indexOf(target)
        if (index > 0) grid.scrollToItem(index)
        delay(150)
        runCatching { firstFocus.requestFocus() }
    }
}

/** The "Watch in <language>" row: titles whose subtitles are ready in the viewer's language, a
 *  divider, then the likely ones, and a "see all" card. Rebuilt off the main thread when the
 *  catalog or the translate index ([titleTokens]) changes; nothing shows until then. */
@Composable
internal fun WatchInRow(
    kind: VodKind,
    model: VodModel,
    nav: VodNav,
    viewer: MtLanguage,
    catalog: VodCatalog?,
    titleTokens: Int,
    rowFocus: (String, HeroPick?) -> Modifier,
    onOpen: (VodItem) -> Unit,
    onSeeAll: () -> Unit,
    onHide: ((VodItem, VodTitle) -> Unit)? = null,
) {
    // produceState remembers its state without keys, so the previous row stays shown while a new
    // one is built on Dispatchers.Default after catalog or titleTokens change.
    val built by produceState<TranslateRows.Row?>(null, catalog, titleTokens) {
        value = withContext(Dispatchers.Default) { model.translateRow(kind) }
    }
    // A hold slot local to this row, separate from the home screen's menu.
    val hold = remember { mutableStateOf<VodHold?>(null) }
    // Key of the title that should take the asked requester, set by the hide action to the hidden
    // title's neighbour.
    val focused = remember { mutableStateOf<String?>(null) }
    // Attached to the title whose key equals focused's value, through watchInRowMod.
    val asked = remember { FocusRequester() }
    // The menu is composed before the row, so it stays open when the row is rebuilt.
    hold.value?.let { h -> HoldMenu(h.title, h.choices) { hold.value = null } }
    val row = built ?: return
    val words = TranslateWords.of(viewer)
    // Ready titles come first; the hide action picks its neighbour from this order.
    val list = row.ready + row.likely
    Column {
        Row(Modifier.padding(end = 40.dp), verticalAlignment = Alignment.Bottom) {
            // The count line next to the heading is built from the same row data as the posters.
            RowTitle(watchInLabel(viewer))
            Spacer(Modifier.width(14.dp))
            Text(TranslateRows.countLine(row), color = Palette.dim, fontSize = 14.sp)
        }
        LazyRow(
            state = nav.row("${kind}watchin"),
            contentPadding = PaddingValues(horizontal = 40.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The new-viewer card, when shown, comes before every title.
            if (row.newViewer) item(key = "new") { NewViewerCard(viewer) }
            list.forEachIndexed { i, t ->
                val likely = i >= row.ready.size
                // The divider goes just before the first likely title; it is absent when there are
                // no likely titles, and comes first when no title is ready.
                if (i == row.ready.size) item(key = "likely") { LikelyDivider(viewer, false) }
                // Titles are keyed by t.key, so keys must be unique across the ready and likely
                // lists.
                item(key = t.key) {
                    val copy = model.pick(t)
                    TitlePoster(
                        copy.name, t.poster,
                        watchInRowMod(rowFocus, asked, focused, t, HeroPick(copy.item, t, likely)),
                        token = if (likely) null else words.native,
                        onLongClick = watchInRowHold(onHide, model, list, focused, hold, copy.item, t),
                    ) { onOpen(copy.item) }
                }
            }
            // The see-all card is always last, after the likely titles.
            item(key = "all") { SeeAllCard(onSeeAll) }
        }
    }
}

/** Builds the hold action for a tile, or null when it has nothing to offer.
 *  Films get their full menu; with [onHide] a "Not interested" choice is
 *  added. Hiding moves focus to the next title, else the one before,
 *  picked before the title is hidden. */
internal fun watchInRowHold(
    onHide: ((VodItem, VodTitle) -> Unit)?,
    model: VodModel,
    list: List<VodTitle>,
    focused: MutableState<String?>,
    hold: MutableState<VodHold?>,
    item: VodItem,
    t: VodTitle,
): (() -> Unit)? {
    // A hold action exists for films, or for any kind when onHide is given; otherwise the tile has
    // none.
    if (item.kind == VodKind.MOVIE || onHide != null) {
        // The neighbour is found before onHide runs, while the title is still in the list.
        // Example: hiding C from A, B, C sends focus to B; hiding A sends it to B.
        val hide: () -> Unit = {
            val idx = list.indexOfFirst { it.key == t.key }
            val next = list.getOrNull(idx + 1) ?: list.getOrNull(idx - 1)
            focused.value = next?.key
            onHide?.invoke(item, t)
        }
        return {
            // Films get their watched toggle first; other kinds start with no choices.
            val menu = if (item.kind == VodKind.MOVIE) {
                filmMenu(model, item).choices
            } else {
                emptyList()
            }
            // Not interested is appended only when onHide is given, so a film without it gets just
            // the toggle.
            hold.value = (
                VodHold(
                    title = model.pick(t).name,
                    choices = menu + listOfNotNull(
                        onHide?.let { HoldChoice("Not interested", "Gone from Home's suggestions. Search still finds it.", hide) },
                    ),
                )
            )
        }
    } else return null
}

/**
 * Combines the row's slot modifier with the asked requester for the one title whose key matches
 * focused.
 */
internal fun watchInRowMod(
    made: (String, HeroPick) -> Modifier,
    asked: FocusRequester,
    focused: MutableState<String?>,
    t: VodTitle,
    pick: HeroPick,
): Modifier =
    made("watchin|${t.key}", pick).then(
        if (t.key == focused.value) Modifier.focusRequester(asked) else Modifier,
    )

/**
 * Intro card for a viewer whose language has no results yet; it sits at the head of the "Watch in"
 * row.
 */
@Composable
fun NewViewerCard(language: MtLanguage) {
    val w = TranslateWords.of(language)
    Column(
        Modifier.size(300.dp, VOD_POSTER_H).clip(RoundedCornerShape(8.dp))
            .background(Palette.card).padding(16.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The language's own intro lines, if any; with none, only the fixed text below shows.
        w.newViewer?.forEach { line ->
            Text(line, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Text("Titles you open are checked; as you browse, this fills in.",
            color = Palette.paper72, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same native-name token the ready posters carry, shown as the example mark.
            LangToken(w.native, TokenKind.YES, size = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text("marks the ones that work.", color = Palette.paper72, fontSize = 13.sp)
        }
    }
}

// ── Atoms ─────────────────────────────────────────────────────────────

@Composable
internal fun LikelyDivider(language: MtLanguage?, vodabyss: Boolean) {
    // With no localized word, w?.likely is null and the token falls back to "Likely".
    val w = language?.let { TranslateWords.of(it) }
    // Matches the poster height so the divider lines up with the posters around it.
    Row(modifier = Modifier.height(VOD_POSTER_H)) {
        Box(Modifier.width(1.dp).fillMaxHeight().background(Palette.hairline))
        Spacer(Modifier.width(18.dp))
        Column(Modifier.width(170.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            // Soft cue for titles whose subtitles are only guessed.
            LangToken(w?.likely ?: "Likely", TokenKind.MAYBE, Modifier, 13.sp)
            Spacer(Modifier.height(8.dp))
            Text("Likely", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The flag chooses between two explanations of how likely titles were found.
            Text(if (vodabyss) "From names and categories: MKV, MULTI-SUB, SUBS."
                 else "MKV or multi-sub releases usually carry English subtitles. Opening one checks it.",
                color = Palette.paper72, fontSize = 13.sp)
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

// Read and write the browse screens' state holders.
private fun homeStateValue(s: androidx.compose.runtime.State<com.taldeno.gameday.VodState>) = s.value
private fun homeCatalogs(s: androidx.compose.runtime.State<Map<com.taldeno.gameday.data.VodKind, com.taldeno.gameday.data.VodCatalog>>) = s.value
private fun setHeroPick(s: androidx.compose.runtime.MutableState<HeroPick>, p: HeroPick) { s.value = p }
private fun setHeroPick2(s: MutableState<HeroPick?>, p: HeroPick?) { s.value = p }
private fun homeIntValue(s: androidx.compose.runtime.State<Int>) = s.value
private fun setHoldState(s: MutableState<VodHold?>, h: VodHold?) { s.value = h }
private fun setIntState(s: androidx.compose.runtime.MutableIntState, v: Int) { s.intValue = v }

private fun categoriesStateValue(s: androidx.compose.runtime.State<com.taldeno.gameday.VodState>) = s.value
private fun watchRowValue(s: androidx.compose.runtime.State<com.taldeno.gameday.vod.TranslateRows.Row>) = s.value
private fun setWatchHold(s: MutableState<VodHold?>, h: VodHold?) { s.value = h }
private fun setWatchString(s: MutableState<String?>, v: String?) { s.value = v }

/** OK on a remote with a keypad: the keypad's Enter also opens the wrapped tile. */
@Composable
private fun DpadKeypadSelect(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The preview handler sees keys before the wrapped tile; only NumPadEnter on KeyUp is consumed
    // to call onClick, and every other key passes on to the tile.
    Box(Modifier.onPreviewKeyEvent { e ->
        if (e.key == Key.NumPadEnter && e.type == KeyEventType.KeyUp) { onClick(); true } else false
    }) { content() }
}

/** The language a category is named in (its leading tag), as a small tag; nothing for untagged ones. */
@Composable
private fun LanguageBadge(category: VodCategory, modifier: Modifier = Modifier) {
    // Keyed by the category name; when no leading tag is found the badge draws nothing.
    val tag = remember(category.name) { VodNaming.languageTag(category.name) } ?: return
    // The tag's code is turned into a Lang to get the label shown in the pill.
    TagPill(Lang(tag.code).label, modifier, fontSize = 11.sp)
}
