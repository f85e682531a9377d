package com.taldeno.gameday.ui

/** Notice lines of the home and library feeds. */
object FeedCopy {
    /** After a title is taken off Continue watching (with an undo). */
    const val REMOVED = "Removed from Continue watching"

    /** After "Not interested" on a home card (with an undo). */
    const val NOT_INTERESTED_DONE = "Got it · you won't see it here"
}
