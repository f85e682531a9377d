/*
 * Builds the user-facing text, key mapping and small composables for the Channel Hopper on TV:
 * notice messages for fill, set-load and toggle results, slot names and one-line status strings, a
 * quick menu, and an idle timer that closes the hopper. Remote key events are turned into NavKey
 * values, and start index and action lists are worked out by ChannelHopper from each item's entry.
 * HopperIdle reads and writes the shared nav and sets fields of a HopperRemote, so the close
 * deadline it waits on is whatever the last navigation step set.
 */
package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.ChannelHopper
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.NavKey
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.sports.RedZone
import kotlinx.coroutines.delay

internal const val HOP_HINT = "hold Play/Pause to hop"

/**
 * Falls through three sources: a channel title first, then for a game either its event card title
 * or its headline, and only then the slot's own title.
 */
internal fun slotName(item: HopperItem): String =
    item.channel?.title
        ?: item.game?.game?.let { g -> if (g.isEventCard) g.eventCard().title else g.headline() }
        ?: item.slot.title

/**
 * The plural follows the count: 1 gives "Added 1 top game", 3 gives "Added 3 top games"; zero or a
 * negative count gives the plain notice with no success kind.
 */
internal fun fillNotice(added: Int): Notice =
    if (added > 0) Notice("Added $added top game${if (added > 1) "s" else ""} to Channel Hopper", NoticeKind.Success)
    else Notice("No more top games to add  ·  Channel Hopper is full or they're in already")

/**
 * A null count means no set has that name, while 0 means the set exists but nothing from it is on
 * today.
 */
internal fun loadSetNotice(name: String, pinned: Int?): Notice = when (pinned) {
    null -> Notice("No set called $name")
    0 -> Notice("Nothing from $name is on today")
    else -> Notice("Loaded $name  ·  $pinned slot${if (pinned > 1) "s" else ""}", NoticeKind.Success)
}

/**
 * The three-way result maps true to added, false to removed and null to a full hopper.
 */
internal fun hopperToggleNotice(result: Boolean?): Notice = when (result) {
    true -> Notice("Added to Channel Hopper", NoticeKind.Success)
    false -> Notice("Removed from Channel Hopper")
    null -> Notice("Channel Hopper is full  ·  remove a pinned slot first")
}

/**
 * Both the D-pad centre and Enter act as OK; any unlisted key becomes OTHER.
 */
internal fun navKeyOf(key: Key): NavKey = when (key) {
    Key.DirectionLeft -> NavKey.LEFT
    Key.DirectionRight -> NavKey.RIGHT
    Key.DirectionUp -> NavKey.UP
    Key.DirectionDown -> NavKey.DOWN
    Key.DirectionCenter, Key.Enter -> NavKey.OK
    Key.Menu -> NavKey.MENU
    Key.Back -> NavKey.BACK
    else -> NavKey.OTHER
}

/** Idle auto-close timer; restarts whenever the close deadline changes. */
@Composable
internal fun HopperIdle(remote: HopperRemote) {
    // Keying the effect on closeAt cancels the pending wait and starts a new one each time the
    // deadline moves; a null deadline leaves no timer running.
    LaunchedEffect(remote.nav.closeAt) {
        val at = remote.nav.closeAt ?: return@LaunchedEffect
        // A deadline already in the past gives a zero delay, so the idle step runs at once.
        delay((at - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        remote.nav = remote.nav.idle(SystemClock.uptimeMillis()).nav
        // The loaded sets are dropped only when the idle step has actually closed the hopper.
        if (!remote.nav.open) remote.sets = null
    }
}

@Composable
internal fun MenuCard(title: String, items: List<String>, selected: Int, modifier: Modifier = Modifier) {
    Column(
        modifier
            .width(340.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            title,
            color = Palette.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A selected index outside the rows highlights no row.
        items.forEachIndexed { i, row ->
            val focused = i == selected
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (focused) Palette.text else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(
                    row,
                    color = if (focused) Palette.bg else Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Quick menu listing the actions for a single slot. */
@Composable
internal fun HopperQuickMenu(title: String, onList: Boolean, selected: Int, modifier: Modifier = Modifier) {
    Box(modifier.padding(32.dp), contentAlignment = Alignment.TopStart) {
        // Rows are fixed at index 0 toggle, 1 open, 2 Phone Buddy, so selected must follow this
        // order.
        MenuCard(
            title,
            listOf(
                if (onList) "Remove from Channel Hopper" else "Add to Channel Hopper",
                "Open Channel Hopper",
                "Phone Buddy",
            ),
            selected,
        )
    }
}

/**
 * A preferKey found in the list wins, e.g. a match at index 2 returns 2; a miss gives -1, which
 * takeIf drops, so ChannelHopper.previous picks from the entries and currentKey.
 */
internal fun hopperStart(items: List<HopperItem>, currentKey: String?, preferKey: String? = null): Int =
    items.indexOfFirst { it.key == preferKey }
        .takeIf { it >= 0 }
        ?: ChannelHopper.previous(items.map { it.entry }, currentKey)

internal fun hopperActions(
    items: List<HopperItem>,
    index: Int,
    extras: List<SlotAction> = emptyList(),
    ordered: Boolean = false,
): List<SlotAction> = ChannelHopper.actionsFor(items.map { it.entry }, index, extras, ordered)

internal fun hopperLine(item: HopperItem, nowOn: (Long) -> String?): String {
    val game = item.game?.game
    // Branch order matters: channel slots come first, and an ended entry reads as finished before
    // any live check, so red-zone live games get their slot line ahead of the plain live detail.
    return when {
        item.slot.kind == SlotKind.CHANNEL -> item.channel
            ?.let { nowOn(it.id) }
            ?.let { "Channel  ·  Now: $it" }
            ?: "Channel"
        // "Final" appears only for the POST state, otherwise "Over"; the league falls back from
        // the game to the slot to "Game".
        item.entry.ended -> "${game?.league?.short ?: item.slot.league ?: "Game"}  ·  ${if (game?.state == GameState.POST) "Final" else "Over"}"
        game == null -> item.slot.league ?: "Game"
        game.isRedZone && game.state == GameState.LIVE ->
            "${game.league.short}  ·  Live  ·  ${RedZone.slotLine(game)}"
        game.state == GameState.LIVE ->
            "${game.league.short}  ·  Live  ·  ${game.detail}"
        else -> "${game.league.short}  ·  ${localStart(game.start)}"
    }
}
