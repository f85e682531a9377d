/*
 * Wraps an AppViewModel as a no-argument function that calls resetFeed.
 */
package com.taldeno.gameday


private class ResetFeedRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.resetFeed()
}
