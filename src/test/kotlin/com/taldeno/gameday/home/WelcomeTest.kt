/*
 * Checks Welcome.suggestions, which builds three how-to cards from setup picks and a translation
 * language, and Welcome.tried and Welcome.shows, which decide when the welcome stops appearing.
 */
package com.taldeno.gameday.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home's welcome: which three cards a new user gets, and when they stop showing. */
class WelcomeTest {
    @Test
    fun picksLeadToTheHopperThenTheWallOfAnotherPick() {
        // A pick with no wall leads to the hopper card, and a pick with a wall leads to walls and
        // quotes its next time. The language then fills the third slot with translation.
        val s = Welcome.suggestions(
            listOf(SetupPick("NBA", null), SetupPick("Arsenal", "Matchday Wall", "Sat 3:00 PM")), "German",
        )
        assertEquals(listOf(HowTo.HOPPER, HowTo.WALLS, HowTo.TRANSLATE), s.map { it.howTo })
        assertEquals("You picked NBA", s[0].kicker)
        assertEquals("You picked Arsenal", s[1].kicker)
        assertTrue(s[1].body, s[1].body.endsWith("Next one: Sat 3:00 PM."))
        // Without picks the Live TV tips lead and leave one slot, which translation doesn't take unless set.
        assertEquals(listOf(HowTo.NUMBERS, HowTo.PEEK, HowTo.PHONE), Welcome.suggestions(emptyList(), null).map { it.howTo })
    }

    @Test
    fun theWelcomeEndsAfterThreeLaunchesOrTwoTried() {
        val shown = Welcome.suggestions(emptyList(), null)
        // One opened from the welcome and one used in the player make two tried.
        val tried = Welcome.tried(shown, setOf(HowTo.NUMBERS), mapOf(UseEvent.PEEK_USED to 1))
        assertEquals(2, tried)
        // Two tried hides the welcome even on the first launch. With one tried it still shows on
        // the third launch, and with none it is gone by the fourth.
        assertFalse(Welcome.shows(1, tried))
        assertTrue(Welcome.shows(3, 1))
        assertFalse(Welcome.shows(4, 0))
    }
}
