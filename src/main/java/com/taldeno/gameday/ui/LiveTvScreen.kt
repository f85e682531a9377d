/*
 * Builds the Live TV tab from model.state: a header, a rail of sources made by Rail.build, and a
 * list of the chosen source's channel rows. nav holds the chosen source, per-source focus spots,
 * the focus area and the scroll states. Focus callbacks write to nav, and the next composition
 * resolves the source and rows again from it. OK on a row hands the player-mapped row list and the
 * row's index to onPlay. CountryRows is a plain holder for one country's rows.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.lineup.Rail
import com.taldeno.gameday.lineup.RailRow

/** The rows of one country's channels, as last opened on the TV tab. */
class CountryRows(val country: String, val rows: List<ListRow>)

/**
 * The Live TV tab: the rail of sources on the left, the chosen source's channels on the right.
 * Focusing a source shows its list; OK on a channel plays the list from it. Focus spots, scroll
 * positions and the chosen source are kept in [nav].
 */
@Composable
fun LiveTvScreen(
    model: LiveTvModel,
    nav: LiveTvNav,
    onPlay: (List<LiveChannel>, Int) -> Unit,
    onSection: (Section) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    cog: CogReturn,
) {
    val state by model.state.collectAsState()
    val headerCog = rememberHeaderCog(cog)
    /**
     * Looks up a single channel by id through the list-based model.channels and gives null when
     * nothing comes back. A fresh lambda is made on every composition, but the rail below is not
     * keyed on it.
     */
    val byId = { id: Long -> model.channels(listOf(id)).firstOrNull() }
    /**
     * Rebuilt only when the model state or nav.otherOpen changes. The grouped-channel lookup is
     * passed in as a function reference.
     */
    val rail = remember(state, nav.otherOpen) {
        Rail.build(state.lineup, state, byId, otherOpen = nav.otherOpen, groupChannels = model::channelsIn)
    }
    /**
     * Resolved on every composition rather than remembered. A focus change that writes nav.source
     * therefore shows the new source's list at the next composition.
     */
    val source = Rail.resolve(rail, nav.source, nav.sourceIndex)
    val rows = remember(source, state) { model.rows(source, state) }
    /**
     * Mapped in the same order as rows, so the index a row passes to onPlay picks that same row's
     * channel.
     */
    val channels = remember(rows) { rows.map { it.forPlayer() } }
    /**
     * listFocus is attached to one row of the channel list, and railFocus to the rail card of the
     * current source. Clicking a rail card uses listFocus to move focus right, and the closing
     * effect chooses between the two.
     */
    val listFocus = remember { FocusRequester() }
    val railFocus = remember { FocusRequester() }

    /**
     * Keyed on Unit, so it asks the model to load once each time the screen enters composition.
     */
    LaunchedEffect(Unit) { model.ensureLoaded() }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TabHeader(
            modifier = Modifier.fillMaxWidth().padding(horizontal = HomeGutter, vertical = 18.dp),
            start = { HomeMark(selected = false, onClick = { onSection(Section.HOME) }) },
            centre = { HeaderTabs(Section.LIVE_TV, onSection, onSearch, headerCog) },
            end = { HeaderEnd(onSettings, headerCog) },
        )
        Row(Modifier.fillMaxSize().padding(start = HomeGutter)) {
            LazyColumn(
                state = nav.rail,
                modifier = Modifier.width(260.dp).fillMaxHeight(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keyed by row.key so rail items keep their identity when the rail is rebuilt from
                // new state. Clicking a source card requests list focus. requestFocus throws while
                // no list row holds listFocus, for example on an empty list, and runCatching
                // discards that.
                itemsIndexed(rail, key = { _, row -> row.key }) { i, row ->
                    when (row) {
                        is RailRow.Item -> HomeCard(
                            (if (row.source == source) Modifier.focusRequester(railFocus) else Modifier)
                                .onFocusChanged {
                                    // Focusing a source shows its list at once.
                                    if (it.isFocused) {
                                        nav.source = row.source
                                        // i counts every rail entry, headers and notes included,
                                        // not just sources.
                                        nav.sourceIndex = i
                                        nav.area = TvFocus.RAIL
                                    }
                                },
                            240.dp,
                            40.dp,
                            { runCatching { listFocus.requestFocus() } },
                        ) {
                            Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(row.label, Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                row.count?.let { Text("$it", color = Palette.dim, fontSize = 12.sp) }
                            }
                        }
                        is RailRow.Header -> Text(row.label, Modifier.padding(start = 12.dp, top = 12.dp), color = Palette.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        is RailRow.Note -> Text(row.label, Modifier.padding(start = 12.dp), color = Palette.dim, fontSize = 11.sp)
                        else -> Unit
                    }
                }
            }
            Spacer(Modifier.width(24.dp))
            // The message sits between the rail and the list. The list below is still composed,
            // just with no rows. Before state.loaded it reads as loading, and after that as empty.
            if (rows.isEmpty()) {
                Text(
                    if (state.loaded) "Nothing here yet." else "Tuning in to your channels…",
                    Modifier.padding(top = 16.dp),
                    color = Palette.dim,
                    fontSize = 15.sp,
                )
            }
            // The scroll state is fetched from nav by the source's key rather than remembered
            // here.
            LazyColumn(
                state = nav.list(source.key),
                contentPadding = PaddingValues(vertical = 8.dp, horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(rows, key = { _, row -> row.key }) { i, row ->
                    val spot = nav.spots[source.key]
                    // The saved spot for this source decides which row holds listFocus. With rows
                    // a, b, c and a spot on b, row 1 holds it; with no spot, row 0 does. A spot
                    // whose key is no longer among the rows leaves no row holding it.
                    val first = spot?.key == row.key || (spot == null && i == 0)
                    HomeCard(
                        (if (first) Modifier.focusRequester(listFocus) else Modifier)
                            .onFocusChanged {
                                if (it.isFocused) {
                                    // Each focused row records its key and index for this source,
                                    // replacing the previous spot. It also marks the list as the
                                    // focus area for the closing effect.
                                    nav.spots[source.key] = Spot(row.key, i)
                                    nav.area = TvFocus.LIST
                                }
                            },
                        720.dp,
                        56.dp,
                        { onPlay(channels, i) },
                    ) {
                        Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            LogoTile(row.logo, width = 48.dp, height = 32.dp)
                            Spacer(Modifier.width(14.dp))
                            Text(row.name, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The star shows when the row's isFavorite check passes against the
                            // current favourites taken as a set.
                            if (row.isFavorite(state.favorites.toSet())) Text("★", color = Palette.accent, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }

    // Back on the tab, focus returns to where it was: the list or the rail.
    LaunchedEffect(rows.isNotEmpty()) {
        // Keyed on whether rows exist, so it runs on entry and again whenever the list turns from
        // empty to filled or back. An empty list always sends focus to the rail, even if the list
        // held it last.
        requestSoon(if (nav.area == TvFocus.LIST && rows.isNotEmpty()) listFocus else railFocus)
    }
}
