/*
 * Fetches every league's team groups concurrently in the given scope and joins them into one list.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Results keep the leagues' order, and an empty league list yields an empty list.
 */
internal suspend fun AppViewModel.loadAllTeamGroups(
    scope: CoroutineScope,
    leagues: List<League>
): List<TeamGroup> = leagues
    .map { league -> scope.async { loadTeamGroupsCached(league) } }
    .awaitAll()
    .flatten()
