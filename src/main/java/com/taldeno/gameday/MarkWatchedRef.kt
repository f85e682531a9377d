/*
 * Wraps an AppViewModel as a function that forwards a single id to markWatched.
 */
package com.taldeno.gameday


private class MarkWatchedRef(private val receiver: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.markWatched(id)
}
