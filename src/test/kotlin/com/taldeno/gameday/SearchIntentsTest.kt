/*
 * Checks SearchIntents.read: both search actions are NEW with no flags, ACTION_SEARCH with
 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is OLD_FROM_HISTORY, and any other action is NOT_SEARCH.
 */
package com.taldeno.gameday

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchIntentsTest {
    @Test
    fun searchActionsOpenUnlessReplayedFromRecents() {
        assertEquals(SearchIntents.Decision.NEW, SearchIntents.read(Intent.ACTION_SEARCH, 0))
        assertEquals(SearchIntents.Decision.NEW, SearchIntents.read("com.google.android.gms.actions.SEARCH_ACTION", 0))
        assertEquals(SearchIntents.Decision.OLD_FROM_HISTORY,
            SearchIntents.read(Intent.ACTION_SEARCH, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals(SearchIntents.Decision.NOT_SEARCH, SearchIntents.read(Intent.ACTION_MAIN, 0))
        // The log line gives the text's length, not the text itself.
        assertEquals("old system search from Recents ignored, text length 3",
            SearchIntents.logLine(SearchIntents.Decision.OLD_FROM_HISTORY, 3))
    }
}
