/*
 * Renders the walls page in one of three exclusive modes, checked in order: a playing wall shows
 * ChannelPlayerScreen and returns, an open wall shows WallScreen and returns, and otherwise the
 * list of walls on now is shown, followed by each plan's dates. The open, playing and played
 * states link the modes, so clearing one falls back to the mode before it. Picking a date goes
 * through WallDatePickHandler to onWallDatePicked. That either toggles the reminder at once or
 * fills pendingPick and pendingName, which brings up the Remind / Cancel row whose commit calls
 * vm.remind. Two FocusRequesters and the closing LaunchedEffect decide which item holds focus.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.AppViewModel
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallSchedule
import java.time.Instant
import java.time.ZoneId

/**
 * The walls page: one row per wall on now (its thumbnail, kicker, title and counts), the row of
 * [kind] focused first, then each wall kind's coming dates (OK sets or drops a reminder). OK on a wall
 * opens its grid; a tile there plays the wall's streams in the channel player.
 */
@Composable
fun WallsPage(kind: WallKind?, vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    // Collects the games of every home row and drops duplicate game ids, so a game listed in two
    // rows yields one wall. Only games for which vm.wall returns a wall are kept, and the list is
    // recomputed only when state.rows changes.
    val walls = remember(state.rows) {
        state.rows.flatMap { it.games }.distinctBy { it.game.id }.mapNotNull { gv -> vm.wall(gv)?.let { gv to it } }
    }
    val context = LocalContext.current
    // Loaded once while the page stays composed; a null result reaches the player as Creds.NONE.
    val creds = remember { Account.store(context).load() }
    val open = remember { mutableStateOf<GameView?>(null) }
    // The wall playing and the index of the played tile's stream in its streams.
    val playing = remember { mutableStateOf<Pair<Wall, Int>?>(null) }
    // The channel id of the last tile played, handed back to WallScreen and cleared when the wall
    // is left.
    val played = remember { mutableStateOf<Long?>(null) }
    // Checked first so the player replaces the whole page, including the list's BackHandler
    // further down.
    playing.value?.let { (w, i) ->
        // The wall's streams play in order from the tile's, as a wall game plays from App.
        val chans = w.streams().map { s ->
            vm.liveTv.channels(listOf(s.channel.id)).firstOrNull() ?: LiveChannel(s.channel.id, s.channel.name, "", null)
        }
        // onExit clears only playing, so open and played survive and the next composition shows
        // the same wall's WallScreen again.
        ChannelPlayerScreen(chans, i, vm.liveTv, creds ?: Creds.NONE, onExit = { playing.value = null })
        return
    }
    // The open game is looked up among the current walls, so if a refresh removes that wall, shown
    // is null and the list returns even though open still holds the game.
    val shown = open.value?.let { gv -> walls.firstOrNull { it.first.game.id == gv.game.id } }
    if (shown != null) {
        val (gv, wall) = shown
        WallScreen(
            gv, wall, played.value,
            onPlay = { tile ->
                played.value = tile.channel.id
                playing.value = wall to wall.streams().indexOfFirst { it.channel.id == tile.channel.id }.coerceAtLeast(0)
            },
            onPin = { tile -> tile.pin?.let(vm::hopperToggle) },
            onBack = { open.value = null; played.value = null },
        )
        return
    }
    // Registered only in list mode, because both earlier branches return before this line.
    BackHandler(onBack = onBack)
    val reminders by vm.reminders.collectAsState()
    val zone = remember { ZoneId.systemDefault() }
    // Captured once, so pills, plans and date texts are measured against the moment the page
    // opened.
    val now = remember { Instant.now() }
    // A page opened on one kind (from its home card) shows that kind's plan alone.
    val standalone = kind != null
    // Recomputed when rows, leagues or hidden leagues change; a null kind keeps every plan.
    val plans = remember(state.rows, state.leagues, state.hidden) {
        vm.wallPlans(state, now, zone).filter { kind == null || it.kind == kind }
    }
    val pendingPick = remember { mutableStateOf<WallDate?>(null) }
    val pendingName = remember { mutableStateOf("") }
    // Toggles the reminder: a date already covered is dropped and any other is set. The name
    // argument is ignored.
    val onPick = { d: WallDate, _: String -> vm.remind(d, !reminders.covers(d)) }
    // Rebuilt on every recomposition, so it checks the current reminders.
    val pick = WallDatePickHandler(standalone, onBack, reminders, onPick, pendingPick, pendingName)
    // A standalone page closes once its reminder is set.
    val commit = {
        pendingPick.value?.let { onPick(it, pendingName.value) }
        pendingPick.value = null
        if (standalone) onBack()
    }
    val first = remember { FocusRequester() }
    val remind = remember { FocusRequester() }
    // Focus starts on the wall of [kind] (else the first wall, else the first date).
    val at = walls.indexOfFirst { it.second.kind == kind }.coerceAtLeast(0)
    // Set only when there are no walls, so the first requester is attached to exactly one item:
    // the focused wall if any, else the first live or upcoming date.
    val firstDate = plans.firstNotNullOfOrNull { (it.live + it.upcoming).firstOrNull() }.takeIf { walls.isEmpty() }
    Column(Modifier.fillMaxSize().background(Palette.bg).padding(start = 48.dp, top = 32.dp, end = 48.dp)) {
        Text(kind?.kicker ?: "Walls", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        if (walls.isEmpty()) Text("No walls on now", color = Palette.dim, fontSize = 14.sp)
        // The confirmation row sits above the list while a date waits to be confirmed.
        if (pendingPick.value != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Remind me: ${pendingName.value}", color = Palette.text, fontSize = 14.sp)
                PageButton("Remind", Modifier.focusRequester(remind), commit)
                PageButton("Cancel") { pendingPick.value = null }
            }
            Spacer(Modifier.height(10.dp))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(walls, key = { it.first.game.id }) { (gv, wall) ->
                WallRowItem(wall, if (walls.getOrNull(at)?.first == gv) Modifier.focusRequester(first) else Modifier) { open.value = gv }
            }
            plans.forEach { plan ->
                item(key = "plan:${plan.kind}") {
                    val pill = WallSchedule.pill(plan, now, zone)
                    Text(
                        listOfNotNull(plan.kind.kicker, pill, plan.offHint.takeIf { plan.off }, plan.quiet).joinToString(" · "),
                        color = Palette.dim, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Live dates come before upcoming ones, and firstDate is taken from the same
                // order.
                items(plan.live + plan.upcoming, key = { "date:${plan.kind}:${it.id}" }) { d ->
                    val mark = if (reminders.covers(d)) " · Reminded" else ""
                    PageButton("${d.name} · ${WallSchedule.whenText(d, zone)}$mark", if (d == firstDate) Modifier.focusRequester(first) else Modifier) {
                        pick(d, d.name)
                    }
                }
            }
        }
    }
    // Restarts when the pending date changes or walls go from empty to non-empty, then asks
    // requestSoon to focus the Remind button while a date is pending, else first.
    LaunchedEffect(pendingPick.value, walls.isNotEmpty()) { requestSoon(if (pendingPick.value != null) remind else first) }
}

/** A plain focusable line of the page. */
@Composable
private fun PageButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // maxLines = 1 keeps long date lines to a single row.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card, contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused, focusedContentColor = Palette.text,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) { Text(text, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
}

/**
 * A date picked on a plan: one already reminded is dropped at once (and a standalone page closes);
 * another waits, with its name, for the Remind / Cancel row.
 */
internal fun onWallDatePicked(
    standalone: Boolean,
    onBack: () -> Unit,
    reminders: Reminders,
    onPick: (WallDate, String) -> Unit,
    pendingPick: MutableState<WallDate?>,
    pendingName: MutableState<String>,
    date: WallDate,
    name: String,
) {
    // A covered date is toggled off at once with no confirmation row, because onPick drops
    // reminders that already exist.
    if (reminders.covers(date)) {
        onPick(date, name)
        if (standalone) onBack()
        return
    }
    // Picking another date while one is pending replaces it; the non-null value makes WallsPage
    // show the Remind row and move focus to it.
    pendingPick.value = date
    pendingName.value = name
}

/** One wall: thumbnail, kicker, title and subtitle. */
@Composable
private fun WallRowItem(wall: Wall, modifier: Modifier, onOpen: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        onClick = onOpen,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Palette.focusRing), shape = shape)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail may be null, and the box keeps its 128×72 slot filled with the
            // background colour so rows stay aligned.
            val thumb = rememberWallThumb(wall.kind)
            Box(Modifier.size(width = 128.dp, height = 72.dp).clip(RoundedCornerShape(6.dp)).background(Palette.bg)) {
                if (thumb != null) Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Spacer(Modifier.size(16.dp))
            Column {
                Text(wall.kind.kicker.uppercase(), color = Palette.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(wall.title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(wall.subtitle, color = Palette.dim, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
