/*
 * Builds the series detail page. ShowDetailsScreen loads the series, relocating the show once on
 * failure, and shows the title with a loading or error line until seasons exist. ShowPage then
 * lays out the hero text, a rail of seasons and the picked season's episodes. Shared MutableState
 * holders (picked, railFocus, focusedEp, openList, menu, menuFrom) are passed into the small
 * SeasonRow… and EpisodeRow… function objects, and LaunchedEffects react to them to move focus,
 * report the focused episode and probe versions. Plays go through showDetailsScreenPlay, which may
 * switch to another copy of the show first.
 */
package com.taldeno.gameday.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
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
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.own.EpisodeRef
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.ShowKey
import com.taldeno.gameday.tracks.own.SubsTarget
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateRules
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.ContinueRules
import com.taldeno.gameday.vod.VersionProbes
import kotlinx.coroutines.delay

/** What a held season row asks for ([SeasonRailItem]): rewinding a watched season, or the season menu. */
internal enum class Menu { REWIND, SEASON }

/**
 * The show page: the show's hero, a rail of its seasons and the picked season's episodes. Details
 * that fail to load relocate the show once ([VodModel.relocate] → [onRelocated]).
 */
@Composable
fun ShowDetailsScreen(
    item: VodItem,
    model: VodModel,
    onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    onBack: () -> Unit,
    desk: OwnSubsDesk?,
    link: PhoneHopperLink?,
) {
    // seriesNow gives an immediate value, possibly null. The effect below replaces it with the
    // result of the suspending series call.
    var series by remember(item.id) { mutableStateOf(model.seriesNow(item.id)) }
    // This is set only once loading has finished; until then a null series shows the tuning-in
    // line rather than the error.
    var failed by remember(item.id) { mutableStateOf(false) }
    // Not keyed by id: a relocated copy that fails too is not relocated again.
    var relocated by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    // The effect reruns when the id changes; model.opened is reported before the load starts.
    LaunchedEffect(item.id) {
        model.opened(item)
        series = model.series(item.id)
        // On the first failure the show is relocated. If relocate yields a copy, the caller gets
        // it and the effect stops without setting failed, so the page stays on tuning in. If
        // relocate gives null, or a relocation already happened, failed records the miss.
        if (series == null && !relocated) {
            relocated = true
            model.relocate(item)?.let {
                onRelocated(it)
                return@LaunchedEffect
            }
        }
        failed = series == null
    }
    val context = LocalContext.current
    // This is tied to item.id, so a warm disposable is created for each shown id and is disposed
    // when the id changes or the page leaves.
    DisposableEffect(item.id) { ShowPageWarmDisposable(context) }

    val s = series
    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        AsyncImage(
            model = s?.backdrop ?: item.backdrop ?: item.poster,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.3f),
            contentScale = ContentScale.Crop,
        )
        // The gradient keeps the left side, under the text, nearly opaque and fades to clear on
        // the right.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(Palette.bg, Palette.bg.copy(alpha = 0.85f), Color.Transparent))
            )
        )
        // A loaded series with no seasons also lands here; because s is not null, it shows the
        // error line rather than tuning in.
        if (s == null || s.seasons.isEmpty()) {
            Column(Modifier.padding(horizontal = 56.dp, vertical = 36.dp)) {
                Text(item.title, color = Palette.text, fontSize = ShowType.TITLE.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))
                if (failed || s != null) Text("Couldn't load this show.", color = Palette.dim, fontSize = ShowType.BODY.sp)
                else TuningIn("Tuning in to ${item.title}")
            }
        } else {
            ShowPage(item, s, model, onPlay, onRelocated, desk, link)
        }
    }
}

/** The loaded page. State types follow the page's lifted lambdas (SeasonRow…, EpisodeRow…). */
@Composable
private fun ShowPage(
    item: VodItem,
    s: SeriesDetails,
    model: VodModel,
    onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    desk: OwnSubsDesk?,
    link: PhoneHopperLink?,
) {
    val ui by model.state.collectAsState()
    val context = LocalContext.current
    val seasons = s.seasons
    // Episodes of every season are flattened in map order; start, the subtitle target, menus and
    // plays all read this flat list.
    val all = remember(s) { seasons.values.flatten() }
    // The saved place first, then the latest progress, then the first season.
    val place = remember(item.id) { model.showPlace(item.id) }
    val resume = remember(item.id) { model.seriesProgress(item.id) }
    // The result is keyed by s, while place and resume are read once per id. For example, with no
    // saved place and progress on S2E3, start is S2E3, so the rail and the list open on season 2.
    val start = remember(s) {
        all.firstOrNull { it.id == place?.focused }
            ?: all.firstOrNull { it.id == resume?.episodeId }
            ?: seasons[place?.season]?.firstOrNull()
            ?: all.first()
    }
    // picked, railFocus and focusedEp restart from start whenever a new SeriesDetails arrives.
    // picked is the listed season, railFocus the last focused rail row, and focusedEp the last
    // focused episode.
    val picked = remember(s) { mutableStateOf(start.season) }
    val railFocus = remember(s) { mutableStateOf(start.season) }
    val focusedEp = remember(s) { mutableStateOf(start) }
    // This is a one-shot signal: SeasonRowPick sets it, and the effect below clears it after
    // moving focus.
    val openList = remember { mutableStateOf(false) }
    // This records where the open menu was raised, so focus can return there when it closes; it
    // starts at the list.
    val menuFrom = remember { mutableStateOf(ShowArea.LIST) }
    val menu = remember { mutableStateOf<VodHold?>(null) }
    // Each target lends one FocusRequester to whichever row currently holds it (see holding), so
    // focus can be sent to a row without knowing which composable it is.
    val railTarget = remember { ShowTarget() }
    val listTarget = remember { ShowTarget() }

    val viewer = rememberViewerLanguage()
    val ready by TranslatedSubs.readyCodes.collectAsState()
    val trackPrefs = remember { TrackPrefsStore.load(context) }
    // TranslateRules computes this from the saved prefs, the show's effective track pick and the
    // codes TranslatedSubs reports ready. It is recomputed whenever ready changes.
    val translateInto =
        TranslateRules.warmStart(trackPrefs, TranslateRules.effectivePick(model.trackPick(item), ready), ready)

    // Each newly focused episode is reported to the model; the effect restarts on every change.
    LaunchedEffect(focusedEp.value) { model.focusEpisode(item.id, focusedEp.value) }
    // As on the film page: after a short stay on an episode its versions are probed for subtitles,
    // and for translation with a viewer language, so that a play can swap copies.
    LaunchedEffect(focusedEp.value, viewer != null) {
        // Moving focus cancels the delay, so only an episode focused for 1.5 s is probed. For
        // example, scrolling quickly past five episodes probes only the last one.
        delay(1500)
        model.probeVersions(item, focusedEp.value, VersionProbes.Mode.FOR_SUBTITLES, trackPrefs)
        if (viewer != null) model.probeVersions(item, focusedEp.value, VersionProbes.Mode.FOR_TRANSLATION, trackPrefs)
    }
    // A picked season opens its list: focus lands on its first episode unless one of it is focused.
    LaunchedEffect(openList.value) {
        // openList turning false also relaunches this effect, which then does nothing.
        if (!openList.value) return@LaunchedEffect
        val eps = seasons[picked.value].orEmpty()
        // The focused episode is kept if it belongs to the picked season. Otherwise focus moves to
        // that season's first episode, or stays as it is if the season is empty.
        if (focusedEp.value !in eps) eps.firstOrNull()?.let { focusedEp.value = it }
        focusSoon(listTarget)
        // Clearing the flag lets the next pick set it from false to true and relaunch the effect.
        openList.value = false
    }
    // On arrival and whenever a menu closes, focus goes back to where it was opened.
    LaunchedEffect(menu.value == null) {
        // This is keyed on whether a menu is open, so it runs at first composition and each time a
        // menu closes; opening a menu relaunches it with nothing to do.
        if (menu.value == null) focusSoon(if (menuFrom.value == ShowArea.RAIL) railTarget else listTarget)
    }
    // Dismissing the hold menu clears menu, which triggers the focus return above.
    menu.value?.let { h -> HoldMenu(h.title, h.choices) { menu.value = null } }

    // This is keyed by picked.value, so the subtitle target follows the picked season.
    val target = remember(item.id, s, picked.value) {
        SubsTarget.Show(
            ShowKey(item.title, item.year.orEmpty(), all.map { EpisodeRef(it.id, it.season, it.number, it.title) }),
            picked.value,
        )
    }
    // A chosen own subtitle is saved as the text track of the show's pick, keeping the other
    // fields of an existing pick or starting from a blank TrackPick.
    PageSubsTarget(desk, target) {
        model.saveTrackPick(item, (model.trackPick(item) ?: TrackPick()).copy(text = TrackKey.own(it)))
    }
    val phoneCard = remember { mutableStateOf(false) }
    // While the phone card is up, Back closes it. This handler is composed after
    // ShowDetailsScreen's, so it takes precedence while enabled.
    BackHandler(enabled = phoneCard.value) { phoneCard.value = false }
    // An entry matches only when both its kind and its id agree with the item.
    val inList = ui.myList.any { it.kind == item.kind && it.id == item.id }

    Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 28.dp)) {
        Text(
            item.title,
            color = Palette.text,
            fontSize = ShowType.TITLE.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Null parts are dropped. For example, a 2021 show with 3 seasons and rating 7.46 reads
        // "2021 · 3 seasons · ★ 7.5", with the decimal sign taken from the default locale,
        // followed by the genre if it is not blank.
        val meta = listOfNotNull(
            item.year,
            if (seasons.size == 1) "1 season" else "${seasons.size} seasons",
            (s.rating ?: item.rating)?.let { "★ " + String.format("%.1f", it) },
            s.genre.takeIf { it.isNotBlank() },
        )
        Text(meta.joinToString("   ·   "), color = Palette.dim, fontSize = ShowType.MIN.sp)
        // The item's plot is used when the series plot is blank, and nothing is shown if both are
        // blank.
        s.plot.ifBlank { item.plot.orEmpty() }.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                modifier = Modifier.width(640.dp),
                color = Palette.text,
                fontSize = ShowType.SMALL.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton(
                if (inList) "In My List" else "Add to My List",
                primary = false,
                glyph = if (inList) Mark.CHECK else null,
            ) { model.toggleMyList(item) }
            // The button appears only when both the desk and the phone link exist; the call
            // returns a function, which is invoked in place.
            if (desk != null && link != null) ShowPageSubsButton(desk, target, phoneCard)()
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows are keyed by season number. Only the row matching railFocus holds
                // railTarget, and pressing right from any season row goes to whatever
                // listTarget.orDefault gives.
                items(seasons.keys.toList(), key = { it }) { n ->
                    SeasonRow(
                        s = n,
                        count = seasons[n].orEmpty().size,
                        isOpen = n == picked.value,
                        isWatching = n == resume?.season,
                        refs = holding(Modifier, railTarget, n == railFocus.value)
                            .focusProperties { right = listTarget.orDefault() }
                            .onFocusChanged(SeasonRowFocus(n, railFocus)),
                        onMenu = SeasonRowMenu(n, seasons, model, menuFrom, item, all, menu),
                        onPick = SeasonRowPick(n, model, item, picked, openList),
                    )
                }
            }
            Spacer(Modifier.width(24.dp))
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the picked season's episodes are listed, keyed by episode id. The row equal
                // to focusedEp holds listTarget, and pressing left goes to railTarget.orDefault.
                items(seasons[picked.value].orEmpty(), key = { it.id }) { ep ->
                    val p = ContinueRules.progressFor(ui.progress, item, ep)
                    // finished is cached for each episode and recomputed only when ui.progress,
                    // ui.watched or the episode id changes.
                    EpisodeRow(
                        ep = ep,
                        progress = p,
                        artUrl = ep.still ?: s.backdrop ?: item.poster,
                        refs = holding(Modifier, listTarget, ep == focusedEp.value)
                            .focusProperties { left = railTarget.orDefault() }
                            .onFocusChanged(EpisodeRowFocus(ep, focusedEp)),
                        finished = remember(ui.progress, ui.watched, ep.id) { model.episodeWatched(ep) },
                        onMenu = EpisodeRowMenu(ep, model, menuFrom, item, all, menu),
                        onPlay = EpisodeRowPlay(
                            ep, p, s, context, model, item, viewer, onRelocated, onPlay, translateInto,
                        ),
                    )
                }
            }
        }
    }
    // The card is emitted after the Column into the enclosing Box, so it draws above the page;
    // phoneCard decides whether it shows.
    PlayerPhoneCard(link, phoneCard.value, { phoneCard.value = false }, { AppNotice.show(it) }, Modifier, "#vod")
}

/** Focuses the row holding [target], retrying for a few frames while the row attaches. */
private suspend fun focusSoon(target: ShowTarget) {
    // There are ten tries 40 ms apart, about 400 ms in all; the loop stops at the first request
    // that returns true and otherwise ends quietly.
    repeat(10) {
        if (target.request()) return
        delay(40)
    }
}

/** Gives this row [target]'s requester while [held]; [ShowTarget.holders] counts the rows holding it. */
@Composable
internal fun holding(modifier: Modifier, target: ShowTarget, held: Boolean): Modifier {
    // The effect is keyed by target and held. While held, holders is raised once per effect run
    // and HoldingDisposable supplies the dispose; a row that is not held registers an empty
    // dispose.
    DisposableEffect(target, held) {
        if (held) {
            target.holders++
            HoldingDisposable(target)
        } else onDispose {}
    }
    // Only a held row attaches the shared requester; other rows get the modifier back unchanged.
    return if (held) modifier.focusRequester(target.requester) else modifier
}

/** One season in the rail: its number and episode count; the open season is filled. */
@Composable
internal fun SeasonRow(
    s: Int,
    count: Int,
    isOpen: Boolean,
    isWatching: Boolean,
    refs: Modifier,
    onMenu: () -> Unit,
    onPick: () -> Unit,
) {
    // A click picks the season and a long click opens its menu. A focused row inverts to text
    // colour, and the open season keeps the card colour when unfocused.
    Surface(
        onClick = onPick,
        onLongClick = onMenu,
        modifier = refs.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isOpen) Palette.card else Color.Transparent,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The play mark shows on the season that holds the series' latest progress.
            MarkedText(
                if (isWatching) Mark.PLAY else null,
                "Season $s",
                Modifier.weight(1f),
                size = ShowType.SEASON.sp,
                bold = if (isOpen) FontWeight.Bold else FontWeight.Medium,
            )
            Text("$count", fontSize = ShowType.SMALL.sp)
        }
    }
}

/** One episode: its still, "E n · title", length and plot, a progress bar, and a check once watched. */
@Composable
private fun EpisodeRow(
    ep: Episode,
    progress: WatchEntry?,
    artUrl: String?,
    refs: Modifier,
    finished: Boolean,
    onMenu: () -> Unit,
    onPlay: () -> Unit,
) {
    // The fixed 84 dp height matches the 140×84 box that holds the still.
    Surface(
        onClick = onPlay,
        onLongClick = onMenu,
        modifier = refs.fillMaxWidth().height(84.dp),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, focusedContainerColor = Palette.cardFocused),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.text), shape = RoundedCornerShape(8.dp)),
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(140.dp, 84.dp)) {
                AsyncImage(model = artUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Unfinished progress shows as a bar along the bottom of the still.
                if (progress != null && !finished && !progress.upNext)
                    // Entries flagged upNext get no bar, as finished episodes don't.
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Palette.dim.copy(alpha = .3f))) {
                        // The filled width is the entry's fraction; for example, 0.25 fills the
                        // first quarter of the still.
                        Box(Modifier.fillMaxWidth(progress.fraction).fillMaxHeight().background(Palette.accent))
                    }
            }
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight with fill = false lets the title shrink and ellipsize only as far as
                    // needed to keep the Watched mark in the row.
                    Text(
                        "E${ep.number}  ·  ${ep.title}",
                        modifier = Modifier.weight(1f, fill = false),
                        color = Palette.text,
                        fontSize = ShowType.EPISODE_TITLE.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (finished) {
                        Spacer(Modifier.width(10.dp))
                        MarkedText(Mark.CHECK, "Watched", size = ShowType.MIN.sp, tint = Palette.accent)
                    }
                }
                // The length uses whole minutes: 2700 s gives "45 min", and anything under 60 s
                // gives 0 and is left out.
                val length = (ep.durationSecs / 60).takeIf { it > 0 }?.let { "$it min" }
                val line = listOfNotNull(length, ep.plot.takeIf { it.isNotBlank() }).joinToString("  ·  ")
                // When there is neither a length nor a plot, the line is skipped.
                if (line.isNotEmpty())
                    Text(line, color = Palette.dim, fontSize = ShowType.MIN.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Opens season [n]'s hold menu: marks the whole season watched, or unwatched once it all is. */
internal fun showDetailsScreenSeasonMenu(
    seasons: Map<Int, List<Episode>>,
    model: VodModel,
    menuFrom: MutableState<ShowArea>,
    item: VodItem,
    all: List<Episode>,
    menu: MutableState<VodHold?>,
    n: Int,
) {
    val eps = seasons[n].orEmpty()
    // An empty season counts as not watched, so its menu offers marking it watched.
    val watched = eps.isNotEmpty() && eps.all(model::episodeWatched)
    // The rail is recorded as the origin before the menu opens, so focus returns to the season row
    // when it closes.
    menuFrom.value = ShowArea.RAIL
    menu.value = VodHold(
        "Season $n",
        listOf(
            HoldChoice(if (watched) "Mark season as unwatched" else "Mark season as watched") {
                // The flag passed is the opposite of the state read when the menu opened, not at
                // the tap; all goes along with the season's episodes.
                model.markEpisodes(item, eps, all, !watched)
                AppNotice.show(Notice(if (watched) "Marked as unwatched" else "Marked as watched", NoticeKind.Success), 2500)
            },
        ),
    )
}

/** Opens [ep]'s hold menu: a single choice that toggles its watched state. */
internal fun showDetailsScreenEpisodeMenu(
    model: VodModel,
    menuFrom: MutableState<ShowArea>,
    item: VodItem,
    all: List<Episode>,
    menu: MutableState<VodHold?>,
    ep: Episode,
) {
    // This is read once when the menu opens, and both the choice's label and its action use this
    // value.
    val watched = model.episodeWatched(ep)
    // Focus returns to the episode list when this menu closes.
    menuFrom.value = ShowArea.LIST
    menu.value = VodHold(
        "S${ep.season} E${ep.number}  ·  ${ep.title}",
        listOf(
            HoldChoice(if (watched) "Mark as unwatched" else "Mark as watched") {
                model.markEpisodes(item, listOf(ep), all, !watched)
                AppNotice.show(Notice(if (watched) "Marked as unwatched" else "Marked as watched", NoticeKind.Success), 2500)
            },
        ),
    )
}

/**
 * Plays [ep] from [positionMs]. As on the film page, a copy of the show with the wanted subtitles,
 * or one that suits translating, is taken first; the page then moves to that copy.
 */
internal fun showDetailsScreenPlay(
    s: SeriesDetails,
    ctx: Context,
    model: VodModel,
    item: VodItem,
    viewer: MtLanguage?,
    onRelocated: (VodItem) -> Unit,
    onPlay: (VodPlay) -> Unit,
    translateInto: String?,
    ep: Episode,
    positionMs: Long,
) {
    // Prefs are loaded again for each play rather than taken from the page's remembered copy.
    val prefs = TrackPrefsStore.load(ctx)
    // A subtitle swap wins. A translation swap is tried only when there is none and a viewer
    // language exists, and it is told whether translateInto is set.
    val swap = model.subtitleSwap(item, ep, prefs)
        ?: viewer?.let { model.translateSwap(item, ep, prefs, translateInto != null, it.name) }
    // A swap is used only when its ext is set, and the page then plays the swap's episode instead
    // of ep.
    val to = swap?.takeIf { it.ext != null }?.episode
    var show = item
    var details = s
    var episode = ep
    // When the swap is used, it is taken, the caller moves to swap.copy.item, and the details come
    // from swap.series, then the model's copy, then the current s. Otherwise the original show and
    // episode play unchanged.
    if (swap != null && to != null) {
        model.takeSwap(item, swap, prefs)
        onRelocated(swap.copy.item)
        show = swap.copy.item
        details = swap.series ?: model.seriesNow(show.id) ?: s
        episode = to
    }
    // The start is recorded against the show actually played, which after a swap is the copy.
    model.startEpisode(show.id, episode)
    // The length is durationSecs in milliseconds, for example 2700 s → 2,700,000. The queue is
    // every episode of the played details, and the swap's notice is passed only when the swap was
    // used.
    onPlay(
        VodPlay(
            show,
            show.title,
            "S${episode.season} E${episode.number}  \u00b7  ${episode.title}",
            model.episodeUrl(episode.id, episode.ext),
            episode.ext,
            positionMs,
            episode.durationSecs * 1000,
            episode,
            details.seasons.values.flatten(),
            notice = swap?.notice?.takeIf { to != null },
        )
    )
}
