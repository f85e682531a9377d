/*
 * Carries the unlearned cards to show, plus learned and total counts for progress.
 */
package com.taldeno.gameday.home

data class HowToRow(val cards: List<HowTo>, val learned: Int, val total: Int)
