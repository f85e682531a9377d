/*
 * Drives ApkDownloader against an in-memory source that can break off mid-transfer, and records
 * each request the downloader opens. The first test cuts the first answer at 50 000 bytes and
 * expects a second request from that offset carrying the first answer's ETag. It then checks that
 * a wrong checksum deletes the file. The second test starts from a full-sized part of zeros and
 * expects a fresh download from byte 0.
 */
package com.taldeno.gameday.data

import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The update download: resumes a cut transfer by range, and refuses a file that doesn't match. */
class ApkDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()

    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of the whole file, the form passed in Expect.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** Serves [bytes] from [from]; the first answer breaks off after [cutAt] bytes. */
    private class Served(val bytes: ByteArray, val from: Long, val cutAt: Int?) : Fetch {
        var pos = from.toInt()
        override fun read(buf: ByteArray): Int {
            if (cutAt != null && pos >= cutAt) throw IOException("connection reset")
            if (pos >= bytes.size) return -1
            // At most 10 000 bytes per read, so a cut at 50 000 falls after exactly five reads.
            val n = minOf(buf.size, bytes.size - pos, 10_000)
            System.arraycopy(bytes, pos, buf, 0, n); pos += n; return n
        }
        override fun cancel() {}
        override fun close() {}
        override val total = bytes.size.toLong()
        /**
         * Null for a request from 0, so only a resumed answer reports a range start.
         */
        override val rangeStart = from.takeIf { it > 0 }
        override val acceptRanges = true
        override val etag = "\"v1\""
        // A range that starts past the end is refused, as a server does.
        override val code = if (from >= bytes.size) 416 else if (from > 0) 206 else 200
    }

    @Test fun resumesAndVerifies() = runBlocking {
        val asked = mutableListOf<Pair<Long, String?>>()
        val part = tmp.newFile("app.apk.part")
        ApkDownloader({ from, ifRange -> asked += from to ifRange; Served(apk, from, if (asked.size == 1) 50_000 else null) }, {})
            .download(part, ApkDownloader.Expect(apk.size.toLong(), sha)) {}
        // The resumed request starts at the cut and sends the first answer's ETag as its If-Range
        // value.
        assertEquals(listOf(0L to null, 50_000L to "\"v1\""), asked)
        assertArrayEquals(apk, part.readBytes())

        val bad = tmp.newFile("bad.part")
        try {
            ApkDownloader({ from, _ -> Served(apk, from, null) }, {})
                .download(bad, ApkDownloader.Expect(apk.size.toLong(), "00".repeat(32))) {}
            throw AssertionError("accepted")
        } catch (e: IOException) {
            assertEquals("update download: the file doesn't match the release", e.message)
        }
        // A file that fails its checksum is not left behind.
        assertFalse(bad.exists())
    }

    @Test fun aWholeSizedPartThatFailsItsChecksumIsFetchedAgain() = runBlocking {
        val asked = mutableListOf<Long>()
        val part = tmp.newFile("old.part").apply { writeBytes(ByteArray(apk.size)) }
        ApkDownloader({ from, _ -> asked += from; Served(apk, from, null) }, {})
            .download(part, ApkDownloader.Expect(apk.size.toLong(), sha)) {}
        // One request from 0: the full-sized part is neither trusted nor resumed past its end,
        // which would get a 416.
        assertEquals(listOf(0L), asked)
        assertArrayEquals(apk, part.readBytes())
    }
}
