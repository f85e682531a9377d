package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperSets
import com.taldeno.gameday.hopper.SlotAction
import kotlinx.coroutines.delay

// Width of the hopper list column and of the button row under it.
internal val LIST_WIDTH = 540.dp

// Width of the saved-sets column beside the list.
private val SIDE_WIDTH = 316.dp

/**
 * The full-screen Channel Hopper manager: the pinned and auto slots as a list, each
 * row opening a dialog of actions for it, plus saving and loading sets of pinned slots.
 *
 * When a row's dialog closes, focus is moved explicitly: back to that row if it is
 * still there, else to the row that took its place, or to the clear button when the
 * list is empty.
 */
@Composable
fun ChannelHopperScreen(
    items: List<HopperItem>,
    nowOn: (sportId: Long) -> String,
    onAct: (key: String, action: SlotAction) -> Boolean,
    onClearAuto: () -> Unit,
    onBack: () -> Unit,
    autoCount: () -> Int = { 0 },
    // Saved sets by name. Empty dims the load button.
    savedSets: Map<String, Int> = emptyMap(),
    // Bank the current order as a set / load one over the pinned slots (names come from
    // HopperSets.NAMES).
    onSaveSet: (name: String) -> Unit = {},
    onLoadSet: (name: String) -> Int = { _ -> 0 },
) {
    // Back leaves the screen through onBack; an open Dialog takes Back first and closes itself.
    BackHandler(onBack = onBack)

    // A row's focus requester keyed by item key: indices shift with every reorder, so
    // this is the identity to follow, not a position.
    val rows = remember { HashMap<String, FocusRequester>() }
    // Fallback focus target when there are no rows to land on.
    val clearFocus = remember { FocusRequester() }
    // The saved-sets buttons; closing the sets dialog hands focus back to the one that
    // opened it.
    val saveFocus = remember { FocusRequester() }
    val loadFocus = remember { FocusRequester() }
    // The saved-sets dialog: null when closed, else whether it is saving (true) or loading
    // (false). One dialog for both keeps the two near-identical prompts from drifting.
    var setsDialog by remember { mutableStateOf<Boolean?>(null) }
    // Key of the row whose action dialog is open, or null when it is closed.
    val editingState = remember { mutableStateOf<String?>(null) }
    var editing by editingState
    // Key and index of the row whose dialog just closed; the index is the fallback slot when the
    // key is no longer listed.
    val refocusState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var refocus by refocusState

    // Counted from the list on every recomposition.
    val autos = items.count { it.entry.auto }

    // The list column and the saved-sets column sit side by side with a fixed gap.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Palette.bg)
                .padding(horizontal = 40.dp, vertical = 24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list column, with its buttons in a row straight under the list.
        Column(modifier = Modifier.width(LIST_WIDTH).fillMaxHeight()) {
            Text(
                text = "Channel Hopper",
                color = Palette.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text =
                    "Hold Play/Pause while watching to flip between these. Pinned slots stay, in your order; " +
                        "auto slots are what you watched in the last 3 hours and your teams' live games.",
                color = Palette.dim,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The empty-state text sits above an empty LazyColumn, so the buttons still follow
            // right under it.
            if (items.isEmpty()) {
                // Never strand the viewer on a blank table.
                Text(
                    text = "Nothing here yet. Hold OK on a game card or a Live TV channel to pin it.",
                    color = Palette.text,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(14.dp))
            }
            LazyColumn(
                // fill=false caps the scroller at its content's height instead of
                // stretching it to whatever is left, so the buttons follow right under it.
                modifier = Modifier.weight(1f, fill = false),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The item key gives each row a stable identity across reorders, so its state and
                // its requester in rows follow the item rather than the position.
                items(items.size, key = { items[it].key }) { index ->
                    ChannelHopperItemContent(index, items, rows, editingState, nowOn)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.width(LIST_WIDTH),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pushes the buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // autoCount is read at click time rather than during composition, so the notice
                // reflects the count when pressed.
                Button(onClick = { AppNotice.show(fillNotice(autoCount()), 2500L) }) { Text("help me fill in these slots") }
                // Dim (not hidden) when there is nothing to clear, so the control stays
                // where it is expected.
                Button(
                    onClick = { if (autos > 0) onClearAuto() },
                    modifier = Modifier.focusRequester(clearFocus),
                ) {
                    Text(
                        text = if (autos > 0) "Clear auto slots ($autos)" else "No auto slots",
                        modifier = Modifier.alpha(if (autos > 0) 1f else 0.6f),
                        fontSize = 15.sp,
                    )
                }
            }
        }

        Spacer(Modifier.width(24.dp))

        // Saved sets: bank the current pinned order and load it back later.
        Column(
            modifier = Modifier.padding(top = 4.dp).width(SIDE_WIDTH),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Saved sets", color = Palette.dim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Save and Load sit side by side.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SideButton("Save as set…", modifier = Modifier.weight(1f).focusRequester(saveFocus)) {
                    setsDialog = true
                }
                SideButton(
                    "Load a set…",
                    modifier = Modifier.weight(1f).focusRequester(loadFocus),
                    dimmed = savedSets.isEmpty(),
                ) {
                    // Never open an empty picker — that is a dead end with no way forward.
                    if (savedSets.isNotEmpty()) setsDialog = false
                }
            }
            Text("Keeps your pinned slots, to load again another day.", color = Palette.dim, fontSize = 12.sp)
        }
    }

    // One dialog, two modes: Save picks a name from HopperSets.NAMES; Load picks from the
    // saved ones. Closing it hands focus back to whichever button opened it.
    setsDialog?.let { saving ->
        Dialog(
            onDismissRequest = {
                setsDialog = null
                runCatching { (if (saving) saveFocus else loadFocus).requestFocus() }
            },
        ) {
            // Only the first name's button gets this requester, so focus opens on the top choice.
            // It is remembered per dialog opening because the dialog leaves composition when
            // closed.
            val first = remember { FocusRequester() }
            // Loading lists only the sets that exist; saving lists every name.
            val names = if (saving) HopperSets.NAMES else HopperSets.NAMES.filter { it in savedSets }
            Column(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Palette.card)
                        .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = if (saving) "Save as set" else "Load a set",
                    color = Palette.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text =
                        if (saving) {
                            "Keeps your pinned slots. A game is found again by its teams, on the day you load it."
                        } else {
                            "Its slots become your pinned ones; what was pinned stays a while as auto slots."
                        },
                    color = Palette.dim,
                    fontSize = 13.sp,
                    modifier = Modifier.width(340.dp),
                )
                names.forEachIndexed { i, name ->
                    Button(
                        onClick = {
                            if (saving) {
                                onSaveSet(name)
                                AppNotice.show(Notice("Saved as $name", NoticeKind.Success), 2000L)
                            } else {
                                // onLoadSet's returned count feeds the notice, so the load has to
                                // run before the notice is built.
                                AppNotice.show(loadSetNotice(name, onLoadSet(name)), 2500L)
                            }
                            setsDialog = null
                            runCatching { (if (saving) saveFocus else loadFocus).requestFocus() }
                        },
                        modifier = (if (i == 0) Modifier.focusRequester(first) else Modifier).width(340.dp),
                    ) { ChannelHopperButtonLabel(savedSets, name) }
                }
            }
            LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
        }
    }

    editing?.let { channelId ->
        val index = items.indexOfFirst { it.key == channelId }
        val item = items.getOrNull(index)
        if (item == null) {
            // Nothing left to act on (cleared elsewhere): close quietly and re-point the focus.
            LaunchedEffect(channelId) {
                // indexOfFirst gives -1 when the key is gone, so the index is clamped to 0 and
                // focus falls to the top row.
                refocus = channelId to index.coerceAtLeast(0)
                editing = null
            }
        } else {
            // Actions come from the row's position, so they are rebuilt on every recomposition
            // while the dialog is open and follow reorders made from inside it.
            val actions = hopperActions(items, index)
            val close = {
                // The acted-on row may be gone, so re-point the focus at its slot.
                refocus = channelId to index.coerceAtLeast(0)
                editing = null
            }
            Dialog(onDismissRequest = close) {
                ChannelHopperItemRow(item, index, items, actions, onAct, channelId, refocusState, editingState).Content()
            }
        }
    }

    // Focus after a row's dialog closes: the same row if it is still listed, else the row
    // that slid into its slot, else the clear button.
    LaunchedEffect(refocus, items) {
        // The effect also restarts whenever items changes, so with nothing pending it must end at
        // once rather than move focus on every list update.
        val pending = refocus ?: return@LaunchedEffect
        val (key, index) = pending
        // Waiting lets the dialog's window go first; a request made while it is still up can land
        // nowhere or be lost.
        delay(100) // after the dialog's window has gone
        // Cleared before requesting focus so the next close sets refocus to a fresh value and
        // retriggers this effect even when it holds the same key and index.
        refocus = null
        // The kept row wins only while its key is still listed, since rows keeps requesters for
        // removed items. Otherwise the same index is clamped to the new last row, so with 5 rows
        // and slot 4 acted on after a removal leaves 4 rows, focus goes to index 3. An empty list
        // gives lastIndex -1, getOrNull returns null, and focus falls to the clear button.
        val target =
            rows[key]
                ?.takeIf { items.any { it.key == key } }
                ?: items
                    .getOrNull(index.coerceAtMost(items.lastIndex))
                    ?.let { rows[it.key] }
                ?: clearFocus
        // requestFocus throws when the requester is not attached to a composed node, as for a row
        // scrolled out of the LazyColumn; runCatching turns that into a no-op.
        runCatching { target.requestFocus() }
    }

    LaunchedEffect(Unit) {
        // Landing focus, after a short wait: the first row, or the clear button when
        // there are none.
        delay(100)
        // Runs only once on first composition, so later list changes never pull focus back to the
        // top.
        runCatching { (items.firstOrNull()?.let { rows[it.key] } ?: clearFocus).requestFocus() }
    }
}

@Composable
private fun SideButton(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    dimmed: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors =
            ClickableSurfaceDefaults.colors(
                containerColor = Palette.card,
                contentColor = Palette.text,
                focusedContainerColor = Palette.text,
                focusedContentColor = Palette.bg,
            ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
    ) {
        // Only the label is dimmed, so a dimmed button keeps its full focus colours and is still
        // clickable.
        Text(
            text = text,
            modifier = Modifier.alpha(if (dimmed) 0.6f else 1f),
        )
    }
}

/** Closes the slot editor and hands focus back to the row by [key], or else by [index]. */
internal fun closeSlotEditor(key: String, index: Int, refocus: MutableState<Pair<String, Int>?>, editing: MutableState<String?>) {
    refocus.value = key to index.coerceAtLeast(0)
    editing.value = null
}
