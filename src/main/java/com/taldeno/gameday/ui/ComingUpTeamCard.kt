/*
 * Draws the body of a team game card. It takes the game from the item's view and fills ComingBody
 * with the weekday, day of month and month of at. It also passes the fixed label "Your team", the
 * game's headline, and a line joining the league's short name and the time.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldeno.gameday.home.ComingItem
import java.time.ZonedDateTime

// Card body for a team game in the "coming up" row.
internal class ComingUpTeamCard internal constructor(
    internal val item: ComingItem,
    internal val at: ZonedDateTime
) : (BoxScope, Composer, Int) -> Unit {

    override fun invoke(homeCard: BoxScope, composer: Composer, i: Int) {
        // Skips when the changed bits carry no update and the composer allows skipping, which
        // leaves the previous body in place.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1468207921, i, -1,
                    "com.taldeno.gameday.ui.ComingUp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomePage.kt:930)")
            }
            // The cast assumes the item is a TeamGame; any other kind throws.
            val game = (item as ComingItem.TeamGame).view.game
            val day = DAY.format(at)
            val dayOfMonth = at.dayOfMonth.toString()
            val month = MONTH.format(at)
            ComingBody(day, dayOfMonth, month, "Your team", game.headline(),
                game.league.short + " \u00b7 " + TIME.format(at), null, composer, 1575936)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
