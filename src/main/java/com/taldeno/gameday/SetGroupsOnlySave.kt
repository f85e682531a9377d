package com.taldeno.gameday

import com.taldeno.gameday.data.ChannelCache
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.naming.NamingProfile

/**
 * Persists the channel list to the cache, keeping its stored date.
 * Failures are returned, not thrown.
 */
internal fun saveGroupsOnly(model: AppViewModel, list: List<Channel>, profile: NamingProfile): Result<Unit> =
    runCatching { ChannelCache.saveKeepingDate(model.cacheFile, list, profile.signature) }
