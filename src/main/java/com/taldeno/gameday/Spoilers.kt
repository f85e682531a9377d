package com.taldeno.gameday

/** How much of game results to show: to everyone, hidden for the user's
 *  favorite teams, or hidden for all games. */
enum class Spoilers(val label: String) {
    SHOW("Shown"),
    HIDE_MINE("Hidden for my teams"),
    HIDE_ALL("Hidden for all games");

    /**
     * HIDE_MINE hides a game only when the game is marked as a favorite.
     */
    fun hides(gv: GameView): Boolean = when (this) {
        SHOW -> false
        HIDE_MINE -> gv.favorite
        HIDE_ALL -> true
    }
}
