package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.vod.TranslateRows

import kotlinx.coroutines.delay

// This file holds a slice of the VodScreens top-level declarations: the VodGridScreen
// composable, which lays out a category's header, translation chip and poster grid.
// Members declared in other parts and used here:
//   private fun onTranslateToggle(nav: VodNav, category: VodCategory, state: MutableState<Boolean>, on: Boolean)
//   @Composable private fun TranslateFilterChip(language: MtLanguage, total: Int, on: Boolean, summary: String?, onToggle: (Boolean) -> Unit)
//   private fun noun(kind: VodKind): String
//   private fun vodGridContent(pair: Pair<List<VodItem>, List<VodItem>>?, list: List<VodItem>, language: MtLanguage?, first: VodItem?, requester: FocusRequester, nav: VodNav, category: VodCategory, model: VodModel, onOpen: (VodItem) -> Unit, catalog: VodCatalog?, hold: MutableState<VodHold?>): LazyGridScope.() -> Unit

/** Width of poster tiles in the VOD grids. */
private val VOD_POSTER_W = 118.dp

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
    val focusRequesters = remember { FocusRequester() }
    // Matches the tile key "${kind}${id}" remembered in nav.gridFocus for this category; when
    // nothing matches, or the remembered tile is filtered out, focus falls back to the first item,
    // and to null on an empty grid.
    val initialFocusRequester = items.firstOrNull { "${it.kind}${it.id}" == nav.gridFocus[category.id]?.let { k -> k } } ?: items.firstOrNull()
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
                    if (isAll) "${allItems.size} ${noun(category.kind)} loaded, newest first"
                    else "${allItems.size} titles, newest first",
                    color = Palette.dim, fontSize = 13.sp,
                )
            }
            if (language != null) {
                val summary = translateRows?.let { "${it.first.size} ready  ·  ${it.second.size} likely" }
                TranslateFilterChip(language, allItems.size, translateOn.value, summary) {
                    onTranslateToggle(nav, category, translateOn, it)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Back to the top row when the filter flips.
        LaunchedEffect(filterActive) {
            // The jump only happens when the grid is scrolled, so the first composition with the
            // filter does not trigger a scroll.
            if (gridState.firstVisibleItemIndex > 0) gridState.scrollToItem(0)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = VOD_POSTER_W + 12.dp),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            state = nav.grid(category.id),
            content = vodGridContent(translateRows, allItems, language, initialFocusRequester, focusRequesters, nav, category, model, onOpen, catalog, hold),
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
        runCatching { focusRequesters.requestFocus() }
    }
}
