/*
 * Builds a fake live MPEG transport stream, serves it once from a MockWebServer, and checks that
 * LiveRecorder copies it into a Ring whose bookkeeping and RingDataSource give it back byte for
 * byte. The recorder runs on its own until the served body ends and reports that through the
 * Events callback. The test waits on a latch for that report before it reads anything from the
 * ring.
 */
package com.taldeno.gameday.timeshift

import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingRecordingTest {

    /** One 188-byte packet on [pid] carrying [payload], padded with 0xFF. */
    private fun packet(pid: Int, start: Boolean, vararg payload: Int): ByteArray {
        // Unused bytes stay 0xFF, the stuffing value for a transport stream packet.
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47
        // The 0x40 bit marks a packet that starts a section or PES; the top five bits of the
        // 13-bit pid share this byte.
        p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        p[2] = pid.toByte()
        // Payload only, with no adaptation field and the continuity counter left at zero.
        p[3] = 0x10
        payload.forEachIndexed { i, b -> p[4 + i] = b.toByte() }
        return p
    }

    private val pat = packet(0, true, 0, 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00, 0, 0, 0, 0)

    // One AAC stream on pid 0x101, so every PES a second apart is a key.
    private val pmt = packet(0x100, true, 0, 0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x0F, 0xE1, 0x01, 0xF0, 0, 0, 0, 0, 0)

    /**
     * Puts the 33-bit pts into the five PES header bytes in the standard's layout, with a marker
     * bit set in each group; the ring reads the time back from here.
     */
    private fun pes(pts: Long) = packet(
        0x101, true, 0, 0, 1, 0xC0, 0, 0, 0x80, 0x80, 5,
        (0x21 or ((pts shr 29).toInt() and 0x0E)), (pts shr 22).toInt() and 0xFF,
        ((pts shr 14).toInt() and 0xFE) or 1, (pts shr 7).toInt() and 0xFF, ((pts shl 1).toInt() and 0xFE) or 1,
    )

    @Test
    fun recordsALiveStreamIntoTheRingAndReadsItBack() {
        val stream = ByteArrayOutputStream()
        repeat(4) { second ->
            stream.write(pat); stream.write(pmt)
            // Pts runs on the 90 kHz clock: ten packets 9,000 ticks apart each second, starting at
            // 900,000, so the last is 900,000 + 3 × 90,000 + 9 × 9,000 = 1,251,000.
            repeat(10) { stream.write(pes(900_000L + second * 90_000L + it * 9_000L)) }
        }
        // 4 × (2 + 10) packets of 188 bytes makes 9,024 bytes.
        val bytes = stream.toByteArray()
        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(bytes)))
        server.start()

        val ring = Ring(File.createTempFile("ring", ".ts").apply { deleteOnExit() }, 1 shl 20)
        val ended = CountDownLatch(1)
        // Written from the recorder's callback and read only after the latch has counted down.
        var drop: IOException? = null
        val recorder = LiveRecorder(server.url("/live/u/p/9.ts").toString(), ring, object : LiveRecorder.Events {
            override fun onFailed(error: IOException, stalled: Boolean) {
                drop = error
                ended.countDown()
            }
        }, load = 1)
        recorder.start()
        try {
            assertTrue(ended.await(10, TimeUnit.SECONDS))
            // The end of the served body arrives as a failure; its text is accepted either on the
            // error itself or on its cause.
            assertEquals("the live stream ended", drop?.cause?.message ?: drop?.message)
            assertEquals(bytes.size.toLong(), ring.head)
            assertEquals(900_000L, ring.baseOf(0))
            assertEquals(4, ring.keyCount())
            // Keys sit at 900,000, 990,000, 1,080,000 and 1,170,000; the last one at or before
            // 1,100,000 is 1,080,000.
            assertEquals(1_080_000L, ring.seekPoint(0, 1_100_000L).first)

            val source = RingDataSource(ring)
            source.open(DataSpec(RingDataSource.uriOf(1, 0)))
            val back = ByteArray(bytes.size)
            var at = 0
            // read can return fewer bytes than asked, so the loop keeps reading into the rest of
            // the array.
            while (at < back.size) at += source.read(back, at, back.size - at)
            source.close()
            assertArrayEquals(bytes, back)
        } finally {
            // Runs even when an assertion fails, so the recorder's connection, the ring's file and
            // the server are released.
            recorder.stop()
            ring.close()
            server.shutdown()
        }
    }
}
