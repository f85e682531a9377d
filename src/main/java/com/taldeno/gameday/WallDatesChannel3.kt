/*
 * Function object mapping a Channel to the dates the matcher reports, the same as
 * WallDatesChannel1.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Matcher
import java.time.LocalDate

internal class WallDatesChannel3(private val matcher: Matcher) : (Channel) -> List<LocalDate> {
    override fun invoke(p1: Channel): List<LocalDate> = matcher.dates(p1)
}
