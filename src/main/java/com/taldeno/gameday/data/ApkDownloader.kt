/*
 * Downloads the release APK into a partial file over up to three tries. It resumes from the bytes
 * already on disk when the server answers with a matching range. download decides per try where to
 * start, fetch streams one response while a watchdog polls DownloadWatch each second, and verified
 * hashes the whole file. The etag of each response is kept for the next resume's If-Range.
 */
package com.taldeno.gameday.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tries of one download; only the last waits out a long stall. */
private const val TRIES = 3

/**
 * Fetches the update APK into a partial file, resuming where an earlier try stopped, and
 * checks its size and SHA-256. A stalled or too slow try (see [DownloadWatch]) is cancelled and
 * retried; the last try only stops on a long stall.
 */
class ApkDownloader(
    private val open: (from: Long, ifRange: String?) -> Fetch,
    private val log: (String) -> Unit,
) {
    /**
     * The exact byte length and hex SHA-256 the finished file must have; the hash is compared
     * case-insensitively.
     */
    data class Expect(val bytes: Long, val sha256: String)

    /** The validator of the bytes already in the partial file, sent back as If-Range. */
    private var etag: String? = null

    /** Returns once [part] holds the verified file; throws IOException otherwise. */
    suspend fun download(part: File, expect: Expect, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        var failure: IOException? = null
        for (attempt in 1..TRIES) {
            // A file that is longer than expected, or full length with the wrong hash, can't be
            // resumed, so it is deleted and the try starts from byte 0.
            if (part.length() > expect.bytes || (part.length() == expect.bytes && !verified(part, expect))) part.delete()
            val from = if (part.isFile) part.length() else 0L
            // Reaching here with the full length means the check above passed, so the file is
            // already verified.
            if (from == expect.bytes) return@withContext
            try {
                fetch(part, from, expect, attempt == TRIES, onProgress)
                // verified checks the length first, so a response that ended early also fails
                // here.
                if (verified(part, expect)) return@withContext
                part.delete()
                failure = IOException("update download: the file doesn't match the release")
                log("try $attempt: checksum mismatch")
            } catch (e: IOException) {
                failure = e
                log("try $attempt: ${e.message}")
            }
        }
        throw failure ?: IOException("update download failed")
    }

    /** One try, from byte [from] of [part]. */
    private suspend fun fetch(
        part: File, from: Long, expect: Expect, lastTry: Boolean, onProgress: (Float) -> Unit,
    ) = coroutineScope {
        // If-Range is sent only when resuming, so if the server's file has changed it comes back
        // whole with a 200 instead of a mismatched range.
        val f = open(from, if (from > 0L) etag else null)
        var stalled: String? = null
        try {
            if (f.code != 200 && f.code != 206) throw IOException("update download: HTTP ${f.code}")
            // A 200, or a range that starts elsewhere, means the whole file is coming again.
            val resume = f.code == 206 && f.rangeStart == from
            val start = if (resume) from else 0L
            if (f.total > 0 && f.total != expect.bytes) throw IOException("update download: size ${f.total}, expected ${expect.bytes}")
            etag = f.etag
            val watch = DownloadWatch(StallRules(), System.currentTimeMillis(), start, expect.bytes, lastTry)
            // Once a second the watchdog asks DownloadWatch for a verdict. On one, it records the
            // reason before cancelling the Fetch, so the read loop's IOException handler can
            // report that reason.
            val dog = launch {
                while (true) {
                    delay(1_000)
                    watch.verdict(System.currentTimeMillis())?.let { stalled = it; f.cancel(); return@launch }
                }
            }
            try {
                var done = start
                // Append mode only when resuming, so a restart from byte 0 truncates whatever was
                // in the file.
                FileOutputStream(part, resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = f.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        watch.progress(System.currentTimeMillis(), done)
                        onProgress((done.toFloat() / expect.bytes).coerceIn(0f, 1f))
                        ensureActive()
                    }
                }
            } catch (e: IOException) {
                // A read error that follows a watchdog verdict is reported with the stall reason
                // rather than the raw I/O message.
                throw stalled?.let { IOException("update download: $it") } ?: e
            } finally {
                // Without this, coroutineScope would wait forever for the looping watchdog and
                // fetch would never return.
                dog.cancel()
            }
        } finally {
            f.close()
        }
    }

    private fun verified(file: File, expect: Expect): Boolean {
        if (file.length() != expect.bytes) return false
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }.equals(expect.sha256, ignoreCase = true)
    }
}
