/*
 * Exercises HopperStore, which keeps pinned and auto slots, persists each change through a save
 * callback and restores from a saved string. Also exercises Nudges.step, a pure function from a
 * state and an input to the next state and an output. Every clock lambda reads the mutable now, so
 * a test moves time by adding to it, and saves collects every persisted string.
 */
package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.Team
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HopperTest {

    private var now = 1_000_000L
    private val saves = mutableListOf<String>()
    private fun channel(id: Long) = Slot.channel(id, "Channel $id")

    @Test
    fun storeEditsArePersistedAndSurviveARestart() {
        val store = HopperStore(null, { saves += it }, { now })
        (1L..8L).forEach { assertTrue(store.add(channel(it))) }
        // Eight pins fill the store. The ninth add fails and toggling it gives null, while
        // toggling a pinned slot unpins it and returns false.
        assertFalse(store.add(channel(9)))
        assertNull(store.toggle(channel(9)))
        assertEquals(false, store.toggle(channel(8)))
        // Watching an unpinned channel adds it as an auto slot, which lineup lists after the seven
        // remaining pinned ones.
        store.watched(channel(9))
        assertEquals(listOf(false, true), store.state.value.lineup(now).takeLast(2).map { it.auto })

        val keys = store.state.value.pinned.map { it.key }
        // reorder accepts only a full permutation of the pinned keys; a list missing one key is
        // refused.
        assertFalse(store.reorder(keys.drop(1)))
        assertTrue(store.reorder(keys.reversed()))
        store.act("channel:1", SlotAction.REMOVE)
        store.saveSet("Evening", store.state.value.pinned.map { SetSlot(it.kind, it.id, it.title) })

        // Restoring from the last save keeps the reversed order without the removed channel, keeps
        // the dismissal, and keeps the saved set.
        val restored = HopperStore(saves.last(), {}, { now })
        assertEquals(keys.reversed().dropLast(1), restored.state.value.pinned.map { it.key })
        assertTrue("channel:1" in restored.state.value.dismissed)
        // loadSet maps stored slots back through the lambda and returns how many it loaded: seven
        // pinned minus the removed one gives six. An unknown name gives null.
        assertEquals(6, restored.loadSet("Evening") { set -> set.slots.map { Slot.channel(it.id.toLong(), it.title) } })
        assertNull(restored.loadSet("Morning") { emptyList() })
        val saved = saves.size
        // Removing the same unknown key twice saves only once, so a repeat that changes nothing
        // writes nothing.
        store.act("channel:404", SlotAction.REMOVE)
        store.act("channel:404", SlotAction.REMOVE)
        assertEquals(saved + 1, saves.size)
    }

    @Test
    fun autoSlotsExpireAfterThreeHoursAndHopBackReturnsThePreviousSlot() {
        val store = HopperStore(null, { saves += it }, { now })
        // A hop from 1 to 2 lists the destination first. hopBack returns the earlier slot once,
        // then null.
        store.hopped(channel(1), channel(2))
        assertEquals(listOf("channel:2", "channel:1"), store.state.value.lineup(now).map { it.key })
        assertEquals("channel:1", store.hopBack()?.key)
        assertNull(store.hopBack())
        // Just past AUTO_MS the auto slots drop out of lineup.
        now += ChannelHopper.AUTO_MS + 1
        assertEquals(emptyList<HopperEntry>(), store.state.value.lineup(now))
    }

    private fun match(state: GameState, away: String?, home: String?, start: Instant = Instant.ofEpochMilli(now)) = GameView(
        Game("g1", League.EPL, start, state, "12'", team("ARS"), team("CHE"), away, home, emptyList()),
        listOf(StreamOption(Channel(5, "Sky", "UK", "sky", "uk", "GB"), "Sky", 1)),
        favorite = true,
    )

    private fun team(abbr: String) = Team(abbr, abbr, abbr, abbr, abbr, abbr)

    private fun input(gv: GameView, mode: NudgeMode = NudgeMode.NUDGE, auto: Boolean = false) = Nudges.Input(
        listOf(HopperItem(HopperEntry(HopperItems.slotOf(gv), auto), gv)),
        currentKey = null, currentFollowed = false, hide = { false }, now = now, menuOpen = false,
        mode = mode, watching = Watching.CHANNEL,
    )

    @Test
    fun nudgesStaySilentOnFirstLookThenAnnounceGoalsWithACooldown() {
        // The first step only records the score, so nothing shows.
        var (state, out) = Nudges.step(NudgeState(), input(match(GameState.LIVE, "0", "0")))
        assertEquals(Nudges.Out.None, out)

        now += 10_000
        Nudges.step(state, input(match(GameState.LIVE, "1", "0"))).let { (s, o) -> state = s; out = o }
        assertTrue((out as Nudges.Out.Show).nudge.text.startsWith("ARS score"))

        now += 10_000
        // A second goal inside GAP_MS stays silent but is held for later.
        Nudges.step(state, input(match(GameState.LIVE, "1", "1"))).let { (s, o) -> state = s; out = o }
        assertEquals(Nudges.Out.None, out)

        now += Nudges.GAP_MS
        // The goal scored during the cooldown surfaces once it ends.
        val held = Nudges.step(state, input(match(GameState.LIVE, "1", "1"))).second
        assertTrue(held.toString(), (held as? Nudges.Out.Show)?.nudge?.text.orEmpty().startsWith("CHE score"))
        // A score bump is momentary: even in auto-hop mode it only shows.
        val bump = Nudges.step(state, input(match(GameState.LIVE, "2", "1"), NudgeMode.AUTO_HOP)).second
        assertTrue(bump is Nudges.Out.Show)
        // OFF suppresses the nudge that NUDGE and AUTO_HOP both show for the same input.
        assertEquals(Nudges.Out.None, Nudges.step(state, input(match(GameState.LIVE, "2", "1"), NudgeMode.OFF)).second)
    }

    @Test
    fun aPinnedGameAboutToStartGetsAKickoffNudge() {
        val soon = match(GameState.PRE, null, null, Instant.ofEpochMilli(now + 50_000))
        val out = Nudges.step(NudgeState(), input(soon)).second as Nudges.Out.Show
        assertTrue(out.nudge.text, out.nudge.text.endsWith("kicks off in 1 min"))
        // A start 50 s away reads as one minute. nextKickoff gives the moment KICKOFF_MS before
        // the start.
        assertEquals(now + 50_000 - Nudges.KICKOFF_MS, Nudges.nextKickoff(NudgeState(), input(soon).items, now - 30_000))
    }
}
