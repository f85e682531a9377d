package com.taldeno.gameday.home

object HowTos {
    private val SPORTS_ORDER = listOf(
        HowTo.HOPPER, HowTo.WALLS, HowTo.PHONE, HowTo.PEEK,
        HowTo.REWIND, HowTo.NUMBERS, HowTo.SPOILERS, HowTo.TRANSLATE,
    )
    /**
     * This order leaves out the sportsOnly cards WALLS and SPOILERS, so total is 6 here against 8
     * for sports.
     */
    private val TV_ORDER = listOf(
        HowTo.NUMBERS, HowTo.PEEK, HowTo.REWIND,
        HowTo.HOPPER, HowTo.PHONE, HowTo.TRANSLATE,
    )

    /** The cards that apply, in display order. */
    fun applicable(hasSports: Boolean): List<HowTo> =
        if (hasSports) SPORTS_ORDER else TV_ORDER

    /** The unlearned cards in display order, with how many are learned out of the total. */
    fun row(hasSports: Boolean, counts: Map<UseEvent, Int>): HowToRow {
        val cards = applicable(hasSports)
        val unlearned = cards.filterNot { it.learned(counts) }
        // For example, with 8 sports cards of which 3 are learned, the row holds 5 cards, learned
        // is 3 and total is 8.
        return HowToRow(unlearned, learned = cards.size - unlearned.size, total = cards.size)
    }
}
