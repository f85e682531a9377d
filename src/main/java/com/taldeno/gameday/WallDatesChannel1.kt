/*
 * Adapts a Matcher into a plain function from a Channel to its list of dates.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Matcher
import java.time.LocalDate

internal class WallDatesChannel1(private val matcher: Matcher) : (Channel) -> List<LocalDate> {
    override fun invoke(p1: Channel): List<LocalDate> = matcher.dates(p1)
}
