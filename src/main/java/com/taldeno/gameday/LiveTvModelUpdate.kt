package com.taldeno.gameday

import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.lineup.Rail
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.naming.NamingProfile
import kotlinx.coroutines.flow.update

/**
 * Publishes a freshly loaded channel list into the model and its state. A result whose
 * [gen] no longer matches the model's list generation is dropped.
 */
internal fun LiveTvModel.applyUpdate(
    list: List<LiveChannel>,
    cats: Map<String, String>,
    profile: NamingProfile,
    gen: Int,
) {
    val idx = list.associateBy { it.id }
    val byGroup = list.groupBy { it.categoryId }
    val groupCounts = byGroup.mapValues { it.value.size }
    val groupCountry = Names.groupCountries(cats, list, profile)
    // A "*" country from the naming step switches to fallback mode, where the choice is forced to
    // "*" instead of the saved countries.
    val wantAll = "*" in groupCountry.values
    // Categories sharing a country code collapse into one entry whose count is the sum of their
    // channel totals; categories with no channels add zero.
    val byCountry = cats.entries.groupBy { groupCountry[it.key].orEmpty() }
        .mapValues { (_, e) -> e.sumOf { groupCounts[it.key] ?: 0 } }
        .filterKeys { it.isNotEmpty() } // categories without a country are left out
    // Countries with no channels are dropped, and the rest are ordered by channel count, largest
    // first.
    val countries = byCountry.map { (code, n) ->
        Country(code, LiveTvModel.countryName(code, profile), n)
    }.filter { it.channels > 0 }.sortedByDescending { it.channels }
    val aliases = Rail.countryGroups(cats.keys, groupCountry)
    // Everything that depends only on the list is computed before taking the lock, so the lock
    // covers just the generation check and the publish.
    synchronized(this) {
        if (gen != listGen) return  // a newer refresh started — drop this one
        channels = list
        categories = cats
        this.groupCountry = groupCountry
        listProfile = profile
        byId = idx
        this.byGroup = byGroup
        // Cleared here; the index for the new list is built below, off-lock.
        searchIndex = null
        archiveByKey = null
        val chosen = if (wantAll) listOf("*") else savedCountries()
        _state.update {
            it.copy(
                loaded = true,
                countries = countries,
                countryGroups = aliases,
                chosen = chosen,
                fallback = wantAll,
            )
        }
        relink()
        regroup()
    }
    // Runs after the lock is released, so the lineup is built from the state published above.
    buildLineup()
    // Ask the guide refresher for the tvg-ids of the list just loaded.
    guideRefresher?.listsReady(LiveTvModel.wantedGuideIds(list))
    // The search index is a pure projection of the list, so build it off-lock.
    val fresh = list.map { Text.norm(it.title) to it }
    synchronized(this) { if (gen == listGen) searchIndex = fresh } // a newer refresh beat us: drop
}
