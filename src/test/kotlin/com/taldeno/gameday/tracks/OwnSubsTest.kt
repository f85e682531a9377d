/*
 * Tests the path of subtitles sent from a phone: the desk that takes sent files, the text decoder,
 * the zip reader, the name and language readers, the planner that matches files to episodes, the
 * on-disk store and the cue timing. Each test drives one piece with small in-memory inputs and
 * checks the codes, counts and choices it returns. The store test runs a settable clock so that
 * its eviction order is fixed.
 */
package com.taldeno.gameday.tracks

import com.taldeno.gameday.tracks.own.EpisodeRef
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.Incoming
import com.taldeno.gameday.tracks.own.OwnCue
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.OwnSubsStore
import com.taldeno.gameday.tracks.own.OwnSubsUpload
import com.taldeno.gameday.tracks.own.OwnTiming
import com.taldeno.gameday.tracks.own.ShowKey
import com.taldeno.gameday.tracks.own.SubDecode
import com.taldeno.gameday.tracks.own.SubFileLanguage
import com.taldeno.gameday.tracks.own.SubFormat
import com.taldeno.gameday.tracks.own.SubFormats
import com.taldeno.gameday.tracks.own.SubNames
import com.taldeno.gameday.tracks.own.SubPack
import com.taldeno.gameday.tracks.own.SubZip
import com.taldeno.gameday.tracks.own.SubsTarget
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OwnSubsTest {
    /**
     * A one-cue SRT body, used wherever a real subtitle file is needed.
     */
    private val srt = "1\n00:00:01,000 --> 00:00:02,500\nWhere are you going tonight?\n"
    /**
     * A successful parse whose text carries [n], so a test can tell which upload's text the store
     * kept.
     */
    private fun ok(lang: String?, n: Int = 1) = OwnSubsUpload.Result.Ok(
        "x.srt", "text $n", "UTF-8", SubFormats.Parsed(SubFormat.SRT, listOf(OwnCue(0, 1000, "hi"))), lang)

    @Test fun phoneSendWaitsForAFilmAndRefusesBadFiles() {
        val desk = OwnSubsDesk(OwnSubsStore(Files.createTempDirectory("desk").toFile()))
        fun send(vararg f: Pair<String, ByteArray>) = desk.send(f.map { Incoming(it.first, it.second) })
        // Before any film is open, the desk answers 409 whatever is sent.
        assertEquals(OwnSubsDesk.Sent.Refused(409, OwnSubsDesk.NOTHING_PLAYING), send("a.srt" to srt.toByteArray()))
        desk.open(this, FilmKey.movie(1, "A", "2020"))
        // From here a film is open, so each refusal below comes from the file itself: its type by
        // name, an empty body, its size, binary content, or a broken zip.
        assertEquals(OwnSubsDesk.Sent.Refused(415, OwnSubsUpload.WRONG_TYPE), send("notes.txt" to srt.toByteArray()))
        assertEquals(OwnSubsDesk.Sent.Refused(400, OwnSubsUpload.EMPTY), send("a.srt" to ByteArray(0)))
        // MAX_BYTES + 1 bytes is one past the limit, which gives 413.
        assertEquals(413, (send("a.srt" to ByteArray(OwnSubsUpload.MAX_BYTES + 1) { 65 }) as OwnSubsDesk.Sent.Refused).code)
        assertEquals(OwnSubsDesk.Sent.Refused(415, OwnSubsUpload.NOT_TEXT), send("a.sub" to byteArrayOf(0, 1, 2, 0)))
        assertEquals(OwnSubsDesk.Sent.Refused(400, SubZip.BROKEN), send("s.zip" to ByteArray(10)))
        // When every file in one send is refused, the whole send is refused as NONE_USABLE.
        assertEquals(OwnSubsDesk.NONE_USABLE, (send("a.txt" to ByteArray(1), "b.txt" to ByteArray(1)) as OwnSubsDesk.Sent.Refused).why)
    }

    @Test fun decodeFollowsBomThenUtf8ThenWesternCodepage() {
        // A lone 0xE9 is not valid UTF-8 and there is no byte order mark, so decoding falls back
        // to windows-1252, where it reads as é.
        assertEquals("windows-1252", SubDecode.decode(byteArrayOf(99, 97, 102, 0xE9.toByte()))!!.encoding)
        assertEquals("café", SubDecode.decode(byteArrayOf(99, 97, 102, 0xE9.toByte()))!!.text)
        // FF FE is the UTF-16 little-endian byte order mark; it picks the encoding and is not part
        // of the text.
        val utf16 = SubDecode.decode(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 104, 0, 105, 0))!!
        assertEquals("hi" to "UTF-16LE", utf16.text to utf16.encoding)
    }

    @Test fun zipKeepsSubtitlesWithinLimitsAndRefusesBombsAndJunk() {
        // Builds a zip in memory with one entry per name and content pair.
        fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
        }.toByteArray()
        // big.srt is one byte over 2 shl 20 (2,097,152) bytes.
        val r = SubZip.read(zip(
            "Show/Season 2/Show.S02E03.srt" to srt.toByteArray(), "__MACOSX/._Show.S02E03.srt" to ByteArray(10),
            "readme.txt" to ByteArray(10), "big.srt" to ByteArray((2 shl 20) + 1),
        )) as SubZip.Result.Ok
        assertEquals(listOf("Show.S02E03.srt"), r.files.map { it.name })
        assertEquals(listOf("Show", "Season 2"), r.files[0].folders)
        // Of the four entries only the subtitle is kept: two are skipped and one is refused for
        // its size.
        assertEquals(2 to 1, r.skipped to r.tooBig)
        // 21 entries of 2 MiB unpack to 44,040,192 bytes; the zip is refused outright with 413
        // even though none of the entries is a subtitle.
        val bomb = SubZip.read(zip(*Array(21) { "f$it.txt" to ByteArray(2 shl 20) }))
        assertEquals(SubZip.Result.Refused(413, SubZip.UNPACKS_TOO_BIG), bomb)
        assertEquals(SubZip.Result.Refused(400, SubZip.BROKEN), SubZip.read(ByteArray(100) { 7 }))
    }

    @Test fun episodeFromNamesSeasonFromFoldersAndLanguageFromTextOnly() {
        assertEquals(SubNames.Says(2, 7), SubNames.episode("Show.S02E07.720p.srt"))
        assertEquals(SubNames.Says(3, 4), SubNames.episode("show 03x04.srt"))
        // A bare number between dashes gives the episode with no season.
        assertEquals(SubNames.Says(null, 8), SubNames.episode("Show - 08 - Title.srt"))
        // 1920x1080 has the same NxN shape as 03x04 but yields no episode.
        assertNull(SubNames.episode("Show.1920x1080p.srt"))
        // The season comes from a "Season 2" folder when the file name has none.
        assertEquals(2, SubNames.season(listOf("Show", "Season 2")))
        val english = List(20) { "Where are you going tonight? I told you that the car is in the garage." }
        // The name has no language tag, so "en" comes from the text alone.
        assertEquals("en", SubFileLanguage.of("Show.S02E07.srt", english))
    }

    @Test fun planKeepsTheNewestFilePerEpisodeAndLanguage() {
        // Three episodes of season 1, with ids 1 to 3 and episode numbers 1 to 3.
        val show = ShowKey("Show", "2020", (1..3).map { EpisodeRef(it.toLong(), 1, it) })
        val target = SubsTarget.Show(show, season = 1)
        // Each read carries a modified time; for the same episode and language, the larger time
        // wins.
        fun read(name: String, lang: String?, modified: Long) = SubPack.Read(Incoming(name, ByteArray(0), modified), ok(lang))
        val plan = SubPack.plan(listOf(
            read("Show.S01E02.srt", "en", 1), read("Show.E02.srt", "en", 2), read("Show.E02.th.srt", "th", 1),
            read("notes.srt", "en", 3),
        ), target)
        // For episode 2 in English, Show.E02.srt (modified 2) beats Show.S01E02.srt (modified 1);
        // the Thai file has no rival.
        assertEquals(listOf("Show.E02.srt", "Show.E02.th.srt"), plan.placed.map { it.read.from.name })
        assertEquals(listOf("Show.S01E02.srt"), plan.older.map { it.read.from.name })
        // notes.srt names no episode, so it cannot be placed.
        assertEquals(listOf("notes.srt"), plan.unplaced.map { it.from.name })
        // The placed file's film key is built from the ref of episode 2, whose id is 2.
        assertEquals("e:2", plan.placed[0].film.stream)
        assertEquals("English and Thai subtitles for Show S1 E2", SubPack.headline(target, plan.placed))
    }

    @Test fun storeReplacesEvictsNudgesPacksAndSurvivesReload() {
        val dir = Files.createTempDirectory("own").toFile()
        var now = 1_000L
        // The clock reads [now], which the test moves forward before each step.
        val store = OwnSubsStore(dir, clock = { now }, maxFiles = 3)
        val a = FilmKey.movie(1, "A", null); val b = FilmKey.movie(2, "B", null)
        val kept = store.addAll(listOf(a to ok("en"), a to ok("th")))
        now = 2_000; store.add(b, ok("en"))
        // Touching A's English file at 3,000 leaves A's Thai file, last used at 1,000, as the
        // oldest.
        now = 3_000; store.touch(kept.subs[0].id)
        now = 4_000; store.add(b, ok("th"))
        // Four files against a cap of three: the least recently touched (A's Thai file) goes.
        assertEquals(listOf("en"), store.forFilm(a).map { it.lang })
        // A second English file for A replaces the first rather than adding a file.
        now = 5_000; assertEquals("en", store.add(a, ok("en", 2)).lang)
        assertEquals("text 2", store.text(store.forFilm(a).single().id))
        val lead = store.forFilm(b).first()
        assertEquals(600_000L, store.move(lead.id, 900_000)!!.sub.offsetMs)
        // A new store on the same folder sees the three files kept above, so they were written to
        // disk.
        val reloaded = OwnSubsStore(dir)
        assertEquals(3, reloaded.all().size)
        assertTrue(reloaded.remove(lead.id))
        // The removal also reaches disk: a fresh store finds two files.
        assertEquals(2, OwnSubsStore(dir).all().size)
    }

    @Test fun timingShowsCuesAtTheShiftedPosition() {
        val cues = listOf(OwnCue(1_000, 3_000, "a"), OwnCue(2_000, 4_000, "b"), OwnCue(5_000, 6_000, "c"))
        // At 2,500 ms both a (1,000–3,000) and b (2,000–4,000) are showing.
        assertEquals(listOf("a", "b"), OwnTiming.at(cues, 2_500, 0).map { it.text })
        // An offset of 1,000 shifts c to 6,000–7,000, which holds 6,500, while a and b now end by
        // 5,000.
        assertEquals(listOf("c"), OwnTiming.at(cues, 6_500, 1_000).map { it.text })
        // Before the first cue, nothing shows.
        assertEquals(emptyList<OwnCue>(), OwnTiming.at(cues, 500, 0))
        // A nudge can take the offset below zero.
        assertEquals(-500L, OwnTiming.nudge(0, -500))
    }
}
