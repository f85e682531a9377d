/*
 * Wraps an AppViewModel as a function that forwards an id and a Long to markBadStream.
 */
package com.taldeno.gameday


private class MarkBadStreamRef(private val receiver: AppViewModel) : (String, Long) -> Unit {
    override fun invoke(id: String, value: Long) = receiver.markBadStream(id, value)
}
