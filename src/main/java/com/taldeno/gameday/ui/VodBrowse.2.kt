package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.tracks.translate.MtLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        if (it.isFocused) {
            nav.setFocusKey(slotKey)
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
    // Entries are matched by resumeKey rather than identity. If the entry is not found, index is
    // -1, so the neighbour lookup tries index 0 and then -2 (null).
    val index = resumeEntries.indexOfFirst { resumeKey(it) == resumeKey(entry) }
    // Focus goes to the next card, or the previous one, once this entry leaves the row.
    val neighbour = resumeEntries.getOrNull(index + 1) ?: resumeEntries.getOrNull(index - 1)
    // The key uses the same "resume|" prefix as the resume row's slots, so the restored focus
    // lands on that card's requester.
    val neighbourKey = neighbour?.let { "resume|${resumeKey(it)}" }
    hold.value = VodHold(
        entry.item.title,
        listOf(
            HoldChoice(
                "Remove from Continue watching",
                "Your place is kept. It's back when you play it.",
            ) {
                // The focus key is set before the removal, so the key already names the surviving
                // card when the row recomposes without this entry.
                nav.setFocusKey(neighbourKey ?: fallbackKey)
                removeWithUndo(model, entry)
                // The bump forces the entry lists to be re-read, because the removal itself
                // changes no Compose state seen here.
                bump.intValue += 1
            },
            HoldChoice("Mark as watched") {
                // markWatched is a suspend call, so it runs in the scope. The focus key and bump
                // follow the same order as removal, all inside the coroutine.
                scope.launch {
                    nav.setFocusKey(neighbourKey ?: fallbackKey)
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

private fun LazyListScope.homeRows(
    resumeEntries: List<WatchEntry>,
    myEntries: List<WatchEntry>,
    lang: MtLanguage?,
    kind: VodKind,
    catalog: VodCatalog?,
    ordered: List<Pair<String, VodCategory>>,
    nav: VodNav,
    openCategory: String?,
    heroPick: MutableState<HeroPick?>,
    resumeFocusKey: String?,
    model: VodModel,
    scope: kotlinx.coroutines.CoroutineScope,
    openResume: (WatchEntry) -> Unit,
    requestFocus: FocusRequester,
    bump: MutableIntState,
    hold: MutableState<VodHold?>,
    enterColumn: (HeroPick) -> Unit,
    playHero: (HeroPick) -> Unit,
    toggleMyList: (HeroPick) -> Unit,
    watchIn: State<Boolean>,
    titles: List<VodTitle>,
    onOpenCategories: () -> Unit,
) {
    // Optional rows are only added when they have content, so their keys are absent rather than
    // empty. Keys stay stable so the list keeps scroll and focus across recompositions.
    if (resumeEntries.isNotEmpty()) {
        item(key = "resume") {
            resumeRow(nav, kind, resumeEntries, openCategory, heroPick, catalog,
                resumeFocusKey, model, scope, openResume, requestFocus, bump, hold)
        }
    }
    if (myEntries.isNotEmpty()) {
        item(key = "mylist") {
            myListRow(nav, kind, myEntries, catalog, openCategory, heroPick,
                enterColumn, model, playHero, requestFocus, hold)
        }
    }
    // The Watch in row exists only when a translation language is set.
    if (lang != null) {
        item(key = "watchin") {
            watchInRow(kind, model, nav, lang, catalog, openCategory, heroPick,
                playHero, toggleMyList, watchIn, requestFocus)
        }
    }
    item(key = "new") {
        newRow(catalog, kind, model, nav, openCategory, heroPick, playHero, enterColumn,
            requestFocus, hold)
    }
    item(key = "top") {
        topRow(catalog, kind, model, nav, openCategory, heroPick, playHero, enterColumn,
            requestFocus, hold)
    }
    // Series rows come from the catalog's genres; until those are loaded a waiting row stands in.
    // Other kinds get one row per category.
    when (kind) {
        VodKind.SERIES -> {
            val genres = catalog?.genres
            // A null genres map means the genres are not loaded yet. An empty map yields no genre
            // rows and no waiting row.
            if (genres == null) {
                item(key = "g:wait") {
                    genresWaitRow(kind, model, nav, openCategory, heroPick, playHero, requestFocus)
                }
            } else {
                // Each row key embeds the genre, so genre names must be unique among rows or
                // LazyList keys would clash.
                genres.forEach { (genre, items) ->
                    item(key = "g:$genre") {
                        genreRow(genre, items, kind, model, nav, openCategory, heroPick, playHero,
                            enterColumn, requestFocus)
                    }
                }
            }
        }
        else -> ordered.forEach { (name, category) ->
            item(key = "g:${category.id}") {
                categoryRow(category, model, catalog, name, kind, nav, openCategory, heroPick,
                    playHero, toggleMyList, enterColumn, requestFocus, hold)
            }
        }
    }
    // The categories row is always last, after every genre or category row.
    item(key = "categories") {
        categoriesRow(titles, kind, onOpenCategories, openCategory, requestFocus, nav, heroPick)
    }
}

/** The entry to play for a hero pick: the most recently updated progress among its copies
 *  (films only once past the first minute and not finished), or a fresh start. */
internal fun playEntry(model: VodModel, h: HeroPick): WatchEntry {
    // With no title, the pick's own item is its only copy.
    val copies = h.title?.copies?.map { it.item } ?: listOf(h.item)
    val resumable = copies.mapNotNull { c ->
        if (c.kind == VodKind.MOVIE) model.movieProgress(c.id)
            ?.takeIf { it.positionMs > 60_000L && !it.finished }
        else model.seriesProgress(c.id)
    }
    // The newest updatedAt wins across copies. With nothing resumable, a film starts from "m:<id>"
    // and a series from "e:start", both using the bare item.
    return resumable.maxByOrNull { it.updatedAt }
        ?: WatchEntry(if (h.item.kind == VodKind.MOVIE) "m:${h.item.id}" else "e:start", h.item.bare())
}

/** The hold menu for a film: a single choice that toggles its watched state. */
internal fun filmMenu(model: VodModel, item: VodItem): VodHold {
    // The watched state is read once when the menu is built, so the label, the toggle and the
    // notice all reflect that snapshot even if the state changes while the menu is open.
    val watched = model.filmWatched(item)
    return VodHold(
        item.title,
        listOf(
            HoldChoice(if (watched) "Mark as unwatched" else "Mark as watched") {
                model.markFilm(item, !watched)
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
    // The token returned by the removal is captured so that the notice's action can restore
    // exactly this entry.
    val undo = model.removeFromContinue(e)
    // The notice shows for 5000 ms, double the watched-toggle notice, which leaves time to reach
    // the undo.
    AppNotice.show(
        Notice(FeedCopy.REMOVED),
        5000,
    ) { model.undoRemove(undo) }
}

/** Heading above a home row. */
@Composable internal fun RowTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 40.dp, top = 6.dp),
        color = Palette.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
