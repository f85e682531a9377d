/*
 * Tests for the VOD track tools. They build a Matroska file and an MP4 file byte by byte and serve
 * them from a MockWebServer that answers only ranged reads, with 206. Against that server they
 * drive TrackProber and VersionProbes, OvernightSubs and OvernightSubsRun, ContinueRules,
 * ProbeClash and EpisodeNames. prober() shares one fake clock between the prober, its StreamGate
 * and its ProbeClash. Its sleep only advances that clock, so waits between requests cost no real
 * time. Status codes the server refuses with are collected in refused.
 */
package com.taldeno.gameday.vod

import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.Quality
import com.taldeno.gameday.data.StreamGate
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.tracks.TrackPrefs
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VodTracksTest {
    // ---- a Matroska file and an MP4 file, made here ----
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * An EBML element: the ID bytes, then the size as an 8-byte vint. The leading 0x01 marks the
     * 8-byte form, and the next seven bytes are the low seven bytes of the big-endian length. For
     * example, a 3-byte body gives the size bytes 01 00 00 00 00 00 00 03.
     */
    private fun el(id: String, vararg body: ByteArray): ByteArray {
        val data = body.fold(ByteArray(0)) { a, b -> a + b }
        return hex(id) + byteArrayOf(1) + ByteBuffer.allocate(8).putLong(data.size.toLong()).array().copyOfRange(1, 8) + data
    }
    /**
     * Every number is written as a full 8-byte big-endian value, which EBML readers accept for
     * unsigned integers.
     */
    private fun num(id: String, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())
    private fun str(id: String, s: String) = el(id, s.toByteArray())

    /**
     * A TrackEntry: TrackType 0x11 (subtitle), CodecID, the three-letter Language and FlagForced.
     */
    private fun sub(lang: String, forced: Long = 0) = el("AE", num("83", 0x11), str("86", "S_TEXT/UTF8"), str("22B59C", lang), num("55AA", forced))
    /**
     * The default has a forced English track and a French one. The assertions expect the
     * three-letter codes to come back as two-letter ones, so ger becomes de.
     */
    private fun mkv(vararg subs: ByteArray = arrayOf(sub("eng", forced = 1), sub("fre"))): ByteArray {
        val tracks = el("1654AE6B",
            el("AE", num("83", 1), str("86", "V_MPEG4/ISO/AVC"), el("E0", num("B0", 1920), num("BA", 1080))),
            el("AE", num("83", 2), str("86", "A_AC3"), str("22B59C", "ger"), el("E1", num("9F", 6))),
            *subs,
        )
        // A void element pushes the track list past the first read; the seek head points at it.
        val void = el("EC", ByteArray(600_000))
        // SeekPosition counts from the start of the Segment's data. seek(0) is built only to learn
        // the size of a seek head, and because num always uses eight bytes, seek(head.size +
        // void.size) has that same size and points exactly at the Tracks element.
        fun seek(at: Long) = el("114D9B74", el("4DBB", el("53AB", hex("1654AE6B")), num("53AC", at)))
        val head = seek(0)
        return el("1A45DFA3", str("4282", "matroska")) + el("18538067", seek(head.size.toLong() + void.size), void, tracks)
    }

    private fun box(type: String, vararg body: ByteArray): ByteArray {
        val data = body.fold(ByteArray(0)) { a, b -> a + b }
        // The box size is big-endian and includes the 8-byte header of size and type.
        return ByteBuffer.allocate(4).putInt(8 + data.size).array() + type.toByteArray() + data
    }
    /**
     * tkhd sets flag 1 (enabled) in byte 3 and puts the track ID in the low byte of the version-0
     * track_ID field, at bytes 12 to 15. mdhd's bytes 20 and 21 hold the packed language; the test
     * expects these to read as de for the sound track and en for the text track. hdlr is 8 bytes
     * of version, flags and pre_defined, then the handler type, then 12 reserved bytes and an
     * empty name. stsd's 4 bytes of version and flags are followed by an entry count of 1.
     */
    private fun trak(id: Int, handler: String, lang: Int, entry: ByteArray) = box("trak",
        box("tkhd", ByteArray(84).also { it[3] = 1; it[15] = id.toByte() }),
        box("mdia",
            box("mdhd", ByteArray(24).also { it[20] = (lang shr 8).toByte(); it[21] = lang.toByte() }),
            box("hdlr", ByteArray(8) + handler.toByteArray() + ByteArray(13)),
            box("minf", box("stbl", box("stsd", ByteArray(7) + byteArrayOf(1), entry)))))
    private fun mp4() = box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("moov",
        trak(1, "soun", 0x1CB2, box("mp4a", ByteArray(16) + byteArrayOf(0, 2) + ByteArray(10))),
        trak(2, "sbtl", 0x15C7, box("tx3g", ByteArray(8))))

    private fun server(files: Map<String, ByteArray>) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = files[request.path] ?: return MockResponse().setResponseCode(403)
                // Every request must carry a Range header, or the !! throws. The end is clipped to
                // the file, so bytes=0-199 on a 100-byte file comes back as bytes 0-99/100. Paths
                // not in the map get 403.
                val (from, to) = request.getHeader("Range")!!.removePrefix("bytes=").split('-').map { it.toInt() }
                val end = minOf(to, file.size - 1)
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$end/${file.size}")
                    .setBody(Buffer().write(file.copyOfRange(from, end + 1)))
            }
        }
        start()
    }

    private var clock = 100_000L
    private val refused = ArrayList<Int>()
    private fun prober(file: File) = TrackProber(
        TrackProbeStore(file), OkHttpRanges(), StreamGate(now = { clock }), now = { clock }, streamStarted = { 0 },
        paused = { false }, refused = { refused += it }, log = {}, sleep = { clock += it }, clash = ProbeClash({ clock }, {}),
    )

    @Test fun probeReadsMkvAndMp4TracksOverRangesRemembersThemAndStopsOnRefusal() = runBlocking {
        val web = server(mapOf("/a.mkv" to mkv(), "/b.mp4" to mp4()))
        val file = File(Files.createTempDirectory("probe").toFile(), "vod_track_probes.json")
        val p = prober(file)
        val mkv = p.probe("m:1", "mkv") { web.url("/a.mkv").toString() }!!
        // Two reads: the first range cannot reach the Tracks element behind the 600,000-byte void,
        // so the seek head sends a second read there.
        assertEquals(2, p.requests)
        assertEquals("mkv", mkv.format)
        assertEquals(listOf(1920 to 1080), listOfNotNull(mkv.video).map { it.width to it.height })
        assertEquals(listOf("de" to 6), mkv.audio.map { it.lang to it.channels })
        assertEquals(listOf("en" to true, "fr" to false), mkv.subtitles.map { it.lang to it.forced })
        val mp4 = p.probe("m:2", "mp4") { web.url("/b.mp4").toString() }!!
        assertEquals(listOf("de" to 2), mp4.audio.map { it.lang to it.channels })
        assertEquals(listOf("en" to "tx3g"), mp4.subtitles.map { it.lang to it.codec })
        // Six channels show as 5.1, and the forced English track is listed like any other.
        assertEquals("DE 5.1 · Subs EN, FR", TrackSummary.line(mkv, 40))
        // The address lambda throws if it is called, so an avi gets FileTracks.unknown without any
        // read.
        assertEquals(FileTracks.unknown("avi"), p.probe("m:3", "avi") { error("not read") })

        // A new prober over the same file answers m:1 from the TrackProbeStore, with no requests.
        val again = prober(file)
        assertEquals(mkv, again.probe("m:1", "mkv") { error("not read") })
        assertEquals(0, again.requests)
        // /gone.mkv is not served, so the 403 goes into refused, the probe gives null, and the
        // prober counts as stopped.
        assertNull(again.probe("e:9", "mkv") { web.url("/gone.mkv").toString() })
        assertEquals(listOf(403), refused)
        assertTrue(again.stopped())
        web.shutdown()
    }

    @Test fun versionsFindTheCopyWithTheWantedSubtitlesAndOfferTheSwap() = runBlocking {
        // Copy 1 (HD, the one playing) has only French text. Copies 2 (SD) and 3 (UHD) have
        // English text.
        val web = server(mapOf("/1.mkv" to mkv(sub("fre")), "/2.mkv" to mkv(sub("eng")), "/3.mkv" to mkv(sub("eng"))))
        fun copy(id: Long, q: Quality) = VodCopy(VodItem(VodKind.MOVIE, id, "Film", ext = "mkv"), Lang("de"), q, null, false, "Film", "film", null)
        val current = copy(1, Quality.HD)
        val title = VodTitle("film", VodKind.MOVIE, listOf(current, copy(2, Quality.SD), copy(3, Quality.UHD)))
        val p = prober(File(Files.createTempDirectory("versions").toFile(), "probes.json"))
        val versions = VersionProbes(p, { null }, { null }, { it.ext }, { null }, { id, ext -> web.url("/$id.$ext").toString() }, { _, _ -> "" })
        val prefs = TrackPrefs(subtitleLanguage = "en")
        versions.probe(title, current, null, null, VersionProbes.Mode.FOR_SUBTITLES, null, prefs)
        // The playing copy and the nearest sibling with English text are read; the third is left alone.
        assertEquals(listOf("/1.mkv", "/3.mkv"), (1..web.requestCount).map { web.takeRequest().path }.distinct())
        val swap = versions.swap(title, current, null, null, null, prefs)!!
        // The copies are all built with Lang("de"), so the swap keeps the German sound.
        assertEquals(3L to "de", swap.copy.item.id to swap.audio)
        assertNull(versions.swap(title, current, null, null, null, prefs.copy(pickVersion = false)))
        web.shutdown()
    }

    private fun title(key: String, current: QueueFile, vararg others: QueueFile) =
        QueueTitle(VodKind.MOVIE, key, "Film $key", QueueSource.CONTINUE, current, others.toList())
    private fun qf(id: Long) = QueueFile("m:$id", id, "mkv", "de", "HD")

    @Test fun overnightRunsOneTitleAPassOnlyInsideTheWindowAndBacksOffWhenStopped() = runBlocking {
        val night = ZonedDateTime.of(2026, 12, 14, 5, 58, 0, 0, ZoneOffset.UTC)
        assertEquals("outside the night window", OvernightSubs.busy(0, LocalTime.NOON, true, false, 0, false, 0))
        assertEquals("the app is open", OvernightSubs.busy(0, LocalTime.of(2, 0), true, true, 0, false, 0))
        // A four-minute gap from 05:58 would end past 06:00, so the pass waits for 01:04 next night.
        assertEquals(19 * 3_600_000L + 6 * 60_000L, OvernightSubs.nextDelayMs(night, 0.5))

        val german = FileTracks("mkv", listOf(ProbedTrack(ProbedTrack.Type.AUDIO, "A_AC3", "ger", isDefault = true)))
        val withEnglish = german.copy(tracks = german.tracks + ProbedTrack(ProbedTrack.Type.SUBTITLE, "S_TEXT/UTF8", "eng"))
        // File 3 has no probe, so title b cannot be judged.
        val probes = mapOf(1L to german, 2L to withEnglish)
        val index = TranslateIndex(null, now = { 1_000L })
        var stop = false
        val run = OvernightSubsRun({ listOf(title("a", qf(1), qf(2)), title("b", qf(3))) }, index,
            { probes[it.id] }, { null }, { stop }, HashMap(), { 1_000L })
        // Title a's current file has no English text but its sibling does. The check is therefore
        // Elsewhere, and the index records YES at the fake time 1,000 with the reason "night".
        val first = run.run()
        assertEquals(TitleCheck.Elsewhere::class, first.check!!::class)
        assertEquals(TitleVerdict(Verdict.YES, 1_000L, "night"), index.get(TranslateIndex.key(VodKind.MOVIE, "a")))
        assertEquals("b" to TitleCheck.Unknown, run.run().let { it.title!!.titleKey to it.check })
        // Each run takes one title. After a and b, the pass has nothing left.
        assertEquals("nothing to check", run.run().skipped)
        stop = true
        assertTrue(run.run().backOff)
    }

    @Test fun continueRulesQueueTheNextEpisodeAndAnswerPerEpisode() {
        val show = VodItem(VodKind.SERIES, 5, "Show")
        val eps = (1..3).map { Episode(it.toLong(), 1, it, "E$it", "", 1_800, null, "mkv") }
        val progress = ContinueRules.markWatched(emptyList(), show, eps.take(1), eps, emptySet(), 50L)
        // Marking episode 1 queues episode 2 as up next. Its 1,800-second length becomes 1,800,000
        // ms, and its updatedAt is 51, one past the 50 given.
        assertEquals(listOf(WatchEntry("e:2", show, 2, 1, 2, "E2", "mkv", durationMs = 1_800_000, updatedAt = 51, upNext = true)), progress)
        assertTrue(ContinueRules.isWatched(setOf("e:1"), eps[0]))
        assertFalse(ContinueRules.isWatched(setOf("e:1"), eps[1]))
        assertEquals(progress[0], ContinueRules.progressFor(progress, show, eps[1]))
        // A different series id finds no entry, even for the same episode.
        assertNull(ContinueRules.progressFor(progress, show.copy(id = 6), eps[1]))
        // Up-next entries are offered as the series' row.
        assertEquals(progress, ContinueRules.pick(progress, VodKind.SERIES, emptySet(), setOf("e:1")) { it.key })
    }

    @Test fun aClashNearAProbeTurnsProbingOffAndRetriesTwice() {
        val clash = ProbeClash({ 0L }, {})
        // A 500 is not treated as a clash: there is no retry, and probing stays on.
        assertNull(clash.retryAfter(true, LoadFailure(2001, 500), 0))
        assertFalse(clash.probingOff)
        // Attempts 0 and 1 after a 458 wait 3,000 and 6,000 ms. Attempt 2 gets null, and the clash
        // leaves probing off.
        assertEquals(listOf(3_000L, 6_000L, null), (0..2).map { clash.retryAfter(true, LoadFailure(2001, 458), it) })
        assertTrue(clash.probingOff)
    }

    @Test fun episodeNamesComeOutOfProviderStrings() {
        // The series prefix and the S01 E01 code are dropped, and the comma inside the episode
        // name survives.
        assertEquals(EpisodeNames.Read(1, 1, "Hello, Molly"), EpisodeNames.read("Mike & Molly - S01 E01 - Hello, Molly", ""))
        assertEquals(EpisodeNames.Read(null, 1, "The Wicked Queen"), EpisodeNames.read("Episode 1 - The Wicked Queen", ""))
        // A name that only restates the episode number counts as a fallback.
        assertTrue(EpisodeNames.isFallback("Episode 3", 3))
    }
}
