/*
 * Wraps an AppViewModel as a function that calls hopperClearAuto; the block body always returns
 * Unit.
 */
package com.taldeno.gameday


private class HopperClearAutoRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() { receiver.hopperClearAuto() }
}
