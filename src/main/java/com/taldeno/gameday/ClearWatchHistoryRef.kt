/*
 * Wraps an AppViewModel as a no-argument function that calls clearWatchHistory.
 */
package com.taldeno.gameday


private class ClearWatchHistoryRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.clearWatchHistory()
}
