package com.taldeno.gameday.ui

import com.taldeno.gameday.home.JumpItem

private class PlayGameAction(
    private val actions: HomeActions,
    private val item: JumpItem
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the item is a JumpItem.Game.
        actions.playGame((item as JumpItem.Game).view)
    }
}
