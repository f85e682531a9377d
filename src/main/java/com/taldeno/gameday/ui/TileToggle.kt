/*
 * Zero-argument click callback that hands its stored tile to onToggle when invoked.
 */
package com.taldeno.gameday.ui

internal class TileToggle(private val onToggle: (SportsPicker.Tile) -> Unit, private val tile: SportsPicker.Tile) :
    Function0<Unit> {
    override fun invoke() {
        onToggle(this.tile)
    }
}
