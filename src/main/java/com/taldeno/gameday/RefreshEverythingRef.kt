/*
 * Wraps an AppViewModel as a no-argument function that calls refreshEverything.
 */
package com.taldeno.gameday


private class RefreshEverythingRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.refreshEverything()
}
