/*
 * Covers the On Now list and the guide fetch schedule. OnNow.build joins the lineup, favourite
 * ids, channel-to-guide keys, the guide index and live game info at a given time into sections and
 * rows. It also counts the channels without a guide. GuideSchedule is a pure state machine:
 * after() records a fetch outcome, nextAt() gives the next fetch time or null, and encode/decode
 * round-trip the state.
 */
package com.taldeno.gameday.onnow

import com.taldeno.gameday.data.GuideIndex
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.lineup.Genre
import com.taldeno.gameday.lineup.Lineup
import com.taldeno.gameday.lineup.TvChannel
import com.taldeno.gameday.lineup.TvSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnNowTest {
    @Test fun onNowListsFavouritesThenSectionsWithAGuide() {
        // Each channel has one live stream whose id is also the channel id, so the lineup's id map
        // finds it from that id.
        fun entry(id: Long, key: String, name: String, genre: Genre) =
            TvChannel(key, "US", name, TvSection.NETWORK, genre, listOf(LiveChannel(id, name, "1", null)), id)
        val news = entry(1, "US:news", "World News", Genre.NEWS)
        val sport = entry(2, "US:sport", "Sport One", Genre.SPORTS)
        val film = entry(3, "US:film", "Film Four", Genre.MOVIES)
        val lineup = Lineup(mapOf("US" to listOf(news, sport, film)), emptyList(), emptyList(), emptyList(), emptyList(),
            mapOf(1L to news, 2L to sport, 3L to film), emptyMap())
        val now = 10_000L
        val guide = GuideIndex.of(0, mapOf(
            "news.us" to listOf(Programme("Evening Bulletin", now - 600, now + 600), Programme("Late Report", now + 600, now + 1200)),
            "sport.us" to listOf(Programme("Cup Final", now - 60, now + 6000)),
        ))
        // The film channel has no guide key, which is why noGuide ends at 1.
        val keys = mapOf("US:news" to "news.us", "US:sport" to "sport.us")
        // Channel 1 is the only favourite, and only channel 2 has game info attached.
        val list = OnNow.build(lineup, listOf("US"), null, listOf(1), keys, guide, now, mapOf(2L to OnNowGame("Reds vs Blues", "1-0")))
        // Favourites come first and the sports channel follows in its own section. The film
        // channel, lacking a guide key, forms no section.
        assertEquals(listOf(OnNowSection.FAVORITES, OnNowSection.SPORTS), list.sections.map { it.first })
        val fav = list.rows[0]
        // Now is the programme spanning the time (9,400 to 10,600), and next is the one starting
        // at 10,600.
        assertEquals("Evening Bulletin" to "Late Report", fav.now?.title to fav.next?.title)
        val match = list.rows[1]
        assertTrue(match.live)
        // The game line joins the title and score with " · ".
        assertEquals("Reds vs Blues · 1-0", match.game)
        assertEquals(1, list.noGuide)
    }

    @Test fun guideFetchLadder() {
        val ready = 1_000_000L
        // With no index, the first fetch comes FIRST_DELAY after the ready time. With 0 as the
        // third argument, no time is returned.
        assertEquals(ready + GuideSchedule.FIRST_DELAY, GuideSchedule.nextAt(GuideState(), ready, ready, hasIndex = false))
        assertEquals(null, GuideSchedule.nextAt(GuideState(), ready, 0, hasIndex = false))
        // After one failure, the retry waits BACKOFF[0].
        var s = GuideSchedule.after(GuideState(), GuideOutcome.FAILED, ready, 0)
        assertEquals(ready + GuideSchedule.BACKOFF[0], GuideSchedule.nextAt(s, ready, ready, hasIndex = false))
        // A new index whose programmes run 14 hours past the ready time puts the next fetch 6
        // hours after it.
        s = GuideSchedule.after(s, GuideOutcome.NEW_INDEX, ready, 0, ends = ready + 14 * GuideSchedule.HOUR)
        assertEquals(ready + 6 * GuideSchedule.HOUR, GuideSchedule.nextAt(s, ready, ready, hasIndex = true))
        // The encoded form must carry every field, so decoding gives back an equal state.
        assertEquals(s, GuideSchedule.decode(GuideSchedule.encode(s)))
        // A second 403 on another day within the week parks the guide.
        val day = GuideSchedule.DAY
        s = GuideSchedule.after(GuideState(), GuideOutcome.REFUSED_403, day, 1)
        s = GuideSchedule.after(s, GuideOutcome.REFUSED_403, 3 * day, 3)
        assertTrue(GuideSchedule.isOff(s, 3 * day + 1))
    }
}
