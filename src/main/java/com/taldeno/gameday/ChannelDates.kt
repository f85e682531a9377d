/*
 * Adapts the matcher's date lookup into a plain function from a Channel to its list of dates.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Matcher
import java.time.LocalDate

private class ChannelDates(private val matcher: Matcher) : (Channel) -> List<LocalDate> {
    override fun invoke(channel: Channel): List<LocalDate> = matcher.dates(channel)
}
