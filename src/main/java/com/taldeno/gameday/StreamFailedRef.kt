/*
 * Wraps an AppViewModel as a function that forwards an id and a Long to streamFailed.
 */
package com.taldeno.gameday


private class StreamFailedRef(private val receiver: AppViewModel) : (String, Long) -> Unit {
    override fun invoke(id: String, value: Long) = receiver.streamFailed(id, value)
}
