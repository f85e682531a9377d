/*
 * Derives the sports channel list from the live rows, the category map and the naming profile, and
 * logs the elapsed milliseconds under the YagiPerf tag.
 */
package com.taldeno.gameday

import android.os.SystemClock
import com.taldeno.gameday.data.LiveList
import com.taldeno.gameday.data.SportsChannels
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.naming.NamingProfile

internal fun deriveChannelList(
    model: AppViewModel,
    live: LiveList,
    categories: Map<String, String>,
    profile: NamingProfile,
): List<Channel> {
    // uptimeMillis counts from boot and skips deep sleep, so changes to the wall clock do not skew
    // the logged duration.
    val started = SystemClock.uptimeMillis()
    val channels = SportsChannels.derive(live.rows, categories, profile)
    YagiLog.i("YagiPerf", "sports channels: ${SystemClock.uptimeMillis() - started} ms")
    return channels
}
