package com.taldeno.gameday.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodRows
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.vod.TranslateCheck
import kotlinx.coroutines.delay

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
    val s by model.state.collectAsState()
    val b by model.browse.collectAsState()
    // Start the category fetch when this library is shown.
    LaunchedEffect(kind) { model.ensureBrowse(kind) }
    val naming = model.naming().kind
    // Keyed on the state fields the visible list depends on, so a change in language or version
    // preferences re-filters the categories.
    val categories = remember(s.categories, s.allLanguages, s.versionPrefs, kind, naming) {
        model.visibleCategories(kind)
    }
    // This stays null until ensureBrowse has loaded this library. The continue-watching list and
    // the featured hero both tolerate that.
    val catalog = b[kind]
    val continueWatching =
        remember(s.progress, s.removed, s.watched, kind, catalog) { model.continueWatching(kind) }
    // My List keeps entries from every library, and only this library's kind is kept here.
    val myList = remember(s.myList, kind) { s.myList.filter { it.kind == kind } }
    val genres = remember(categories, kind) {
        // Genre rows exist only for movies. Several categories can map to the same genre, so the
        // first one for each genre is kept, and at most 8 are kept in total.
        if (kind != VodKind.MOVIE) emptyList() else categories.mapNotNull { c ->
            VodRows.genreCategory(c.title)?.let { it to c }
        }.distinctBy { it.first }.take(8)
    }
    var hero by remember(kind) { mutableStateOf<HeroPick?>(null) }
    // The queued (landed-on) title, held until D-pad focus rests — see [HERO_WAIT_MS]. Cleared on
    // library switch so the hero never carries a pick from another library.
    val pendingState = remember(kind) { mutableStateOf<HeroPick?>(null) }
    var pending by pendingState
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        // The first pick replaces an empty hero at once. Later picks wait HERO_WAIT_MS, and a
        // newer pending value restarts this effect and cancels the wait. Moving along a row
        // therefore only updates the hero once focus rests on a title.
        if (hero != null) delay(HERO_WAIT_MS)
        hero = p
    }
    // With no title picked yet, feature the catalog's featured title.
    val resolvedHero = hero ?: catalog?.featured?.let { HeroPick(model.pick(it).item, it) }
    val lang = rememberViewerLanguage()
    val tiState = model.translateIndex.version.collectAsState()
    val ti by tiState
    val nativeName = lang?.let { TranslateWords.of(it).native }
    // Keyed on ti, the translate index version, so the lambda and the verdicts it reads are
    // rebuilt when the index changes. With no viewer language or no title it yields null, and a
    // title only gets a badge when its verdict passes TranslateCheck.badge.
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
    val out = rememberHeaderCog(cogReturn)
    // Set by the re-tuner once the saved focus key fails to take; focus then goes to the
    // default target instead.
    var fallbackShown by remember { mutableStateOf(false) }
    // Default focus goes to the hero Play button when there is a hero. Otherwise it goes to the
    // first Continue Watching entry, then the first My List entry. These keys must match the keys
    // the rows build in homeRowsContent, or no item will ever take focus.
    val resumeTarget: String? = when {
        resolvedHero != null -> HERO_PLAY
        continueWatching.isNotEmpty() -> "resume|" + resumeKey(continueWatching.first())
        myList.isNotEmpty() -> myList.first().let { "mylist|${it.kind}${it.id}" }
        else -> null
    }
    // A saved focus key from nav wins until the re-tuner sets fallbackShown. From then on, the
    // default resume target is used even while nav still holds a key.
    val focusTarget = if (fallbackShown || nav.focusKey == null) resumeTarget else nav.focusKey
    val scope = rememberCoroutineScope()
    val holdState = remember { mutableStateOf<VodHold?>(null) }
    var holdMenu by holdState
    val refocusState = remember { mutableIntStateOf(0) }
    val refocus by refocusState
    LaunchedEffect(refocus) {
        // Zero is the initial value, so only an explicit bump from the rows requests focus.
        if (refocus == 0) return@LaunchedEffect
        // Let the rows settle before re-requesting focus.
        delay(120)
        // requestFocus throws when the requester is not attached to any node yet, so a failed
        // attempt is swallowed here.
        runCatching { heroFocus.requestFocus() }
    }
    Column(
        Modifier.fillMaxSize().background(Palette.bg)
            .onFocusChanged { focusTaken = it.hasFocus },
    ) {
        TabHeader(
            Modifier.fillMaxWidth()
                .padding(start = 40.dp, top = 20.dp, end = 40.dp, bottom = 6.dp),
            home = { HomeMark(false) { onSection(Section.HOME) } },
            center = {
                HeaderTabs(
                    active = section(kind),
                    onSelect = onSection,
                    onSearch = onSearch,
                    cog = out,
                )
            },
            end = { HeaderEnd(onSettings, out) },
        )
        when {
            // An error is shown only when no categories are available. Categories already loaded
            // keep the screen usable despite a later error.
            s.error != null && categories.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The non-null assertion rests on the check on the line above, within the same
                    // read of s.
                    Text(s.error!!, color = Palette.dim, fontSize = 18.sp)
                }
            // Shown while categories are still loading.
            categories.isEmpty() -> TuningIn("Tuning in to " + noun(kind))
            else -> {
                Hero(
                    hero = resolvedHero,
                    model = model,
                    langBadge = badge(resolvedHero?.title),
                    // Shown only for a likely (not confirmed) translation.
                    likelyBadge = lang?.let {
                        (TranslateWords.of(it).likely ?: "Likely").takeIf { resolvedHero?.likely == true }
                    },
                    focus = focusMod(focusTarget, heroFocus, nav, pendingState, HERO_PLAY, null),
                    focusMore = focusMod(focusTarget, heroFocus, nav, pendingState, HERO_MORE, null),
                    resume = s.progress,
                    onResume = { onResume(it.toResumeEntry(model)) },
                    onOpen = { onOpen(it.item) },
                )
                // The rail's scroll state is kept per library in [nav], so a LazyColumn keeps its
                // saved scroll across home round-trips.
                val railState = nav.home(kind)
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
    // Drawn after the Column so the menu sits above the screen. Dismissing it clears holdMenu.
    holdMenu?.let { menu -> HoldMenu(menu.title, menu.choices) { holdMenu = null } }
    // Re-tune when arrival can't seat focus — see [focusTaken]. Runs on every kind switch.
    LaunchedEffect(kind) {
        // ~10s horizon: 40 tries, [HERO_WAIT_MS] apart.
        repeat(40) { tick ->
            delay(HERO_WAIT_MS)
            // This return ends the whole effect, not just this try, so the re-tuner stops for good
            // once anything on the screen holds focus.
            if (focusTaken) return@LaunchedEffect
            // Give up on the saved focus key and aim at the default target instead. One-way.
            if (tick == 8) fallbackShown = true
            runCatching { heroFocus.requestFocus() }
        }
    }
    // When the first row changes (resume / My List / new), snap back to the top if the rail
    // rests exactly on its second item.
    val resumeKind = if (continueWatching.isNotEmpty()) "resume" else if (myList.isNotEmpty()) "mylist" else "new"
    // Keyed on the kind of the first row, not its contents. Adding a second resume entry does not
    // re-run this, but going from resume to My List does.
    LaunchedEffect(resumeKind) {
        val rail = nav.home(kind)
        // A rail resting exactly on item 1 with zero offset is treated as parked just under the
        // top row, so it snaps to 0. Any other position is left alone, so the user's own scroll is
        // kept.
        if (rail.firstVisibleItemIndex == 1 && rail.firstVisibleItemScrollOffset == 0) rail.scrollToItem(0)
    }
}

/**
 * The 0..100 percentage maps to 0..1 and is clamped, so 150 gives 1 and a negative value gives 0.
 */
fun VodProgress.ratio(): Float = (pct / 100f).coerceIn(0f, 1f)

/** Top-pick accent: the "Start Here" eyebrow and the focused Play button. */
private val HERO_EYEBROW = Color(0xFFFFB454)

private const val CATEGORIES = "categories|all"
private const val HERO_MORE = "hero|more"
private const val HERO_PLAY = "hero|play"
private const val HERO_WAIT_MS = 250L
/**
 * Public, unlike the other timings in this file.
 */
const val UNDO_MS = 5000L
/**
 * This is only a minimum for the card row. The plot and the language tag add to the card's total
 * height.
 */
private val HERO_HEIGHT = 236.dp

/** Featured title card at the top of the VOD home screen. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun Hero(
    hero: HeroPick?,
    model: VodModel,
    langBadge: String?,
    likelyBadge: String?,
    focus: Modifier,
    focusMore: Modifier,
    resume: List<WatchEntry>,
    onResume: (HeroPick) -> Unit,
    onOpen: (HeroPick) -> Unit,
) {
    // Nothing to show until a pick exists.
    val pick = hero ?: return
    // Plot synopsis, placed beneath the card row.
    val plot: @Composable () -> Unit = { Text(
        model.summary(pick.item), color = Palette.textSelected,
        fontSize = 20.sp, lineHeight = 26.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth().padding(top = 10.dp).alpha(0.78f),
    ) }
    // The row has a minimum height; the plot, then the language tag, stack below it.
    Column(
        Modifier.fillMaxWidth()
            .border(1.5.dp, Palette.border.copy(0.45f), RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(Palette.surfaceA, Palette.bg)))
            .padding(horizontal = 28.dp, vertical = 20.dp),
    ) {
     // The minimum height keeps the card size steady when the title text is short.
     Row(
        Modifier.fillMaxWidth().heightIn(min = HERO_HEIGHT),
     ) {
        PosterArt(
            title = pick.item.title,
            url = pick.item.posterUrl,
            modifier = Modifier.width(150.dp).fillMaxHeight()
                .clip(RoundedCornerShape(8.dp)).background(Palette.surfaceB),
            initial = 22.sp,
            background = false,
        )
        Column(Modifier.weight(1f).padding(horizontal = 26.dp)) {
            Text(
                "Start Here", color = if (langBadge != null || likelyBadge != null) HERO_EYEBROW else Palette.yellow,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // A translated title leads with the native name over the English original;
            // otherwise the English name stands alone.
            langBadge?.let {
                // A confirmed translation badge takes precedence over the likely one, so at most
                // one of these two branches renders.
                TranslatedTitle(
                    native = pick.item.title,
                    english = pick.item.name,
                    label = it,
                    small = false,
                )
            } ?: likelyBadge?.let {
                TranslatedTitle(
                    native = pick.item.title,
                    english = pick.item.name,
                    label = it,
                    small = false,
                    likely = true,
                )
            } ?: Text(
                pick.item.name, color = Palette.text, fontSize = 30.sp,
                fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(Modifier.width(260.dp).fillMaxHeight()) {
            Button(
                onClick = { onOpen(pick) }, modifier = focus,
                colors = ButtonDefaults.colors(
                    containerColor = Palette.panel,
                    // Amber fill with dark text on focus.
                    focusedContainerColor = HERO_EYEBROW, focusedContentColor = Palette.textSelected,
                ),
            ) {
                Text(
                    "Play", fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            // Disabled, so it acts as a static label. Its disabled colours and border are set
            // explicitly so that it stays visible.
            Button(
                onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = ButtonDefaults.colors(disabledContainerColor = Palette.yellowD),
                border = ButtonDefaults.border(disabledBorder = Border(BorderStroke(1.5.dp, Palette.border))),
            ) {
                Text("Last Viewed", modifier = Modifier.padding(vertical = 2.dp))
            }
            // Synopsis opens the same item as Play. It carries its own focus modifier so it can be
            // a saved focus target.
            Button(
                onClick = { onOpen(pick) }, modifier = focusMore.fillMaxWidth().padding(top = 10.dp),
                colors = ButtonDefaults.colors(
                    containerColor = Palette.surfaceB,
                    focusedContainerColor = Palette.accent, focusedContentColor = Palette.bg,
                ),
            ) { Text("Synopsis", modifier = Modifier.padding(vertical = 2.dp)) }
        }
     }
     plot()
     // The language tag appears only for a confirmed translation, never for a likely one.
     langBadge?.let { LangTag(it, small = false, modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) }
    }
}

class VodHold(val title: String, val choices: List<HoldChoice>)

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
     * Focus is requested after a short wait so the sheet is laid out first. The retry helper
     * covers the case where the button is still not attached.
     */
    LaunchedEffect(Unit) {
        delay(HERO_WAIT_MS)
        watchFocus.requestFocusOrRetry()
    }
    Box(
        Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.85f))
            .onKeyEvent {
                // Back closes the sheet rather than leaking to a screen beneath it.
                if (it.type == KeyEventType.KeyDown &&
                    (it.key == Key.Back || it.key == Key.Escape)
                ) {
                    // Returning true consumes Back and Escape, so the key does not also act on the
                    // screen beneath the sheet.
                    onDismiss(); true
                } else {
                    // Other keys pass through to the focused button.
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
            // A zero or unknown duration falls back to showing only the percentage.
            val left = if (entry.durationMins > 0) {
                // Integer minutes left, for example 90 min at 40% gives 90 * 60 / 100 = 54. Near
                // the end the division rounds to 0, for example 50 min at 99% gives 0, so the
                // floor of 1 avoids showing "0m left".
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
