/*
 * Wraps an AppViewModel as a function that returns the String from streamNote for an id and a
 * Long.
 */
package com.taldeno.gameday


private class StreamNoteRef(private val receiver: AppViewModel) : (String, Long) -> String {
    override fun invoke(id: String, value: Long) = receiver.streamNote(id, value)
}
