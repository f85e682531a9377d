/*
 * Wraps an AppViewModel as a function that returns the Int produced by hopperFillTop.
 */
package com.taldeno.gameday


private class HopperFillTopRef(private val receiver: AppViewModel) : () -> Int {
    override fun invoke() = receiver.hopperFillTop()
}
