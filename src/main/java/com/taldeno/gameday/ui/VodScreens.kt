package com.taldeno.gameday.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.VodState
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.SubsTarget
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.PageWarm
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateExplainer
import com.taldeno.gameday.tracks.translate.TranslateRules
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.TitleCheck
import com.taldeno.gameday.vod.TranslateCheck
import com.taldeno.gameday.vod.TranslateRows
import com.taldeno.gameday.vod.VersionProbes
import kotlinx.coroutines.delay

/** Portrait (2:3) poster size for the Movies/TV screens. */
val VOD_POSTER_W = 118.dp
/**
 * 118 × 1.5 = 177, which keeps the 2:3 portrait ratio.
 */
val VOD_POSTER_H = 177.dp

/** The continue-watching key for a watch entry. A SERIES entry is keyed by its series id,
 *  anything else by the full playback key ([WatchEntry.key]). */
fun resumeKey(e: WatchEntry): String = if (e.item.kind == VodKind.SERIES) "s:${e.item.id}" else e.key

/** Which screen section a VOD kind browses to, and its label noun. */
fun VodKind.section(): Section = if (this == VodKind.MOVIE) Section.MOVIES else Section.SHOWS
/**
 * Every kind other than MOVIE, including SERIES, maps to Section.SHOWS and "shows".
 */
fun VodKind.noun(): String = if (this == VodKind.MOVIE) "movies" else "shows"

/** Formats a millisecond duration as h:mm:ss, or m:ss when under an hour. */
internal fun clock(ms: Long): String {
    val s = ms / 1000
    // Integer division truncates, so sub-second remainders are dropped. For example, 3725000 ms
    // gives 3725 s, which formats as "1:02:05", and 59999 ms formats as "0:59".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Portrait poster card: a focusable poster Surface (Coil image over a title placeholder,
 *  with a [PosterToken] badge shown when [token] is non-null), then the title and a
 *  year · ★ rating line beneath it. */
@Composable
fun PosterCard(
    item: VodItem,
    modifier: Modifier = Modifier,
    token: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Poster on top, then a one-line title and a one-line year · ★ rating line.
    // Only the Surface wrapping the poster is focusable.
    Column(
        modifier = modifier.width(VOD_POSTER_W),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Container colour is the same focused or not, so focus shows only through the 1.08 scale
        // and the 3 dp border.
        Surface(
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = Modifier.size(VOD_POSTER_W, VOD_POSTER_H),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, focusedContainerColor = Palette.card),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(8.dp)),
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Placeholder under the image so a slow/failed poster isn't a blank tile.
                Text(
                    item.title,
                    modifier = Modifier.align(Alignment.Center).padding(8.dp),
                    color = Palette.dim, fontSize = 13.sp,
                )
                // Drawn after the title placeholder so a loaded poster covers it; until the image
                // loads or if it fails, the centered title shows through.
                AsyncImage(
                    model = item.poster,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Last child of the Box, so the badge sits above the poster image; the visibility
                // flag is derived from token, so no badge is drawn when token is null.
                PosterToken(token, token != null)
            }
        }
        // Sits outside the Surface, so the title and meta line do not scale with the focused
        // poster.
        Spacer(Modifier.height(6.dp))
        Text(
            item.title,
            color = Palette.text,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A null year or rating is dropped rather than printed, so the separator only appears when
        // both are present. With both missing the line is empty but still occupies a row.
        val metaLine = listOfNotNull(
            item.year,
            item.rating?.let { "★ %.1f".format(it) },
        ).joinToString("  ·  ")
        Text(
            metaLine,
            color = Palette.dim,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/** "See all" card, the same size and shape as a [PosterCard] poster. */
@Composable
fun SeeAllCard(onClick: () -> Unit) {
    // Unlike PosterCard, focus here inverts the colours instead of adding a border, while keeping
    // the same size and 1.08 scale.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(VOD_POSTER_W, VOD_POSTER_H),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
    ) {
        Box(Modifier.fillMaxSize()) {
            Text(
                "→",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Resume tile: dimmed poster with a play/position badge and a progress bar, then title and episode line. */
@Composable
fun ResumeCard(
    e: WatchEntry,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The column width matches the surface width, so the title ellipsizes at the tile edge.
    Column(modifier.width(250.dp)) {
        // The focused and unfocused container colours are the same, so focus shows only through
        // the 1.06 scale and the 3 dp border.
        Surface(onClick, onLongClick = onLongClick, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, focusedContainerColor = Palette.card),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
            border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(8.dp))),
            modifier = Modifier.size(250.dp, 141.dp)) {
            Box(Modifier.fillMaxSize()) {
                // The poster is dimmed to 55% opacity so the centred badge and the bar stay
                // legible over bright artwork; Crop fills the 16:9 tile without letterboxing.
                AsyncImage(model = e.item.poster, contentDescription = null,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().alpha(0.55f))
                // The badge shows "Up next" instead of the saved position when the entry points at
                // the following item, because a resume time there would be misleading.
                MarkedText(Mark.PLAY, if (e.upNext) "Up next" else clock(e.positionMs),
                    Modifier.align(Alignment.Center).clip(RoundedCornerShape(6.dp)).background(Palette.panel).padding(horizontal = 10.dp, vertical = 4.dp),
                    size = 13.sp, bold = FontWeight.Bold, tint = Palette.text)
                // Progress bar across the bottom.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Palette.dim.copy(alpha = .3f))) {
                    // fillMaxWidth takes a fraction of the parent width, so e.fraction sets the
                    // filled share of the 250 dp track; 0.5 fills 125 dp. Compose rejects a
                    // fraction outside 0 to 1.
                    Box(Modifier.fillMaxWidth(e.fraction).fillMaxHeight().background(Palette.accent))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(e.item.title, color = Palette.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The episode line appears only for entries with an episode id; films show the title
        // alone.
        if (e.episodeId != null)
            Text("S${e.season} E${e.episode}  ·  ${e.episodeTitle}", color = Palette.dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// This file holds a slice of the VodScreens top-level declarations: the VodGridScreen
// composable, which lays out a category's header, translation chip and poster grid.
// Members declared in other parts and used here:
//   private fun onTranslateToggle(nav: VodNav, category: VodCategory, state: MutableState<Boolean>, on: Boolean)
//   @Composable private fun TranslateFilterChip(language: MtLanguage, total: Int, on: Boolean, summary: String?, onToggle: (Boolean) -> Unit)
//   private fun noun(kind: VodKind): String
//   private fun vodGridContent(pair: Pair<List<VodItem>, List<VodItem>>?, list: List<VodItem>, language: MtLanguage?, first: VodItem?, requester: FocusRequester, nav: VodNav, category: VodCategory, model: VodModel, onOpen: (VodItem) -> Unit, catalog: VodCatalog?, hold: MutableState<VodHold?>): LazyGridScope.() -> Unit

/** Width of poster tiles in the VOD grids. */


@Composable
fun VodGridScreen(category: VodCategory, model: VodModel, nav: VodNav,
                  onOpen: (VodItem) -> Unit, onBack: () -> Unit) {
    val st by model.state.collectAsState()
    val browse by model.browse.collectAsState()
    val language = rememberViewerLanguage()
    val tsVer by model.translateIndex.version.collectAsState()
    // The synthetic "All" category pulls the whole catalog of its kind;
    // other categories fetch their own items.
    val isAll = TranslateNav.isAll(category)
    LaunchedEffect(category.id) {
        // Keyed on category.id, so the fetch runs once per category shown, not on every
        // recomposition.
        if (isAll) model.ensureBrowse(category.kind) else model.ensureItems(category)
    }
    val catalog: VodCatalog? = browse[category.kind]
    // Newest first; each title is resolved through model.pick to the item shown.
    val allItems: List<VodItem> = if (isAll) remember(catalog) {
        catalog?.titles?.sortedByDescending { it.added }?.map { model.pick(it).item } ?: emptyList()
    } else st.items[category.id] ?: emptyList()

    // Viewer-language filter: defaults to on for the "All" category unless the
    // viewer set it for this category before.
    val translateOn = remember(category.id) { mutableStateOf(nav.translateOnly[category.id] ?: isAll) }
    // Without a viewer language the filter stays off even when the toggle is on, and no chip is
    // drawn.
    val filterActive = translateOn.value && language != null
    // Splits the translatable titles into "ready" and "likely" rows, mapped
    // back to their items by title key.
    val translateRows: Pair<List<VodItem>, List<VodItem>>? = remember(allItems, catalog, tsVer, filterActive) {
        if (!filterActive) null else {
            // Only items the catalog can map back to a title take part; items with no title are
            // dropped while the filter is active, so the shown count can be lower than
            // allItems.size.
            val titles = allItems.mapNotNull { item -> catalog?.titleOf(item)?.let { it to item } }
                .distinctBy { it.first.key }
            val byKey = titles.associate { (t, i) -> t.key to i }
            val (r, recommended) = TranslateRows.filter(
                titles.map { it.first }, model::verdictOf, model::clue,
            )
            // Rows come back as titles, so each is mapped to its item through byKey; keys absent
            // from the map are skipped.
            r.mapNotNull { byKey[it.key] } to recommended.mapNotNull { byKey[it.key] }
        }
    }
    // With the filter active the grid holds "ready" then "likely"; otherwise it holds every item
    // in newest-first order.
    val items = translateRows?.let { it.first + it.second } ?: allItems
    val focusRequester = remember { FocusRequester() }
    // Matches the tile key "${kind}${id}" remembered in nav.gridFocus for this category; when
    // nothing matches, or the remembered tile is filtered out, focus falls back to the first item,
    // and to null on an empty grid.
    val focusTarget = items.firstOrNull { "${it.kind}${it.id}" == nav.gridFocus[category.id] } ?: items.firstOrNull()
    val gridState = nav.grid(category.id)

    BackHandler(onBack = onBack)

    // The per-item action menu (long-press / OK-hold on a poster).
    val hold = remember { mutableStateOf<VodHold?>(null) }
    hold.value?.let { h -> HoldMenu(h.title, h.choices) { hold.value = null } }

    Column(
        Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 40.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (isAll && language != null) {
                    // Viewer-localized header: native watch-in line plus an
                    // English caption when the pack covers the language, the
                    // English line alone otherwise.
                    val words = TranslateWords.of(language)
                    Row(verticalAlignment = Alignment.Bottom) {
                        if (words.watchIn != null) {
                            Text(words.watchIn, color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(12.dp))
                        }
                        Text(TranslateEnglish.watchIn(language.name),
                            color = if (words.watchIn != null) Palette.paper72 else Palette.text,
                            fontSize = (if (words.watchIn != null) 18 else 26).sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text(category.title, color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
                // Counts allItems rather than the filtered rows; the chip summary carries the
                // filtered counts.
                Text(
                    if (isAll) "${allItems.size} ${category.kind.noun()} loaded, newest first"
                    else "${allItems.size} titles, newest first",
                    color = Palette.dim, fontSize = 13.sp,
                )
            }
            if (language != null) {
                val summary = translateRows?.let { "${it.first.size} ready  ·  ${it.second.size} likely" }
                TranslateFilterChip(language, allItems.size, translateOn.value, summary) {
                    setTranslateOnly(nav, category, translateOn, it)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Back to the top row when the filter flips.
        val lastFilterActive = remember(category.id) { mutableStateOf(filterActive) }
        LaunchedEffect(filterActive) {
            // The jump only happens on an actual flip while the grid is scrolled, so the first
            // composition keeps the remembered scroll position.
            if (lastFilterActive.value != filterActive) {
                lastFilterActive.value = filterActive
                if (gridState.firstVisibleItemIndex > 0) gridState.scrollToItem(0)
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = VOD_POSTER_W + 12.dp),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            state = nav.grid(category.id),
            content = VodGridContentBuilder(translateRows, allItems, language, focusTarget, focusRequester, nav, category, model, onOpen, catalog, hold),
        )
    }
    // Pull focus to the first (or remembered) tile shortly after the grid
    // shows, again whenever it fills or the filter flips.
    LaunchedEffect(items.isNotEmpty(), filterActive) {
        // The 200 ms wait gives the grid a frame to compose and attach the requester before focus
        // is requested.
        delay(200)
        // runCatching absorbs the failure when the requester is not yet attached to a tile, for
        // example on an empty grid; the next key change retries.
        runCatching { focusRequester.requestFocus() }
    }
}

/** A grid section heading: a leading icon slot, the title and a one-line subtitle. */
@Composable
internal fun GridSection(icon: @Composable () -> Unit, title: String, subtitle: String) {
    Row(
        Modifier.padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(14.dp))
        Text(
            subtitle, color = Palette.dim, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** True when the catalog knows the item's title and its translation verdict earns a badge. */
private fun hasTranslateBadge(catalog: VodCatalog?, model: VodModel, item: VodItem): Boolean {
    // A catalog that is null or has no title for the item yields no badge.
    val title = catalog?.titleOf(item) ?: return false
    return TranslateCheck.badge(model.verdictOf(title))
}

/** Stores the translate-only toggle both in the screen state and in the per-category navigation memory. */
private fun setTranslateOnly(nav: VodNav, category: VodCategory, translateOnly: MutableState<Boolean>, on: Boolean) {
    translateOnly.value = on
    // Keyed by category id so each category restores its own toggle.
    nav.translateOnly[category.id] = on
}

/** One poster tile of the grid; remembers itself as the category's focused tile when it gains focus. */
@Composable
private fun VodGridPoster(
    focusTarget: VodItem?, gridFocus: FocusRequester, nav: VodNav, category: VodCategory,
    language: MtLanguage?, model: VodModel, onPlay: (VodItem) -> Unit, catalog: VodCatalog?,
    holdState: MutableState<VodHold?>, item: VodItem
) {
    // The key joins kind and id, so items of different kinds sharing an id still get distinct
    // focus keys.
    val key = item.kind.toString() + item.id
    // Only the focus-target tile gets the shared FocusRequester, so a request on it lands on that
    // one poster.
    val focusMod = if (item === focusTarget) Modifier.focusRequester(gridFocus) else Modifier
    // Remembered per nav, category and key, so the same lambda instance is reused across
    // recompositions.
    val onFocus =
        remember(nav, category, key) {
            { fs: FocusState -> if (fs.isFocused) nav.gridFocus[category.id] = key; Unit }
        }
    // The native title chip shows only when the title has a translation badge.
    val titlePart =
        language
            ?.let { TranslateWords.of(it).native }
            ?.takeIf { hasTranslateBadge(catalog, model, item) }
    // Only movies get a click action that opens the film menu through holdState; other kinds pass
    // null.
    val onClick =
        if (item.kind ==
            com.taldeno.gameday.data.VodKind.MOVIE
        ) {
            remember(model, item) { { holdState.value = filmMenu(model, item); Unit } }
        } else {
            null
        }
    // The long-press action plays the item directly.
    val onLong = remember(onPlay, item) { { onPlay(item); Unit } }
    PosterCard(
        item, focusMod.onFocusChanged(onFocus),
        titlePart, onClick, onLong
    )
}

/**
 * The grid's content: a plain list of posters, or, when the items are split by translation,
 * a "ready" section followed by an optional "likely" section.
 */
internal fun LazyGridScope.vodGridContent(
    split: Pair<List<VodItem>, List<VodItem>>?, items: List<VodItem>, language: MtLanguage?,
    focusTarget: VodItem?, gridFocus: FocusRequester, nav: VodNav, category: VodCategory,
    model: VodModel, onPlay: (VodItem) -> Unit, catalog: VodCatalog?, holdState: MutableState<VodHold?>
) {
    if (split == null) {
        items(items, key = { "${it.kind}${it.id}" }) {
            VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
        }
    } else {
        // The split branch assumes a non-null language; the `!!` throws if a split is passed
        // without one.
        val words = TranslateWords.of(language!!)
        // Headers span the full row (maxLineSpan), so each section's posters start on a fresh
        // line.
        item(key = "h:ready", span = { GridItemSpan(maxLineSpan) }) {
            GridSection({ LangToken(words.native, TokenKind.YES) }, "Ready  \u00b7  " + split.first.size,
                if (split.first.isEmpty())
                    "Nothing checked yet in here: titles you open are checked, and overnight if it's on."
                else "Checked: these play with " + language.name + " subtitles")
        }
        // Keys get an "r" or "l" prefix so they stay distinct from the header keys and between
        // sections, since lazy-grid keys must be unique within the grid.
        items(split.first, key = { "r${it.kind}${it.id}" }) {
            VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
        }
        // The "likely" header and its posters are emitted only when that list is non-empty, while
        // the "ready" header always shows, even with a count of 0.
        if (split.second.isNotEmpty()) {
            item(key = "h:likely", span = { GridItemSpan(maxLineSpan) }) {
                GridSection({ LangToken(words.likely ?: "Likely", TokenKind.MAYBE) }, "Likely  \u00b7  " + split.second.size,
                    "MKV or multi-sub releases usually carry English subtitles. Opening one checks it.")
            }
            items(split.second, key = { "l${it.kind}${it.id}" }) {
                VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
            }
        }
    }
}

// Two chip halves: "All" selects the unfiltered list, the language half selects only that language.
@Composable
private fun TranslateFilterChip(
    lang: MtLanguage,
    totalCount: Int,
    filtered: Boolean,
    languageCount: String?,
    onSelect: (Boolean) -> Unit,
) {
    // The language half names the language in its own words rather than in the interface language.
    val native = TranslateWords.of(lang).native
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two halves are mutually exclusive: exactly one shows as selected, since each takes
        // the opposite of filtered, and onSelect reports the state the tapped half stands for.
        ChipHalf(!filtered, { onSelect(false) }) {
            Text("All  $totalCount", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        ChipHalf(filtered, { onSelect(true) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check mark is drawn whether or not this half is selected.
                MarkIcon(Mark.CHECK, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text("$native only", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The count label is optional; when null nothing is drawn, so the row holds only the two
        // halves.
        if (languageCount != null) {
            Text(
                languageCount,
                modifier = Modifier.padding(start = 6.dp),
                color = Palette.dim,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * One half of a pill-shaped toggle. Filled with the accent when selected; otherwise a card-coloured
 * chip. On focus it switches to text-on-background colours and scales up slightly.
 */
@Composable
private fun ChipHalf(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the chip
    // stays a pill at any width.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.accent else Palette.card,
            contentColor = if (selected) Palette.onAccent else Palette.text,
            focusedContainerColor = Palette.text, focusedContentColor = Palette.bg
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
    ) {
        // Padding sits inside the Surface, so the whole padded pill is the focus and click target,
        // not just the content.
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { content() }
    }
}

/**
 * Dispatches on item.kind only; both branches receive the same arguments, so desk and link stay
 * optional and are passed through as null when absent.
 */
@Composable
fun VodDetailsScreen(
    item: VodItem, model: VodModel, onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    onBack: () -> Unit, desk: OwnSubsDesk? = null, link: PhoneHopperLink? = null
) {
    // Series open the show page; every other kind opens the movie page.
    if (item.kind == VodKind.SERIES) {
        ShowDetailsScreen(item, model, onPlay, onRelocated, onBack, desk, link)
    } else {
        MovieDetailsScreen(item, model, onPlay, onRelocated, onBack, desk, link)
    }
}

/**
 * The film page — a full page, not a sheet. A dimmed backdrop up top, poster
 * beside the title, year/runtime/rating/genre meta, the plot, and the actions:
 * Play / Resume, versions, My List, watched.
 */
@Composable
private fun MovieDetailsScreen(
    item: VodItem,
    model: VodModel,
    onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    onBack: () -> Unit,
    desk: OwnSubsDesk?,
    link: PhoneHopperLink?,
) {
    val ui by model.state.collectAsState()
    // Keyed by item.id so a new title starts empty, showing the loading state rather than the
    // previous title's details.
    var movie by remember(item.id) { mutableStateOf<MovieDetails?>(null) }
    var failed by remember(item.id) { mutableStateOf(false) }
    // Not keyed by item.id, so it survives a switch to the relocated copy; if that copy also
    // fails, no second relocation is tried and the page cannot bounce between copies.
    var relocated by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    LaunchedEffect(item.id) {
        movie = model.movie(item.id)
        failed = movie == null
        // Details failed: try once to relocate the title and reopen at the copy found.
        if (failed && !relocated) {
            relocated = true
            val survivor = model.relocate(item)
            if (survivor != null) {
                onRelocated(survivor)
                // Return here so the listing fallback below never runs; the page reopens at the
                // copy found instead.
                return@LaunchedEffect
            }
        }
        // Still failed: fall back to what the listing itself knows.
        if (failed) {
            // withoutDetails may return null too; then failed stays true and the plot area shows
            // the failure message.
            model.withoutDetails(item)?.let {
                movie = it
                failed = false
            }
        }
    }

    val backdrop = movie?.backdrop ?: item.poster
    // Both kind and id must match, since an id alone can be shared across kinds.
    val inList = ui.myList.any { it.kind == item.kind && it.id == item.id }

    val playFocus = remember { FocusRequester() }
    val watchInFocus = remember { FocusRequester() }

    val context = LocalContext.current
    val viewer = rememberViewerLanguage()
    val ready by TranslatedSubs.readyCodes.collectAsState()
    val trackPrefs = remember { TrackPrefsStore.load(context) }

    val version by model.versions.version.collectAsState()
    val browse by model.browse.collectAsState()
    var probing by remember(item.id) { mutableStateOf(false) }
    val check =
        remember(version, browse, item.id, viewer) {
            if (viewer == null) TitleCheck.Unknown
            else model.translateCheck(item, null, trackPrefs)
        }
    val translateInto =
        TranslateRules.warmStart(
            trackPrefs,
            TranslateRules.effectivePick(model.trackPick(item), ready),
            ready,
        )

    LaunchedEffect(item.id) { model.opened(item) }

    // After a short wait, probe the versions for subtitles; with a viewer language,
    // probe for translation too and show the probing state meanwhile.
    LaunchedEffect(item.id, viewer != null) {
        // The probes only start if the page stays open this long; leaving sooner cancels the
        // effect before any probing.
        delay(1500)
        model.probeVersions(item, null, VersionProbes.Mode.FOR_SUBTITLES, trackPrefs)
        if (viewer == null) return@LaunchedEffect
        // The finally block also resets probing when the effect is cancelled mid-probe by leaving
        // or by a change of key.
        probing = true
        try {
            model.probeVersions(item, null, VersionProbes.Mode.FOR_TRANSLATION, trackPrefs)
        } finally {
            probing = false
        }
    }

    // Warm translation for this page only while the verdict says it is worth it.
    LaunchedEffect(item.id, translateInto, check.verdict) {
        val warm = TranslatedSubs.pageWarm(context)
        if (check.verdict?.let { PageWarm.shouldWarm(translateInto, it) } == true) {
            warm.want(translateInto!!, "title page")
        } else warm.leave()
    }

    // The warm effect above only calls leave() when its verdict changes, so leaving the page must
    // release the warm here and clear the narration.
    DisposableEffect(item.id) {
        onDispose {
            TranslatedSubs.pageWarm(context).leave()
        }
    }

    // Explain, once, why a title can't be translated.
    var explain by remember { mutableStateOf(false) }
    // Keyed on the boolean, so this reruns only when the Cant status flips, not on every new
    // check; onCant decides whether the explanation was already seen.
    LaunchedEffect(check is TitleCheck.Cant) {
        if (check is TitleCheck.Cant && TranslateExplainer.onCant(explainerSeen(context), viewer?.code)) {
            explain = true
        }
    }

    val target =
        remember(item.id, item.title, item.year) {
            SubsTarget.Film(FilmKey.movie(item.id, item.title, item.year))
        }
    PageSubsTarget(desk, target) {
        val current = model.trackPick(item)
        // Copies the existing pick so only the subtitle choice changes; other saved choices for
        // the title are kept.
        model.saveTrackPick(item, (current ?: TrackPick()).copy(text = TrackKey.own(it)))
    }
    var subsOpen by remember { mutableStateOf(false) }
    // Registered after the page-level handler, so while the subtitle card is open Back closes the
    // card instead of leaving the page.
    BackHandler(enabled = subsOpen) { subsOpen = false }
    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        AsyncImage(
            model = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.35f),
            contentScale = ContentScale.Crop,
        )
        // Text sits on the left; let a wide backdrop show on the right.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Palette.bg,
                        Palette.bg.copy(alpha = 0.85f),
                        Color.Transparent,
                    )
                )
            )
        )

        Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 36.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = item.poster,
                    contentDescription = null,
                    modifier = Modifier.size(150.dp, 225.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(28.dp))
                Column(Modifier.width(560.dp)) {
                    Text(
                        item.title,
                        color = Palette.text,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // Durations of zero or less are dropped. 5400 s gives "1h 30m" and 3599 s
                    // gives "0h 59m". A rating of 7.0 gives "★ 7.0", formatted in the default
                    // locale, so the decimal separator may be a comma. The details rating wins
                    // over the listing's.
                    val meta =
                        listOfNotNull(
                            item.year,
                            movie
                                ?.durationSecs
                                ?.takeIf { it > 0 }
                                ?.let { "${it / 3600}h ${it / 60 % 60}m" },
                            (movie?.rating ?: item.rating)?.let {
                                "★ " + String.format("%.1f", it)
                            },
                            movie?.genre?.takeIf { it.isNotBlank() },
                        )
                    // True only while details are still loading; the meta row and plot block are
                    // then drawn empty instead of being left out.
                    val bare = movie == null && !failed
                    val watched = remember(ui.progress, ui.watched, item.id) { model.filmWatched(item) }
                    if (meta.isNotEmpty() || bare || watched)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                meta.joinToString("   ·   "),
                                color = Palette.dim,
                                fontSize = 13.sp,
                            )
                            if (watched) {
                                if (meta.isNotEmpty()) Spacer(Modifier.width(12.dp))
                                MarkedText(Mark.CHECK, "Watched", size = 13.sp, tint = Palette.accent)
                            }
                        }

                    val line =
                        movie?.plot ?: if (failed) "Couldn't load details." else ""
                    if (line.isNotBlank() || bare) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            line,
                            color = Palette.text,
                            fontSize = 14.sp,
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(8.dp))
                    }

                    movie
                        ?.cast
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                "Starring $it",
                                color = Palette.dim,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    movie
                        ?.director
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                "Directed by $it",
                                color = Palette.dim,
                                fontSize = 13.sp,
                                maxLines = 1,
                            )
                        }

                    Spacer(Modifier.height(16.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The play buttons appear only once details exist, since playback needs
                        // them.
                        movie?.let { d ->
                            // Mid-film (a minute in, not finished) → offer a resume.
                            // Otherwise it's a plain Play.
                            val progress =
                                model.movieProgress(item.id)?.takeIf {
                                    // 60_000 ms is one minute; a shorter or finished watch gets a
                                    // plain Play that starts from the beginning.
                                    it.positionMs > 60_000 && !it.finished
                                }
                            val play: (Long) -> Unit =
                                PlayMovieSwap(context, model, item, viewer, onRelocated, d, onPlay, translateInto)
                            val label = if (progress != null) "Resume from ${clock(progress.positionMs)}" else "Play"
                            Box(Modifier.focusRequester(playFocus)) {
                                ActionButton(label, primary = true, glyph = Mark.PLAY) {
                                    seekToEntry(play, progress)
                                }
                            }
                            // Start over is offered only next to a resume button, since plain Play
                            // already starts at zero.
                            if (progress != null)
                                ActionButton("Start over", primary = false) {
                                    play(0L)
                                }
                        }
                        VersionChip(model, item, onSwitch = { onRelocated(it.item) })
                        ActionButton(
                            if (inList) "In My List" else "Add to My List",
                            primary = false,
                            glyph = if (inList) Mark.CHECK else null,
                        ) { model.toggleMyList(item) }
                        ActionButton(
                            if (watched) "Mark as unwatched" else "Mark as watched",
                            primary = false,
                        ) { toggleFilmWatched(model, item, watched) }
                    }

                    // Own subtitles for this title, only with a desk and a phone link.
                    if (desk != null && link != null) {
                        Spacer(Modifier.height(10.dp))
                        ActionButton(pageSubsLabel(desk, target), primary = false) {
                            subsOpen = !subsOpen
                        }
                    }

                    // Nothing is drawn when there is no viewer language.
                    if (viewer != null)
                        TranslateLine(
                            check,
                            probing,
                            viewer,
                            plays = translateInto != null,
                            Modifier.padding(top = 18.dp),
                        ) {
                            WatchInButton(viewer, Modifier.focusRequester(watchInFocus)) { TranslateNav.open(item.kind, item.id) }
                        }
                }
            }
        }

        PlayerPhoneCard(
            link,
            subsOpen,
            {
                subsOpen = false
            },
            { notice -> AppNotice.show(notice) },
            Modifier.align(Alignment.BottomEnd),
            "#vod",
        )
    }
    if (explain && viewer != null)
        TranslateExplainerDialog(
            viewer,
            { explain = false },
            {
                TranslateNav.open(item.kind, item.id)
            },
        )

    // Back from the translate page for this title: focus the translate line once;
    // otherwise, or if that fails, focus Play.
    LaunchedEffect(movie != null) {
        // Gives the buttons a frame to attach; requestFocus throws on a requester that is not
        // attached yet, hence the runCatching guards.
        delay(150)
        if (TranslateNav.cameFrom == item.id) {
            // Cleared at once so returning to this page later does not steal focus to the
            // translate line again.
            TranslateNav.cameFrom = null
            if (runCatching { watchInFocus.requestFocus() }.isFailure)
                runCatching { playFocus.requestFocus() }
        } else runCatching { playFocus.requestFocus() }
    }
}

private fun setDetails(d: MutableState<MovieDetails?>, value: MovieDetails) {
    d.value = value
}

private fun selectedIndexOf(s: State<Int>): Int {
    return s.value
}

private fun countOf(c: State<Int>): Int {
    return c.value
}

private fun setHold(hold: MutableState<VodHold>, value: VodHold) {
    hold.value = value
}

private fun readFlag78(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag79(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun movieDetailsOf(d: MutableState<MovieDetails?>): MovieDetails? {
    return d.value
}

private fun detailsVodState(v: State<VodState>): VodState {
    return v.value
}

private fun detailsCatalogs(v: State<Map<VodKind, VodCatalog>>): Map<VodKind, VodCatalog> {
    return v.value
}

private fun readFlag81(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag82(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFlag92(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag93(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun selectedKeys(s: State<Set<String>>): Set<String> {
    return s.value
}

private fun readFlag102(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag103(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFlag109(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag110(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun gridVodState(v: State<VodState>): VodState {
    return v.value
}

private fun gridCatalogs(c: State<Map<VodKind, VodCatalog>>): Map<VodKind, VodCatalog> {
    return c.value
}

/** Plays a movie, first switching to a subtitled or translated copy when one is offered. */
internal fun playMovieSwap(
    ctx: Context,
    vodModel: VodModel,
    item: VodItem,
    mt: MtLanguage?,
    onRelocated: (VodItem) -> Unit,
    d: MovieDetails,
    onPlay: (VodPlay) -> Unit,
    translateInto: String?,
    startPositionMs: Long
) {
    // Prefs are read fresh on each play, so a track choice changed since the last play takes
    // effect here.
    val prefs: TrackPrefs = TrackPrefsStore.load(ctx)
    // A subtitled copy is always tried first; translation is only tried when no subtitled copy is
    // returned and a language is picked.
    val switched: VersionProbes.Swap? = vodModel.subtitleSwap(
        item,
        null,
        prefs
    ) ?: mt?.let {
        // No subtitled copy: try an on-device translation into the picked language.
        vodModel.translateSwap(item, null, prefs, translateInto != null, it.name)
    }
    val swapExt = switched?.ext
    // Both the swap and its ext must be present; a swap without an ext falls through and plays the
    // original item unchanged.
    if (switched != null && swapExt != null) {
        // A swapped copy exists: take it, rebind the screen to it and play it.
        val resolvedItem = switched.copy.item
        // The swap is committed before onRelocated, so anything onRelocated reads from vodModel
        // already sees the swapped copy.
        vodModel.takeSwap(item, switched, prefs)
        onRelocated(resolvedItem)
        // The cached duration of the swapped copy wins over the original's, since the two copies
        // may differ in length. Example: 5400 seconds gives 5,400,000 ms.
        val swapDurationMs = (vodModel.cachedMovie(resolvedItem.id)?.durationSecs ?: d.durationSecs) * 1000L
        onPlay(
            VodPlay(
                resolvedItem,
                resolvedItem.title,
                listOfNotNull(resolvedItem.year).joinToString(),
                vodModel.movieUrl(resolvedItem.id, swapExt),
                swapExt,
                startPositionMs,
                swapDurationMs,
                notice = switched.notice
            )
        )
    } else {
        // No swap: play this item as-is.
        onPlay(
            VodPlay(
                item,
                item.title,
                listOfNotNull(item.year).joinToString(),
                vodModel.movieUrl(item.id, d.ext),
                d.ext,
                startPositionMs,
                (d.durationSecs * 1000L)
            )
        )
    }
}

/** Seek to the saved position of the entry, or to the start when there is none. */
private fun seekToEntry(vod: (Long) -> Unit, resume: WatchEntry?) {
    // A null entry starts at 0 ms, the same as a saved position of zero.
    vod.invoke(resume?.positionMs ?: 0L)
}

/** Flip the film’s watched flag. */
private fun toggleFilmWatched(vodModel: VodModel, item: VodItem, watched: Boolean) {
    // The stored flag becomes the opposite of the watched value passed in, so passing a stale
    // value writes the wrong state.
    vodModel.markFilm(item, !watched)
}
