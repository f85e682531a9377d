/*
 * Composes parts of the VOD home: a featured hero card, the "watch in <language>" row, and the row
 * catalog builder. Hero places a poster, a title block and three buttons side by side, with the
 * plot and language tag beneath; Play and Synopsis both open the pick through onOpen. BuiltRow
 * passes the model's preferences, play counts, recent watches and dismissals to buildFor. It picks
 * the recency setting by row index with wrap-around, so index 5 of 4 settings uses the second and
 * index -1 the last, and it uses window items 2 and 6 as featured. WatchInRow builds its titles
 * off the main thread, filters out hidden ids, and returns focus to a card after a hold action.
 */
package com.taldeno.gameday.ui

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

// Code of another version of the VOD home (an older hero with PosterArt/TranslatedTitle/LangTag, a
// HeroPick(item, seekMs), VodViews/BuiltRow and a WatchInRow built on Tier/Catalog/WatchInCard), moved
// out of VodBrowse.kt and kept out of the build: those types are not in this app.

/**
 * The 0..100 percentage maps to 0..1 and is clamped, so 150 gives 1 and a negative value gives 0.
 */
fun VodProgress.ratio(): Float = (pct / 100f).coerceIn(0f, 1f)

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
        // The poster is fixed at 150dp wide and stretches to the row's height, which is at least
        // HERO_HEIGHT; it is clipped to rounded corners over surfaceB.
        PosterArt(
            title = pick.item.title,
            url = pick.item.posterUrl,
            modifier = Modifier.width(150.dp).fillMaxHeight()
                .clip(RoundedCornerShape(8.dp)).background(Palette.surfaceB),
            initial = 22.sp,
            background = false,
        )
        // The title block takes whatever width is left between the poster and the 260dp button
        // column.
        Column(Modifier.weight(1f).padding(horizontal = 26.dp)) {
            // The eyebrow uses HERO_EYEBROW whenever either badge is present, and stays yellow
            // when neither is.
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
                // Reached only when langBadge is null, and likely = true marks the title as a
                // probable translation. With no badge at all, the English name shows alone at 30sp
                // over up to three lines.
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
        // The column has a fixed width, so the title block absorbs any change in the available
        // width.
        Column(Modifier.width(260.dp).fillMaxHeight()) {
            // Play takes the caller's focus modifier, so the caller decides whether focus starts
            // here.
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
     // The plot spans the full card width below the row, whatever height the row ends up with.
     plot()
     // The language tag appears only for a confirmed translation, never for a likely one.
     langBadge?.let { LangTag(it, small = false, modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) }
    }
}

/** An item together with the position to start playing it from. */
data class HeroPick(val item: VodItem, val seekMs: Long)

/** Host context passed in from above: tier, a hook to show an item, and a section label. */
data class VodViews(
    val tier: Tier,
    val onShow: (VodItem) -> Unit = {},
    val section: (VodItem) -> String = { "" },
)

/** Default host context on the free tier. */
val VodViewsDefaults = VodViews(tier = Tier.Free)

/**
 * Builds the catalog of one row from the given window of titles.
 */
@Composable
fun BuiltRow(
    vm: VodModel,
    window: List<com.taldeno.gameday.data.VodTitle>,
    tier: Tier,
    index: Int,
    filmCap: Int,
    showCap: Int,
    /** Whether the row gets a featured block. */
    withFeatured: Boolean,
): Catalog =
    buildFor(
        window,
        vm.prefs.value,
        RowCtx(tier, index),
        tier.topDaily,
        playCounts = vm.playCounts(),
        recency = VodCatalog.ROLL_ROWS[index.mod(VodCatalog.ROLL_ROWS.size)],
        recentWatch = vm.recentWatch,
        dismissed = vm.dismissed,
        playFrom = vm.playFrom,
        repeats = vm.repeats,
        filmCap = filmCap,
        showCap = showCap,
        featured = if (withFeatured) listOf(window.getOrNull(2), window.getOrNull(6)) else emptyList(),
    )

/** The "watch in <language>" row: titles ready in the language, then the likely ones. */
@Composable
fun WatchInRow(
    kind: VodKind,
    model: VodModel,
    nav: VodNav,
    lang: MtLanguage,
    catalog: VodCatalog?,
    refresh: Int,
    focusMod: (String, HeroPick) -> Modifier,
    onOpen: (VodItem) -> Unit,
    onSeeAll: () -> Unit,
    compact: Boolean = false,
    hidden: Set<String> = emptySet(),
    onHold: ((VodItem, VodTitle) -> Unit)? = null,
) {
    // The build runs off the main thread and runs again when the catalog or refresh counter
    // changes; until it finishes the value is null and nothing is drawn.
    val worked by produceState<TranslateRows.Row?>(null, catalog, refresh) {
        // produceState keeps its last value while a new build runs, so after a catalog or refresh
        // change the old row stays drawn until the new one is assigned. A pending build is
        // cancelled if the keys change again.
        value = withContext(Dispatchers.Default) { TranslateRows.build(model, kind) }
    }
    // Hidden ids are filtered here rather than in the build, so hiding a title does not start a
    // rebuild. The counts stay those of the unfiltered row.
    val row = remember(worked, hidden) {
        // Recomputed only when the built row or the hidden set changes; an empty hidden set
        // returns the built row unchanged.
        worked?.let { r ->
            if (hidden.isEmpty()) r
            else TranslateRows.Row(
                NotInterested.filter(r.ready, hidden),
                NotInterested.filter(r.likely, hidden),
                r.readyCount,
                r.likelyCount,
            )
        }
    }
    // Holds the open hold menu's title and choices. Null means no menu is open, and the menu's
    // trailing callback sets it back to null.
    var hold by remember { mutableStateOf<VodHold?>(null) }
    // One requester serves the whole row and is attached at most to the card whose key equals
    // besideKey.
    val beside = remember { FocusRequester() }
    // Key of the card to refocus after a hold action; null between actions.
    var besideKey by remember { mutableStateOf<String?>(null) }

    // Give the card time to appear before moving focus back to it.
    LaunchedEffect(besideKey) {
        // The effect also runs on first composition and after the key is cleared; a null key means
        // there is no card to return focus to.
        if (besideKey == null) return@LaunchedEffect
        // The effect restarts for each new key, so a key set during the 120 ms wait cancels it and
        // starts a fresh wait.
        delay(120)
        // The card may not be laid out or may have left the list, and requestFocus throws if the
        // requester is not attached, so a failure is ignored.
        runCatching { beside.requestFocus() }
        // Clearing the key detaches the requester from the card, so a later hold on the same card
        // sets a new value and runs the effect again.
        besideKey = null
    }

    // The menu is composed before the empty checks so that it stays open even if the row
    // disappears.
    hold?.let { h ->
        HoldMenu(h.title, h.choices) { hold = null }
    }

    if (row == null) return
    // An empty row draws neither its heading nor the See all card.
    if (row.empty) return

    // Ready titles come first, so any index at or past the ready size is a likely title.
    val list = row.ready + row.likely
    // TranslateWords gives the language's own labels; a null watchIn means there is no native
    // heading.
    val words = TranslateWords.of(lang)
    // Compact mode widens the inset to 48dp and lightens the heading weight to Medium.
    val pad = if (compact) 48.dp else 40.dp
    val weight = if (compact) FontWeight.Medium else FontWeight.SemiBold

    Column {
        // The heading parts are bottom-aligned, so the larger native text and the smaller English
        // and count texts share a bottom edge.
        Row(
            Modifier.padding(start = pad, top = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The spacer belongs to the native heading, so no gap is left when the language has
            // none.
            words.watchIn?.let {
                Text(
                    it,
                    color = Palette.Text,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = weight,
                )
                Spacer(Modifier.width(10.dp))
            }
            // With no native label the English line is the heading; with one, it is drawn dimmer
            // and lighter as a subtitle.
            Text(
                TranslateEnglish.watchIn(lang.name),
                color = if (words.watchIn == null) Palette.Text else Palette.Paper72,
                fontSize = (if (compact) 15 else 18).sp,
                fontWeight = if (words.watchIn == null) weight else FontWeight.Normal,
            )
            Spacer(Modifier.width(14.dp))
            Text(
                TranslateRows.countLine(row),
                color = Palette.Dim,
                fontSize = if (compact) 13.sp else 14.sp,
            )
        }
        // The scroll state is looked up by the kind followed by "watchin", so each kind keeps its
        // own position.
        LazyRow(
            state = nav.row("${kind}watchin"),
            contentPadding = PaddingValues(horizontal = pad, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are addressed by position with no key, so card i is a ready title when i is
            // below ready.size and a likely title otherwise. For example, 3 ready and 2 likely
            // titles make cards 3 and 4 likely. The See all card follows as a separate item.
            items(list.size) { i ->
                val item = list[i]
                // The prefix keeps these focus keys apart from the keys of other rows that show
                // the same item.
                val key = "watchin:" + item.id
                // focusMod receives the card's key and a pick that starts at 0 ms, so the caller
                // can track focus; the beside requester is chained after it, only on the card
                // being returned to.
                WatchInCard(
                    item = item,
                    likely = i >= row.ready.size,
                    lang = lang,
                    words = words,
                    modifier = focusMod(key, HeroPick(item, 0L))
                        .then(if (key == besideKey) Modifier.focusRequester(beside) else Modifier),
                    onClick = { onOpen(item) },
                    onLongClick = onHold?.let { h ->
                        {
                            // A long press exists only when onHold is given. It opens a menu built
                            // by VodHold.forItem, and choosing an entry calls onHold with the item
                            // and the chosen title.
                            hold = VodHold.forItem(model, item, lang) { title ->
                                h(item, title)
                                // Setting the key re-runs the effect below, which focuses this
                                // card again once the hold action has run; the same key also
                                // attaches the FocusRequester to this card only.
                                besideKey = key
                            }
                        }
                    },
                )
            }
            // The trailing card is always present, after the last title.
            item { SeeAllCard(words, onSeeAll) }
        }
    }
}

