package com.taldeno.gameday

import android.content.Intent

/**
 * Decides whether a search intent is a new search or a replay from Recents
 * ([Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY]), which must not open the sheet.
 */
object SearchIntents {

    enum class Decision {
        /** Not a search at all. */
        NOT_SEARCH,
        /** A new search: open the sheet. */
        NEW,
        /** A replay from Recents: never auto-open the sheet. */
        OLD_FROM_HISTORY,
    }

    /** Takes [action] and [flags] rather than an Intent object. */
    fun read(action: String?, flags: Int): Decision = when (action) {
        // The system search action and the Google search action get the same treatment.
        Intent.ACTION_SEARCH, "com.google.android.gms.actions.SEARCH_ACTION" ->
            if (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) Decision.OLD_FROM_HISTORY
            else Decision.NEW
        else -> Decision.NOT_SEARCH
    }

    /** Log text for a search delivery; it reports only the text length. */
    fun logLine(decision: Decision, length: Int): String =
        if (decision == Decision.OLD_FROM_HISTORY)
            "old system search from Recents ignored, text length $length"
        else
            "system search opened, text length $length"
}
