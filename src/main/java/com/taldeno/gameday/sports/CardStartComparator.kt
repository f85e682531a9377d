/*
 * Orders cards ascending by game start; compareValues sorts a null start first.
 */
package com.taldeno.gameday.sports

import kotlin.comparisons.compareValues

private class CardStartComparator : Comparator<Wrestling.Card> {
    override fun compare(
        a: Wrestling.Card,
        b: Wrestling.Card,
    ) = compareValues(a.game.start, b.game.start)
}
