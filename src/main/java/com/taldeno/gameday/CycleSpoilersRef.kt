/*
 * Wraps an AppViewModel as a no-argument function that calls cycleSpoilers.
 */
package com.taldeno.gameday


private class CycleSpoilersRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.cycleSpoilers()
}
