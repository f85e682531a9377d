/*
 * Connects the app's top-level Compose state holders to its actions. Small getters and setters
 * read and write single MutableState values, and handlers rewrite those holders when a hopper item
 * is played, the phone asks for a hop, a game is tapped or search opens. A phone request goes
 * through appPhoneHopWithoutPlayer, which refuses while a VodPlay is set, looks up the key, resets
 * the overlay holders, reports the hop to the view model and then calls appHopTo. appHopTo hands
 * the player, wall and channel-list holders either a new value or null, depending on the kind of
 * item. appResolveSlot turns a Slot into a HopperItem, and a DisposableEffect body reports
 * foreground changes to the phone hopper.
 */
package com.taldeno.gameday

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.hopper.HopperEntry
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.profiles.ProfilesNav
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.search.SearchKind
import com.taldeno.gameday.search.SearchScopes
import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.FeedCopy
import com.taldeno.gameday.ui.GlobalSearchNav
import com.taldeno.gameday.ui.Notice
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.ui.VodPlay
import com.taldeno.gameday.ui.Zap
import com.taldeno.gameday.ui.hopperToggleNotice
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import java.time.Instant
import java.time.LocalDate

/**
 * Each getter below returns its holder's current value, and reading it inside a composable makes
 * that composable recompose when the holder is later written.
 */
private fun appLambda30(state: MutableState<GameView?>): GameView? = state.value

private fun appLambda33(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each paired setter writes the holder's value, and every composable that read the holder is
 * scheduled to recompose.
 */
private fun appLambda34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda36(state: MutableState<GameView?>): GameView? = state.value

private fun appLambda39(state: MutableState<Long?>): Long? = state.value

private fun appLambda42(state: MutableState<Pair<Wall, Int>?>): Pair<Wall, Int>? = state.value

private fun appLambda45(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda49(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda50(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda52(state: MutableState<WallKind?>): WallKind? = state.value

private fun appLambda58(state: MutableState<Notice?>): Notice? = state.value

private fun appLambda61(state: MutableState<Pair<String?, WallKind?>>): Pair<String?, WallKind?> = state.value

private fun appLambda64(state: MutableState<LocalDate>): LocalDate = state.value

private fun appLambda67(state: MutableState<Instant>): Instant = state.value

private fun appLambda76(state: MutableState<GameView?>): GameView? = state.value

private fun appLambda80(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda83(state: MutableState<ProfilesNav.Page?>): ProfilesNav.Page? = state.value

private fun appLambda86(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda89(state: MutableState<Section>): Section = state.value

private fun appLambda94(state: MutableState<HowTo?>): HowTo? = state.value

private fun appLambda97(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda98(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda100(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda101(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda112(state: MutableState<Pair<List<LiveChannel>, Int>?>): Pair<List<LiveChannel>, Int>? = state.value

private fun appLambda115(state: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>): Pair<Pair<List<LiveChannel>, Int>, RestartOption>? = state.value

private fun appLambda118(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda121(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda122(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda124(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda125(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda133(state: MutableState<VodItem?>): VodItem? = state.value

internal fun appLambda136(state: MutableState<VodPlay?>): VodPlay? = state.value

private fun appLambda139(state: MutableState<VodCategory?>): VodCategory? = state.value

private fun appLambda142(state: MutableState<VodKind>): VodKind = state.value

private fun appLambda145(state: MutableState<VodItem?>): VodItem? = state.value

private fun appLambda148(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda151(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda152(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLambda157(state: MutableState<WatchEntry>): WatchEntry = state.value

private fun appLambda162(state: MutableState<Boolean>): Boolean = state.value

private fun appLambda163(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Plays a hopper item: a channel inside the hopper's list of channels, or a game on its wall or in the player.
private fun appHopTo(
    hopper: List<HopperItem>,
    vm: AppViewModel,
    state: MutableState<GameView?>,
    state2: MutableState<Boolean>,
    state3: MutableState<Pair<Wall, Int>?>,
    state4: MutableState<GameView?>,
    state5: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    state6: MutableState<Pair<List<LiveChannel>, Int>?>,
    item: HopperItem
): Unit {
    // a hop counts as a channel switch
    Zap.switched()
    // Zap.switched has already run by this point, so a hop is counted even when a branch below
    // returns early.
    when (item.slot.kind) {
        SlotKind.CHANNEL -> {
            val channel = item.channel ?: return
            // Only rows with a non-null channel are kept, in hopper order.
            var chans = hopper.mapNotNull { obj: HopperItem -> obj.channel }
            // If the played channel is not among the hopper's channels, the list becomes that one
            // channel. For example, hopper channels [5, 9] and item 12 give [12].
            if (!chans.any { c: LiveChannel -> c.id == channel.id }) chans = listOf<LiveChannel>(channel)
            // Because of the fallback above, a match always exists, so idx is never -1. If an id
            // appears twice, the earlier index wins.
            val idx: Int = chans.indexOfFirst { c: LiveChannel ->
                c.id == channel.id
            }
            appLambda31(state, null)
            appLambda34(state2, false)
            appLambda43(state3, null)
            appLambda37(state4, null)
            appLambda116(state5, null)
            // The list and the item's index go to state6 as one pair. For hopper rows [ch 5, game,
            // ch 9] and item ch 9, the pair is ([5, 9], 1).
            appLambda113(state6, kotlin.Pair(chans, idx))
        }
        SlotKind.GAME -> {
            val g = item.game ?: return
            // A game with no streams returns here before any holder is written, so the screen
            // keeps what it showed.
            if (g.streams.isEmpty()) return
            appLambda113(state6, null)
            appLambda116(state5, null)
            appLambda34(state2, false)
            val w: Wall? = vm.wall(g)
            if (w != null) {
                // start on the broadcast stream, or on the first one
                val streams = w.streams()
                // indexOfFirst gives -1 when no stream is the broadcast, and coerceAtLeast(0)
                // turns that into 0. With streams [A, B] and B the broadcast, pip is 1.
                val pip: Int =
                    streams.indexOfFirst { s: StreamOption ->
                        w.isBroadcast(s.channel.id)
                    }
                appLambda43(
                    state3,
                    kotlin.Pair(
                        w,
                        pip.coerceAtLeast(0)
                    )
                )
                // The player receives the same stream list that pip indexes into, not the game's
                // own list.
                appLambda31(state, g.copy(streams = streams))
            } else {
                // Without a wall, the game keeps its own streams and the wall holder is handed
                // null.
                appLambda43(state3, null)
                appLambda31(state, g)
            }
        }
    }
}

// Tells the phone hopper whether the app is in the foreground while the effect lives.
private fun appLambda177Lambda176(
    lifecycle: Lifecycle,
    vm: AppViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val wake: LifecycleEventObserver =
        LifecycleEventObserver { _, e: Lifecycle.Event ->
            when (e) {
                Lifecycle.Event.ON_START -> vm.phoneHopper.foreground(true)
                Lifecycle.Event.ON_STOP -> vm.phoneHopper.foreground(false)
                else -> {}
            }
        }
    // Adding an observer to a lifecycle that is already started replays the events up to the
    // current state, so in that case ON_START reaches the hopper at once.
    lifecycle.addObserver(wake)
    // The observer is removed when the effect is disposed, so lifecycle changes after that no
    // longer reach this view model's phone hopper.
    return scope.onDispose {
        lifecycle.removeObserver(wake)
    }
}

/**
 * Passes a notice from the phone to AppNotice without an explicit duration.
 */
internal fun appNotifyPhone(notice: Notice): Unit {
    AppNotice.show(notice)
}

// Hops to a hopper item on the phone's request, closing whatever is open first; answers why not otherwise.
private fun appPhoneHopWithoutPlayer(
    hopper: List<HopperItem>,
    vm: AppViewModel,
    state: MutableState<VodPlay?>,
    state2: MutableState<Boolean>,
    state3: MutableState<ProfilesNav.Page?>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    state6: MutableState<Boolean>,
    state7: MutableState<Boolean>,
    state8: MutableState<Boolean>,
    state9: MutableState<Boolean>,
    state10: MutableState<VodItem?>,
    state11: MutableState<GameView?>,
    state12: MutableState<GameView?>,
    state13: MutableState<Boolean>,
    state14: MutableState<Pair<Wall, Int>?>,
    state15: MutableState<GameView?>,
    state16: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    state17: MutableState<Pair<List<LiveChannel>, Int>?>,
    key: String
): HopAnswer {
    // checked before anything is closed, so a refusal leaves the screen as it was
    if (appLambda136(state) != null) return HopAnswer.no("Your TV is playing a movie or show. Stop it there first.")
    // Keys are matched against the list passed in, so an item that has left the hopper since the
    // phone last looked gets a refusal text.
    val item: HopperItem =
        hopper.firstOrNull { i: HopperItem -> i.key == key }
            ?: return HopAnswer.no("That's not in Channel Hopper any more")
    // refusal gives null when the item may be hopped to. Any other answer goes back to the phone
    // as is, and nothing is closed.
    HopAnswer.refusal(item)?.let { return it }
    // The holders are reset only after every check has passed. The Boolean setters write false,
    // and the other calls hand null to their holders.
    appLambda81(state2, false)
    appLambda84(state3, null)
    appLambda87(state4, false)
    appLambda119(state5, false)
    appLambda122(state6, false)
    appLambda125(state7, false)
    appLambda46(state8, false)
    appLambda163(state9, false)
    appLambda134(state10, null)
    appLambda77(state11, null)
    // The view model is told of the hop, with null as its first argument, before appHopTo changes
    // the player holders.
    vm.hopperHopped(null, item.slot)
    appHopTo(hopper, vm, state12, state13, state14, state15, state16, state17, item)
    // OK is returned once the item is found and not refused, even though appHopTo can still return
    // early for an item lacking its game, its channel or any stream.
    return HopAnswer.OK
}

/**
 * Reads an Int holder through intValue, which avoids boxing the number.
 */
private fun appLambda181(state: MutableIntState): Int = state.intValue

// Closes every open overlay so that a hop from the phone is what ends up on screen.
private fun appCloseForPhone(
    state: MutableState<Boolean>,
    state2: MutableState<ProfilesNav.Page?>,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    state6: MutableState<Boolean>,
    state7: MutableState<Boolean>,
    state8: MutableState<Boolean>,
    state9: MutableState<GameView?>,
    state10: MutableState<Boolean>,
    state11: MutableState<WallKind?>
) {
    // Every Boolean is set to false and every other holder is handed null, with no checks, so this
    // can run whatever is open.
    appLambda81(state, false)
    appLambda84(state2, null)
    appLambda87(state3, false)
    appLambda119(state4, false)
    appLambda122(state5, false)
    appLambda125(state6, false)
    appLambda46(state7, false)
    appLambda163(state8, false)
    appLambda77(state9, null)
    appLambda50(state10, false)
    appLambda53(state11, null)
}

private fun appLambda191Lambda190(
    vm: AppViewModel,
    hopperPinned: List<HopperItem>,
    key: String,
    act: SlotAction
): Boolean {
    // slot is null when the key is not among the pinned items, and hopperAct still receives the
    // key and the action.
    val slot: Slot? = hopperPinned.firstOrNull { i -> i.key == key }?.slot
    return vm.hopperAct(key, act, slot)
}

// Finds the hopper row for a slot, or builds one from the live channels or the game index;
// null when there is nothing to show.
private fun appResolveSlot(
    fresh: List<HopperItem>,
    recapIndex: Map<String, GameView>,
    vm: AppViewModel,
    slot: Slot
): HopperItem? {
    // A row already in the fresh list is returned unchanged, so the lookups below run only for
    // slots missing from it.
    fresh.firstOrNull { i: HopperItem -> i.key == slot.key }?.let { return it }
    // Any row built below uses this one HopperEntry, made from the slot with true as its second
    // argument.
    val e = HopperEntry(slot, true)
    return when (slot.kind) {
        // A slot id with no entry in recapIndex also gives null, as does a game in the POST state.
        SlotKind.GAME -> {
            // finished games resolve to nothing
            recapIndex[slot.id]
                ?.takeIf { gv: GameView -> gv.game.state != GameState.POST }
                ?.let { hopperItem: GameView? ->
                    HopperItem(
                        e,
                        hopperItem
                    )
                }
        }
        SlotKind.CHANNEL -> {
            // toLongOrNull turns an id of "42" into 42 and a non-numeric id into null, which makes
            // the result null. When liveTv returns no channel for the id, a LiveChannel is built
            // from the slot's title and icon.
            slot.id.toLongOrNull()?.let { id: Long ->
                HopperItem(
                    e,
                    null,
                    vm.liveTv.channels(listOf(id))
                        .firstOrNull()
                        ?: LiveChannel(id, slot.title, "", slot.icon)
                )
            }
        }
    }
}

// Toggles the slot in the hopper and says what happened.
private fun appToggleHopper(vm: AppViewModel, slot: Slot): Unit {
    // The view model's toggle result is turned into notice text, shown for 2000 ms.
    AppNotice.show(hopperToggleNotice(vm.hopperToggle(slot)), 2000L)
}

// Hides the item and offers an undo for five seconds.
internal fun appNotInterestedWithUndo(vm: AppViewModel, id: String): Unit {
    vm.notInterested(id)
    // The undo block calls interestedAgain with the same id, reversing the notInterested call
    // above.
    AppNotice.show(Notice(FeedCopy.NOT_INTERESTED_DONE), 5000L) {
        vm.interestedAgain(id)
    }
}

// Opens a tapped game: on its wall if it has one, else in the player; a game without streams only gets a notice.
private fun appLambda221Lambda220(
    vm: AppViewModel,
    gameOpen: MutableState<Long?>,
    gridCell: MutableState<GameView?>,
    gameTrace: MutableState<Boolean>,
    stageGame: MutableState<Pair<Wall, Int>?>,
    player: MutableState<GameView?>,
    gv: GameView
): Unit {
    // The wall test comes first, so a game with a wall opens it even when its stream list is empty
    // and never reaches the notice.
    when {
        vm.wall(gv) != null -> {
            appLambda40(gameOpen, null)
            appLambda37(gridCell, gv)
        }
        gv.streams.isEmpty() -> AppNotice.show(Notice("No stream yet  ·  the provider usually adds it a few hours before start"), 3500L)
        else -> {
            // Before playing, the trace flag is set to false and stageGame is handed null, which
            // matches what appHopTo does for a game without a wall.
            appLambda34(gameTrace, false)
            appLambda43(stageGame, null)
            appLambda31(player, gv)
        }
    }
}

/**
 * showSearch takes the value of pip1, while pip is always set to true. query, filter and nav1 go
 * to nav.open unchanged, with null, null and false as defaults.
 */
private fun appOpenSearch(nav: GlobalSearchNav, showSearch: MutableState<Boolean>, pip: MutableState<Boolean>, query: String? = null, filter: SearchKind? = null, nav1: Boolean = false, pip1: Boolean = false): Unit {
    nav.open(query, filter, nav1)
    appLambda152(showSearch, pip1)
    appLambda149(pip, true)
}

/**
 * Opens search with no query and passes pip1 = true, so showSearch becomes true along with pip.
 */
private fun appSearchFrom(nav: GlobalSearchNav, showSearch: MutableState<Boolean>, pip: MutableState<Boolean>, scope: Section): Unit {
    // the search scope follows the current section
    appOpenSearch(nav, showSearch, pip, filter = SearchScopes.start(scope), pip1 = true)
}
