/*
 * Treats a channel as avoided when the StreamHealth scores mark it bad under "tv" or demote it,
 * and swaps in the first variant that is not avoided.
 */
package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.StreamHealth

import java.time.LocalDate

object TvHealth {
    const val MARKED = "tv"

    fun avoid(scores: StreamHealth.Scores, id: Long): Boolean =
        scores.markedBad(MARKED, id) || scores.demoted(id)

    /** Prefer another working variant when the wanted channel should be avoided. */
    fun pick(
        wanted: LiveChannel,
        variants: List<LiveChannel>,
        avoid: (Long) -> Boolean,
    ): LiveChannel {
        if (!avoid(wanted.id)) return wanted
        // Returns wanted when no other variant passes, including when the list is empty.
        return variants.firstOrNull { it.id != wanted.id && !avoid(it.id) } ?: wanted
    }

    fun dropContext(day: LocalDate): String {
        return "$MARKED:$day"
    }
}
