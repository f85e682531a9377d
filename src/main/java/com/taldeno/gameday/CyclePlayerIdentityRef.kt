/*
 * Wraps an AppViewModel as a function that returns the String produced by cyclePlayerIdentity.
 */
package com.taldeno.gameday


private class CyclePlayerIdentityRef(private val receiver: AppViewModel) : () -> String {
    override fun invoke() = receiver.cyclePlayerIdentity()
}
