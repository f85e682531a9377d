/*
 * Wraps an AppViewModel as a no-argument function that calls cycleStartOn.
 */
package com.taldeno.gameday


private class CycleStartOnRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.cycleStartOn()
}
