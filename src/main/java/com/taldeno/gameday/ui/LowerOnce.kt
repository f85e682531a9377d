package com.taldeno.gameday.ui

/**
 * A single-shot memory: once a value is played, no further candidate is looked up until it is
 * retried or reset.
 */
class LowerOnce<T : Any> {
    var played = false
        private set
    private var before: T? = null

    /** Looks up a candidate only while nothing has been played. */
    fun candidate(find: () -> T?): T? = if (played) null else find()

    /** Marks [from] as played. */
    fun play(from: T) {
        played = true
        before = from
    }

    /** Hands back the played value, if any, and resets. */
    fun retry(): T? = (if (played) before else null).also { reset() }

    /** Forgets the played value. */
    fun reset() {
        played = false
        before = null
    }
}
