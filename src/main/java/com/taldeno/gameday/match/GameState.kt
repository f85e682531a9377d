/*
 * Enumerates three game states; ordinal order is PRE, LIVE, then POST.
 */
package com.taldeno.gameday.match

enum class GameState {
    PRE,
    LIVE,
    POST
}
