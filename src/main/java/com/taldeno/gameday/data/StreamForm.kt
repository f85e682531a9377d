package com.taldeno.gameday.data

/** Stream form checks. */
object StreamForm {
    /** Whether [url]'s path ends in `.m3u8`, ignoring case, query and fragment. */
    fun isHls(url: String): Boolean {
        // With no query or fragment the check runs against the end of the whole string.
        val cut = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
        // A path shorter than five characters gives a negative offset, which regionMatches answers
        // with false.
        return url.regionMatches(cut - 5, ".m3u8", 0, 5, ignoreCase = true)
    }
}
