package com.taldeno.gameday.ui

import com.taldeno.gameday.home.ComingItem

// Opens the game of a team game item.
internal class ComingUpPlayAction internal constructor(
    internal val actions: HomeActions,
    internal val item: ComingItem
) : () -> Unit {

    override fun invoke() {
        // This throws unless the item is a TeamGame.
        actions.playGame.invoke((item as ComingItem.TeamGame).view)
    }
}
