/*
 * Feeds a fixed M3U body through PlaylistSource, whose fetch lambda answers every request with the
 * given status and body, and checks how entries split into live rows, movies and series, plus the
 * header's guide URLs and time shift. M3u.parse and SignInCheck.headResult are also tested
 * directly, and Xmltv.scan is tested with a callback per programme. Robolectric supplies the
 * SharedPreferences that the source needs.
 */
package com.taldeno.gameday.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** M3U import through the playlist source, and XMLTV reading. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Three counted entries: a .ts under /live/, a movie under /movie/ and an episode under
     * /series/. The trailing bare URL with no #EXTINF is not counted, and the #EXTVLCOPT line
     * belongs to the entry whose URL follows it.
     */
    private val m3u = """
        #EXTM3U url-tvg="http://epg.test/a.xml,http://epg.test/b.xml" tvg-shift="1.5"
        #EXTINF:-1 tvg-id="sky.uk" tvg-logo="http://l/sky.png" group-title="UK | SPORTS",Sky Sports
        #EXTVLCOPT:http-user-agent=Box/1
        http://panel.test/live/u/p/101.ts
        #EXTINF:-1 group-title="Movies",Heat (1995)
        http://panel.test/movie/u/p/202.mkv
        #EXTINF:-1 group-title="Shows",Lost S01E02 Pilot
        http://panel.test/series/u/p/303.mp4
        stray-url-without-extinf
    """.trimIndent()

    private fun source(body: String, code: Int = 200): PlaylistSource {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE)
        return PlaylistSource(PlaylistLogin("http://panel.test/get.php"), tmp.newFolder(), File(tmp.root, "vod"), prefs,
            { _, _, _ -> GuideResponse(code, body = body.byteInputStream()) })
    }

    @Test fun importsAPlaylist() = runBlocking {
        val source = source(m3u)
        val list = source.download()
        // Only the /live/ entry becomes a live row, and its id is the number in the URL's file
        // name.
        assertEquals(listOf(101L), list.rows.map { it.id })
        assertEquals("Sky Sports", list.rows[0].name)
        assertEquals("sky.uk", list.rows[0].epgId)
        assertEquals(listOf("UK | SPORTS"), list.categories.values.toList())
        assertEquals(listOf("http://epg.test/a.xml", "http://epg.test/b.xml"), source.guideUrls())
        // tvg-shift is in hours, so 1.5 becomes 5400 seconds.
        assertEquals(5400L, source.guideShiftSeconds())

        val cat = source.categories(VodKind.MOVIE).single()
        assertEquals("Movies", cat.name)
        assertEquals(listOf(202L), source.items(VodKind.MOVIE, cat.id).map { it.id })
        val show = source.items(VodKind.SERIES, source.categories(VodKind.SERIES).single().id).single()
        assertEquals("Lost", show.name)
        // The S01E02 title yields a show named by the words before the code, with episode 2 filed
        // under season 1.
        assertEquals(listOf(2), source.series(show.id).seasons[1]!!.map { it.number })
    }

    @Test fun parserAndRefusals() = runBlocking {
        val entries = mutableListOf<M3u.Entry>()
        val stats = M3u.parse(m3u.byteInputStream()) { entries += it }
        assertEquals(3, stats.entries)
        // The http-user-agent option becomes a User-Agent header on its own entry only; the next
        // entry has none.
        assertEquals(mapOf("User-Agent" to "Box/1"), entries[0].headers)
        assertEquals(emptyMap<String, String>(), entries[1].headers)
        assertEquals(PlaylistVod.Kind.EPISODE, PlaylistVod.kind(entries[2]))

        assertEquals(SignInResult.PlaylistFound("ua", true), SignInCheck.headResult(m3u, "ua"))
        assertEquals(SignInResult.NotPlaylist, SignInCheck.headResult("<html></html>", "ua"))
        // A body holding only the #EXTM3U header and no entries is refused as not a playlist.
        try { source("#EXTM3U\n").download(); throw AssertionError("empty") } catch (_: NotAPlaylistException) {}
        // A 304 with no cached copy to fall back on surfaces as ProviderHttpException carrying
        // that code.
        try { source("", 304).download(); throw AssertionError("304 with no cache") } catch (e: ProviderHttpException) {
            assertEquals(304, e.code)
        }
    }

    @Test fun readsXmltv() {
        val doc = """<?xml version="1.0"?><tv><channel id="a"/>
            <programme channel="a" start="20260601180000 +0100" stop="20260601190000 +0100"><title><![CDATA[News & more]]></title></programme>
            <programme channel="a" start="202606011900 +0100"><title>Film</title></programme>
            </tv>"""
        val got = mutableListOf<Triple<Long, Long, String>>()
        val scan = Xmltv.scan(doc.byteInputStream(), { _, start, stop, title -> got += Triple(start, stop, title) })
        assertEquals(Xmltv.Outcome.OK, scan.outcome)
        assertEquals(1, scan.channels)
        // The 18:00 start at +0100 is 17:00 UTC, so six holds that instant in epoch seconds and
        // the stop is 3600 later. CDATA and the & come through as plain text.
        val six = java.time.Instant.parse("2026-06-01T17:00:00Z").epochSecond
        assertEquals(Triple(six, six + 3600, "News & more"), got[0])
        // A missing stop reaches the sink as 0; the guide index closes it.
        assertEquals(Triple(six + 3600, 0L, "Film"), got[1])

        assertEquals(Xmltv.Outcome.NOT_XMLTV, Xmltv.scan("<html/>".byteInputStream(), { _, _, _, _ -> }).outcome)
        // Cutting off the closing tv tag gives CUT_OFF rather than OK, which tells a truncated
        // download apart from a complete one.
        assertEquals(Xmltv.Outcome.CUT_OFF, Xmltv.scan(doc.substringBefore("</tv>").byteInputStream(), { _, _, _, _ -> }).outcome)
        assertNull(Xmltv.time("not a time"))
        assertTrue(Xmltv.time("20260601180000")!! > 0)
    }
}
