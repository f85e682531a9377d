/*
 * Builds the Channel Hopper overlay: the strip of slots with its key hint and menu card, a paging
 * ticker of other games, the corner notices, and the cards shown while a game or channel connects.
 * faceOf turns each HopperItem into a Face, the plain text that both the strip and the ticker
 * draw, so the badge, clock and score rules live in one place. HopperNudges runs the nudge step:
 * it feeds the host's stored state and the current inputs to Nudges.step, writes the next state
 * back to the host, and acts on the output through the holder and onHop. It then bumps a tick to
 * run again at the next wake. HopperCorner draws what the holder shows, and rememberBackChip
 * re-reads the history when the back chip expires.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.hopper.Excitement
import com.taldeno.gameday.hopper.Heat
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperNav
import com.taldeno.gameday.hopper.Nudge
import com.taldeno.gameday.hopper.Nudges
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.hopper.Watching
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.sports.RedZone
import kotlinx.coroutines.delay

/**
 * Fixed height of every strip slot, so a slot with no second line is as tall as one with it.
 */
private val SLOT_HEIGHT = 86.dp

val TICKER_INSET = 70.dp

/** What a hopper slot shows: its label, main line, clock, second line, badge and whether it is still to come. */
internal data class Face(
    val label: String,
    val main: String,
    val clock: String,
    val sub: String?,
    val badge: Pair<String, BadgeStyle>?,
    val upcoming: Boolean,
)

/**
 * Picks one case in order: a channel slot, then a game slot with no loaded game, then an event
 * card, then a scored game. hidden hides scores, and replaying strips the clock and the excitement
 * badge.
 */
internal fun faceOf(
    item: HopperItem,
    nowOn: (Long) -> String?,
    hidden: Boolean,
    replaying: Boolean,
): Face {
    val slot = item.entry.slot
    /**
     * Channel slots always carry a Live badge and are never upcoming. The main line prefers the
     * live channel's title over the slot's stored title. The sub line is whatever nowOn reports
     * for the channel id.
     */
    if (slot.kind == SlotKind.CHANNEL) {
        val now = item.channel?.title ?: slot.title
        return Face("Channel", now, "", item.channel?.let { nowOn(it.id) }, "Live" to BadgeStyle.Live, false)
    }
    /**
     * With no game data the label falls back to the slot's league, or "Game" if it has none. The
     * badge is "Over" only once the entry has ended.
     */
    val game = item.game?.game
        ?: return Face(slot.league ?: "Game", slot.title, "", null, if (item.entry.ended) "Over" to BadgeStyle.Plain else null, false)
    /**
     * An ended entry never counts as upcoming, even if the game never left PRE, so StripSlot does
     * not dim it as a future game.
     */
    val upcoming = game.state == GameState.PRE && !item.entry.ended
    // A replay shows neither an excitement badge nor a clock.
    val excitement = if (replaying) null else Excitement.top(game, hidden)
    /**
     * The first matching case wins: ended, then replay, then excitement, then a live event card.
     * An ended entry whose game is POST reads "Final". If the game is still LIVE or PRE it reads
     * "Over". Excitement is only computed when not replaying, so a replay never gets a red-zone
     * badge.
     */
    val badge = when {
        item.entry.ended -> (if (game.state == GameState.POST) "Final" else "Over") to BadgeStyle.Plain
        replaying -> "Replay" to BadgeStyle.Plain
        excitement != null -> excitement.label to if (excitement.heat == Heat.RED_ZONE) BadgeStyle.RedZone else BadgeStyle.Plain
        game.isEventCard && game.state == GameState.LIVE -> "Live" to BadgeStyle.Live
        else -> null
    }
    /**
     * Ended and replayed slots show no clock. Pre-game slots show the local start time. Event
     * cards never show game.detail, even when live.
     */
    val clock = when {
        item.entry.ended || replaying -> ""
        game.state == GameState.PRE -> localStart(game.start)
        game.isEventCard -> ""
        else -> game.detail
    }
    if (game.isEventCard) {
        val card = game.eventCard()
        // A red-zone game uses RedZone.slotLine ahead of the replay subtitle. A blank line becomes
        // null so StripSlot draws no third row.
        val sub = (if (game.isRedZone) RedZone.slotLine(game) else if (replaying) game.subtitle else card.subtitle)
            .takeIf { it.isNotBlank() }
        return Face(card.header, card.title, clock, sub, badge, upcoming)
    }
    /**
     * Scores are also hidden while replaying, as well as when the game is hidden.
     */
    return Face(game.league.short, scoreLine(game, hidden || replaying), clock, null, badge, upcoming)
}

/**
 * Missing teams read "TBD". Before the start the line is "AWY @ HOM" with no scores.
 */
private fun scoreLine(g: Game, hidden: Boolean): String {
    val away = g.away?.abbr ?: "TBD"
    val home = g.home?.abbr ?: "TBD"
    if (g.state == GameState.PRE) return "$away @ $home"
    // A null or blank score reads "0", and every score reads "–" when hidden. Example: away "BOS"
    // with "3" and home "NYY" with null gives "BOS 3 · NYY 0". Hidden, it gives "BOS – · NYY –".
    fun s(v: String?) = if (hidden) "–" else v?.takeIf { it.isNotBlank() } ?: "0"
    return "$away ${s(g.awayScore)} · $home ${s(g.homeScore)}"
}

/**
 * The hopper's row of slots, with its key hint above and, when open, the slot menu or a set
 * being loaded.
 */
@Composable
fun HopperStrip(
    items: List<HopperItem>,
    nav: HopperNav,
    currentKey: String?,
    nowOn: (Long) -> String?,
    modifier: Modifier = Modifier,
    /** The key of the slot being replayed, if any. */
    replayKey: String? = null,
    /** How each menu action is labelled. */
    labelOf: (SlotAction) -> String = { it.label },
    /** A named set loading, reported as its game titles and how many are through. */
    loadSet: Pair<List<String>, Int>? = null,
) {
    // Stacks, top to bottom, an optional menu card, the hint bar, then the slot row or an empty
    // notice.
    Column(modifier.fillMaxWidth().padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // When the menu is open it sits on this deck, above the slot it acts on.
        val menu = nav.menu
        // This is null when nav.selected is out of range, for example with an empty list. The slot
        // menu is then not drawn even if nav.menu is set.
        val acting = items.getOrNull(nav.selected)
        when {
            // A set being loaded takes the card's place ahead of any open slot menu. Its count of
            // games through is passed as the highlighted position.
            loadSet != null -> {
                MenuCard("Load a set", loadSet.first, loadSet.second)
                Spacer(Modifier.height(10.dp))
            }
            menu != null && acting != null -> {
                // The menu acts on the selected slot, so the card is titled with its name.
                MenuCard(
                    title = slotName(acting),
                    items = nav.menuActions.map(labelOf),
                    selected = menu.at,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        Row(
            Modifier.smoke().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Channel Hopper", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(14.dp))
            // The hint follows the same priority as the card. Any open menu or load switches the
            // keys to up/down. An ended slot offers removal in place of watching.
            Text(
                when {
                    items.isEmpty() -> "Back to close"
                    menu != null || loadSet != null -> "↑ ↓ choose  ·  OK  ·  Back"
                    acting != null && acting.entry.ended -> "← → choose  ·  OK or ≡ to remove  ·  Back close"
                    else -> "← → choose  ·  OK watch  ·  ≡ more  ·  Back close"
                },
                color = Palette.paper72,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }

        Spacer(Modifier.height(10.dp))
        if (items.isEmpty()) {
            NoticeCard(
                NoticeKind.System,
                "Nothing here yet.\nGames and channels you watch show up for 3 hours; hold OK on a game card, a channel or here in the player to pin one.",
            )
        } else {
            // A per-game predicate, applied below to each slot's game.
            val hide = LocalHideScore.current
            val row = rememberLazyListState()
            // Keeps one slot visible to the left of the selection. With selected 3 the row scrolls
            // to item 2; with selected 0 it stays at 0. User scrolling is off, so this effect
            // alone moves the row.
            LaunchedEffect(nav.selected) { row.animateScrollToItem((nav.selected - 1).coerceAtLeast(0)) }
            LazyRow(
                Modifier.padding(horizontal = 40.dp)
                    .smoke(corner = 16.dp)
                    .padding(5.dp),
                state = row,
                contentPadding = PaddingValues(0.dp),
                userScrollEnabled = false,
            ) {
                // Keyed by identity, not position, so a card keeps its state when the rail reorders.
                itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
                    val face = faceOf(item, nowOn, item.game?.let(hide) ?: false, item.key == replayKey)
                    StripSlot(item, index == nav.selected, item.key == currentKey, face)
                }
            }
        }
    }
}

/**
 * Draws one strip slot from a precomputed Face. focused sets the fill, ring and full opacity.
 * current adds a faint fill and an accent bar.
 */
@Composable
internal fun StripSlot(item: HopperItem, focused: Boolean, current: Boolean, face: Face) {
    val shape = RoundedCornerShape(12.dp)
    // Unfocused slots dim: upcoming games the most, auto-added ones a little.
    val fade = if (focused) 1f else when {
        face.upcoming -> 0.55f
        item.entry.auto -> 0.72f
        else -> 1f
    }
    Box(
        Modifier.width(214.dp).height(SLOT_HEIGHT).clip(shape)
            .background(
                when {
                    // Focus wins over current, so the playing slot under focus shows the focused
                    // fill.
                    focused -> Palette.cardFocused
                    current -> Palette.paper08
                    else -> Color.Transparent
                },
            )
            .border(if (focused) 2.dp else 0.dp, if (focused) Palette.focusRing else Color.Transparent, shape),
    ) {
        // The fade applies to the text column only. The fill, ring and accent bar on the Box stay
        // at full strength.
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp).alpha(fade)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pinned (non-auto) entries get a pin icon. Auto entries get " · Auto" after the
                // label.
                if (!item.entry.auto) MarkIcon(Mark.PIN, size = 12.dp, tint = Palette.text)
                if (!item.entry.auto) Spacer(Modifier.width(6.dp))
                Text(
                    if (item.entry.auto) "${face.label} · Auto" else face.label,
                    color = Palette.dim, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                face.badge?.let { (text, style) ->
                    Badge(text, style = style, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    face.main, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    modifier = Modifier.weight(1f),
                )
                // Empty clocks (ended, replay, event card, channel) take no space, and the main
                // line gets the full width.
                if (face.clock.isNotEmpty()) {
                    Text(face.clock, color = Palette.dim, fontSize = 13.sp, maxLines = 1,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
            face.sub?.let {
                Text(it, color = Palette.dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp))
            }
        }
        // Marks the slot that is currently playing.
        if (current) {
            Box(
                Modifier.align(Alignment.BottomStart).padding(start = 14.dp, bottom = 5.dp)
                    .size(width = 22.dp, height = 3.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Palette.accent),
            )
        }
    }
}

/**
 * Cells per ticker page. The trailing spacers also use it to keep cell widths fixed.
 */
private const val TICKER_PER_PAGE = 5
/**
 * How long each ticker page stays before the next one.
 */
private const val TICKER_PAGE_MS = 8_000L

/**
 * A compact line of the deck's other games that have not ended, paged five at a time.
 */
@Composable
fun HopperTicker(items: List<HopperItem>, currentKey: String?, modifier: Modifier = Modifier) {
    val hidden = LocalHideScore.current
    // Keeps only game slots other than the current one whose entry has not ended and whose game is
    // not POST. Channels are therefore never shown here.
    val shown = items.filter { it.key != currentKey && it.game != null && !it.entry.ended && it.game.game.state != GameState.POST }
    if (shown.isEmpty()) return
    val pages = shown.chunked(TICKER_PER_PAGE)
    var page by remember { mutableIntStateOf(0) }
    // Keyed on the page count, so a change in count restarts the cycle at page 0. With one page
    // nothing cycles. Example: 12 games make pages of 5, 5 and 2, shown 0→1→2→0 every 8 s.
    LaunchedEffect(pages.size) {
        page = 0
        if (pages.size < 2) return@LaunchedEffect
        while (true) {
            delay(TICKER_PAGE_MS)
            page = (page + 1) % pages.size
        }
    }
    // Clamped because, on the frame the page count shrinks, page can still hold an index from the
    // old count before the effect resets it.
    val visible = pages[page.coerceIn(0, pages.lastIndex)]
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp)
            .padding(top = 14.dp)
            .smoke(corner = 14.dp)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        visible.forEachIndexed { i, item ->
            if (i > 0) Box(Modifier.width(1.dp).height(26.dp).background(Palette.hairline))
            // No now-on lookup is passed, since only games reach the ticker. Replay is never shown
            // here.
            val face = faceOf(item, { null }, item.game?.let(hidden) ?: false, replaying = false)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 3.dp).alpha(if (face.upcoming) 0.6f else 1f), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!item.entry.auto) {
                        MarkIcon(Mark.PIN, size = 10.dp, tint = Palette.text)
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(
                        face.label,
                        color = Palette.dim,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Live badges are left out here; any other badge takes the clock's place.
                    val tag = face.badge?.takeIf { it.second != BadgeStyle.Live }
                    when {
                        tag != null -> Badge(tag.first, style = tag.second, fontSize = 13.sp,
                            modifier = Modifier.padding(start = 4.dp))
                        face.clock.isNotEmpty() -> Text(
                            face.clock,
                            color = Palette.dim,
                            fontSize = 13.sp,
                            maxLines = 1,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
                Text(
                    face.main,
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Pad a short page so its cells keep the width of a full page.
        repeat(TICKER_PER_PAGE - visible.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Runs the nudge logic for the deck: shows nudges through [holder], hops via [onHop] when told
 * to, and clears a shown nudge after a while.
 */
@Composable
fun HopperNudges(
    host: HopperHost,
    holder: NudgeHolder,
    currentKey: String?,
    followed: Boolean,
    watching: Watching,
    menuOpen: Boolean,
    held: Boolean,
    since: Long,
    onHop: (HopperItem, Nudge) -> Unit,
) {
    // Read at composition; each run of the effect below uses the predicate captured when it
    // launched.
    val hide = LocalHideScore.current
    // Read through updated state so the effect sees current values without restarting.
    val hostNow = rememberUpdatedState(host)
    // followed and held are not effect keys, so changing them does not restart a pending wait. The
    // next run still reads their latest values. watching and since are captured when a run
    // launches.
    val followedNow = rememberUpdatedState(followed)
    val heldNow = rememberUpdatedState(held)
    // Bumped to re-run the effect after a scheduled wake.
    var tick by remember { mutableIntStateOf(0) }
    // Each run is one step. A change to any key cancels a pending delay and steps again at once.
    LaunchedEffect(host.items, tick, menuOpen, currentKey, host.nudgeMode) {
        val h = hostNow.value
        // Returns the next state together with a single output: show, hop or nothing.
        val (next, out) = Nudges.step(
            h.nudgeState(),
            Nudges.Input(h.items, currentKey, followedNow.value, hide, System.currentTimeMillis(), menuOpen = menuOpen, mode = h.nudgeMode, watching = watching, held = heldNow.value, since = since),
        )
        // The state is stored on the host before acting, so the next run, and any other reader of
        // the host, starts from it.
        h.setNudgeState(next)
        when (out) {
            is Nudges.Out.Show -> holder.show(out.nudge)
            is Nudges.Out.Hop -> {
                // Hop to the named slot if it is still on the deck; either way, show the nudge.
                val hopped = h.items.find { it.key == out.nudge.key }
                if (hopped != null) {
                    onHop(hopped, out.nudge)
                    // hop = true makes HopperCorner word the pill as "Hopped here".
                    holder.show(out.nudge, hop = true)
                } else {
                    holder.show(out.nudge)
                }
            }
            Nudges.Out.None -> {}
        }
        // Wake again when the nudge logic next needs to run.
        val after = System.currentTimeMillis()
        // With no wake time the effect ends. Only a key change runs the step again.
        val wake = Nudges.nextWake(next, h.items, after) ?: return@LaunchedEffect
        // A wake that is already due gives a delay of zero or less, which returns at once.
        delay(wake - after)
        // Bumping tick, a key of this effect, relaunches it for the next step.
        tick++
    }
    // A shown nudge is cleared after eight seconds.
    LaunchedEffect(holder.shown) {
        if (holder.shown == null) return@LaunchedEffect
        delay(8_000L)
        holder.clear()
    }
}

/** The slot to offer a way back to while its chip lasts, unless it is the current one. */
@Composable
fun rememberBackChip(host: HopperHost, currentKey: String): HopperItem? {
    // Held as state, so updating it recomposes and re-reads the chip below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the history object changes. If chipUntil gives no deadline, no timer runs.
    LaunchedEffect(host.history) {
        now = System.currentTimeMillis()
        val until = host.history.chipUntil(now) ?: return@LaunchedEffect
        // Waits until just past the deadline, or only the margin if it has already passed. The
        // re-read time is then beyond it.
        delay((until - now).coerceAtLeast(0L) + 50)
        now = System.currentTimeMillis()
    }
    val slot = host.history.chip(now)
    // The chip is dropped if its slot no longer resolves or if it is the slot already playing.
    return slot?.let { host.resolve(it) }?.takeIf { it.key != currentKey }
}

/**
 * The corner notices: the shown nudge and, when there is one, the way back to the previous slot.
 */
@Composable
fun HopperCorner(holder: NudgeHolder, backChip: HopperItem?, modifier: Modifier = Modifier) {
    // Right-aligned and stacked, with the nudge above the back chip.
    Column(modifier.padding(28.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        holder.shown?.let { n ->
            val kind = if (n.urgent) NoticeKind.Urgent
                       else NoticeKind.Score(teamFill(n.team))
            val notice = Notice(n.text)
            // After a hop the pill only reports the move. Otherwise it adds a hint on whether a
            // hop is possible.
            if (holder.hopped) {
                NoticePill(kind, "Hopped here: ${notice.main}", secondary = notice.secondary)
            } else {
                NoticePill(kind, notice.main,
                    secondary = listOfNotNull(
                        notice.secondary,
                        if (n.canHop) "hold Play/Pause to hop" else "no stream yet",
                    ).joinToString("  ·  "))
            }
        }
        backChip?.let {
            NoticePill(NoticeKind.System, "Back to ${slotName(it)}", secondary = "press Back")
        }
    }
}

/**
 * The card shown while a game's stream connects: header, state, excitement, then the event title
 * or both teams with scores.
 */
@Composable
fun ConnectingGame(gv: GameView, line: String, hidden: Boolean) {
    val g = gv.game
    ConnectingFrame(line) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (g.isEventCard) g.eventCard().header else g.league.short,
                color = Palette.dim, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            when {
                // A live event card always reads "LIVE". Other live games show game.detail, or
                // "LIVE" when it is empty. Any state other than LIVE or PRE reads "Final".
                g.state == GameState.LIVE ->
                    Badge(if (g.isEventCard) "LIVE" else g.detail.ifEmpty { "LIVE" }, style = BadgeStyle.Live, fontSize = 13.sp)
                g.state == GameState.PRE ->
                    Text(localStart(g.start), color = Palette.dim, fontSize = 15.sp)
                else -> Badge("Final", fontSize = 13.sp)
            }
            // The excitement badge follows the state badge and uses the red-zone style only for
            // red-zone heat.
            Excitement.top(g, hidden)?.let {
                Badge(
                    it.label,
                    modifier = Modifier.padding(start = 8.dp),
                    style = if (it.heat == Heat.RED_ZONE) BadgeStyle.RedZone else BadgeStyle.Plain,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        if (g.isEventCard) {
            val card = g.eventCard()
            Text(card.title, color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Unlike faceOf, no replay subtitle is used here. A blank line is skipped.
            val sub = if (g.isRedZone) RedZone.slotLine(g) else card.subtitle
            if (sub.isNotBlank()) {
                Text(sub, color = Palette.paper72, fontSize = 16.sp, maxLines = 2,
                    modifier = Modifier.padding(top = 4.dp))
            }
        } else {
            // Scores appear only once the game has left PRE. Before that, each row shows just the
            // badge and name.
            val started = g.state != GameState.PRE
            for ((team, score) in listOf(g.away to g.awayScore, g.home to g.homeScore)) {
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TeamBadge(team, 26.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        team?.short ?: team?.abbr ?: "TBD",
                        color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (started) {
                        Text(
                            if (hidden) "–" else score ?: "",
                            color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                            style = TextStyle(fontFeatureSettings = "tnum"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The card shown while a channel connects: its icon, title and what is on now, if known.
 */
@Composable
fun ConnectingChannel(c: LiveChannel, nowOn: String?, line: String) {
    ConnectingFrame(line) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its spacer are skipped for a null or blank icon, so the title starts at
            // the left edge.
            if (!c.icon.isNullOrBlank()) {
                AsyncImage(model = c.icon, contentDescription = null, modifier = Modifier.size(64.dp, 40.dp))
                Spacer(Modifier.width(14.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(c.title, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (nowOn != null) {
                    Text("Now: $nowOn", color = Palette.paper72, fontSize = 16.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

/**
 * Centres a card between 420 and 560 dp wide around content, with a busy mark and a "Connecting"
 * line below it.
 */
@Composable
private fun ConnectingFrame(line: String, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(420.dp, 560.dp).smoke(corner = 18.dp)
                .padding(horizontal = 26.dp, vertical = 20.dp),
        ) {
            content()
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                NoticeMark(NoticeKind.Busy)
                Spacer(Modifier.width(10.dp))
                Text(
                    buildAnnotatedString {
                        append("Connecting")
                        // An empty line leaves just "Connecting". Otherwise the line follows a
                        // separator in the dimmer colour.
                        if (line.isNotEmpty()) {
                            withStyle(SpanStyle(color = Palette.paper72)) {
                                append("  ·  ")
                                append(line)
                            }
                        }
                    },
                    color = Palette.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
