/*
 * Draws the body of a wall day card from at, the item's date and zone. It fills ComingBody with
 * the date parts of at and a label that depends on whether the day is reminded. It also passes the
 * date kind's kicker and a detail line built from the name and, for timed days, the time in zone.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldeno.gameday.home.ComingItem
import java.time.ZoneId
import java.time.ZonedDateTime

// Card body for a wall day in the "coming up" row.
internal class ComingUpWallCard internal constructor(
    internal val at: ZonedDateTime,
    internal val item: ComingItem,
    internal val zone: ZoneId
) : (BoxScope, Composer, Int) -> Unit {

    override fun invoke(homeCard: BoxScope, composer: Composer, i: Int) {
        // Skips when nothing changed and the composer allows skipping.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-232640824, i, -1,
                    "com.taldeno.gameday.ui.ComingUp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomePage.kt:926)")
            }
            val day = DAY.format(at)
            val dayOfMonth = at.dayOfMonth.toString()
            val month = MONTH.format(at)
            // A reminded day is labelled "Your reminder", and any other day "Wall".
            val label = if ((item as ComingItem.WallDay).reminded) "Your reminder" else "Wall"
            val kicker = (item as ComingItem.WallDay).date.kind.kicker
            // Name and, for timed days, the local time; blank parts are dropped.
            val parts = listOf(
                (item as ComingItem.WallDay).date.name,
                if ((item as ComingItem.WallDay).date.timed)
                    TIME.format((item as ComingItem.WallDay).date.at.atZone(zone)) else ""
            )
            // For example, an untimed day named "Final" yields just "Final", while a timed day
            // with a blank name leaves only the time.
            val shown = ArrayList<String>()
            for (part in parts) {
                if (!part.isBlank()) {
                    shown.add(part)
                }
            }
            // The reminded flag also goes to ComingBody alongside the text.
            ComingBody(day, dayOfMonth, month, label, kicker, shown.joinToString(" \u00b7 "),
                (item as ComingItem.WallDay).reminded, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
