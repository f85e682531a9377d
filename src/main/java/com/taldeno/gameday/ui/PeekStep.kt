package com.taldeno.gameday.ui

/**
 * What pressing a key does to an open [Peek].
 *
 * [peek] is the peek left open afterwards, [switchTo] the channel to change to, if any,
 * and [consumed] whether the key was taken.
 */
data class PeekStep(val peek: Peek?, val switchTo: Int?, val consumed: Boolean)
