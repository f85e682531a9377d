/*
 * Builds lineups from six channels over four categories and checks TvClassifier's country filter,
 * and Rail's rail and per-source lists under favourites and hidden channels. Also checks how
 * Locals reads local-station names into city, call sign, network, state and number.
 */
package com.taldeno.gameday.lineup

import com.taldeno.gameday.LiveTvState
import com.taldeno.gameday.data.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LineupTest {
    private val categories = mapOf("1" to "US| NEWS", "2" to "US| SPORTS", "3" to "UK| ENTERTAINMENT", "4" to "US| NETFLIX")
    private val channels = listOf(
        LiveChannel(1, "US: CNN HD", "1", "http://logo/cnn.png", hasGuide = true),
        LiveChannel(2, "US: CNN", "1", "http://logo/cnn.png"),
        LiveChannel(3, "US: ESPN HD", "2", "http://logo/espn.png", hasGuide = true),
        LiveChannel(4, "US: ESPN 2", "2", null),
        LiveChannel(5, "UK: BBC One", "3", "http://logo/bbc1.png"),
        LiveChannel(6, "US: Netflix Movies", "4", null),
    )
    private val byId = { id: Long -> channels.firstOrNull { it.id == id } }

    @Test fun classifierKeepsTheChosenCountries() {
        // Only countries in the chosen list get counts, so the UK channel's country is absent.
        val lineup = TvClassifier.build(channels, categories, listOf("US"), Hints.forZone("America/New_York"))
        assertEquals(setOf("US"), lineup.counts.keys)
    }

    @Test fun railAndListsFollowTheLineup() {
        fun entry(key: String, name: String, genre: Genre, vararg ids: Long) =
            TvChannel(key, "US", name, TvSection.NETWORK, genre, ids.map { byId(it)!! }, ids.first())
        val cnn = entry("US:cnn", "Cnn News", Genre.NEWS, 1, 2)
        val espn = entry("US:espn", "Espn", Genre.SPORTS, 3)
        val netflix = MoreGroup("4", "US", "Netflix", TvSection.MORE_SERVICE, listOf(channels[5]))
        // The id map sends channels 1 and 2 to the first entry and channel 3 to the second, which
        // is how a favourite or hidden id finds its entry.
        val lineup = Lineup(mapOf("US" to listOf(espn, cnn)), emptyList(), emptyList(), emptyList(), listOf(netflix),
            (1L..3L).associateWith { if (it < 3) cnn else espn }, emptyMap())
        // Channel 2 is a favourite and channel 1 is hidden, and both are variants of the same
        // entry.
        val state = LiveTvState(loaded = true, chosen = listOf("US"), lineup = lineup, favorites = listOf(2), hiddenChannels = setOf(1))

        val rail = Rail.build(lineup, state, byId).map { r ->
            when (r) { is RailRow.Item -> "${r.label}:${r.count}"; is RailRow.Header -> r.label; is RailRow.Note -> r.label }
        }
        assertTrue(rail.containsAll(listOf("Favourites:1", "United States", "All channels A–Z:2", "News:1", "Sports:1", "MORE", "Streaming services")))

        // CNN is hidden through its first variant, so the full list drops the whole entry.
        assertEquals(listOf("US:espn"), Rail.list(TvSource.Row("US", null), lineup, state, byId = byId).map { it.key })
        val fav = Rail.list(TvSource.Favorites, lineup, state, byId = byId).single()
        // The favourite comes back as its whole entry with both ids, and forPlayer picks id 1.
        assertEquals(listOf(1L, 2L), fav.ids)
        assertEquals(1L, fav.forPlayer().id)
        assertFalse(HiddenChannels.canHide(fav, setOf(2), emptySet()))
        // A MORE group lists its channels under keys built from the channel id.
        assertEquals(listOf("id:6"), Rail.list(TvSource.More("4"), lineup, state, byId = byId).map { it.key })
    }

    @Test fun localStationsAndTheirMarkets() {
        val hit = Locals.find("ABC 7 WABC NEW YORK NY")!!
        // The words of the name are sorted into city, call sign, network, state and channel
        // number.
        assertEquals(listOf("NEW YORK", "WABC", "ABC", "NY", "7"), listOf(hit.city, hit.callSign, hit.network, hit.state, hit.number))
        assertEquals(null, Locals.find("WEST COAST STORIES"))
        // A CityMatcher built from a given set of cities finds that city in a name that has no
        // call sign.
        assertEquals("PORTLAND", Locals.CityMatcher(setOf("PORTLAND")).find("FOX 12 PORTLAND")?.city)
        // The state from one sighting of a city fills in another sighting that has none, so both
        // keys read as the same market. displayName then title-cases the city.
        val keys = Locals.marketKeys(listOf(Locals.Seen("a", "FOX", "PORTLAND", "ME"), Locals.Seen("b", "CBS", "PORTLAND", null)))
        assertEquals("PORTLAND, ME", keys["b" to "PORTLAND"])
        assertEquals("Portland, ME", Locals.displayName("PORTLAND, ME"))
    }
}
