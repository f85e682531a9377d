package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Matcher
import com.taldeno.gameday.naming.NamingProfile

/**
 * Builds the [Matcher] from [channels] and [profile]. Internal
 * to [AppViewModel].
 */
internal fun setChannelsMatcher(channels: List<Channel>, profile: NamingProfile): Matcher =
    Matcher(channels, profile)
