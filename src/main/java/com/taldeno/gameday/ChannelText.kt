/*
 * Adapts the matcher's text lookup into a function from Channel to String.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Matcher

internal class ChannelText(private val matcher: Matcher) : (Channel) -> String {
    override fun invoke(channel: Channel): String = matcher.text(channel)
}
