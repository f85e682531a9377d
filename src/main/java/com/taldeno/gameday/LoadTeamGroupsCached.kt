package com.taldeno.gameday

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

internal suspend fun AppViewModel.loadTeamGroupsCached(
    league: League
): List<TeamGroup> {
    // A cached entry is returned as is, with no expiry within the session.
    teamCache[league]?.let { return it }
    // A failed load becomes an empty list, which is never cached, so it retries next call.
    val loaded = runCatching { loadTeamGroups(league) }
        .getOrDefault(emptyList())
    // Memoize in-session, but never cache empties, nor collegiate or
    // cricket groups before the games are ready.
    val cacheable = loaded.isNotEmpty() &&
        (!league.collegiate && league.group != SportGroup.CRICKET || gamesReady)
    if (cacheable) teamCache[league] = loaded
    return loaded
}
