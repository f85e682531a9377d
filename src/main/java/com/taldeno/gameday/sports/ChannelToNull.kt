/*
 * Function object that maps every channel to null, ignoring its argument.
 */
package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Channel

private object ChannelToNull : (Channel) -> Nothing? {
    override fun invoke(channel: Channel): Nothing? = null
}
