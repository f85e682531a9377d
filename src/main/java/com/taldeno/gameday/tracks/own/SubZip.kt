package com.taldeno.gameday.tracks.own

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.nio.charset.Charset
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Reads a .zip the viewer sends, such as a season of subtitles.
 *
 * A zip is untrusted. It can be oversized, carry more entries than anything honest
 * does, or unpack into far more than it weighs. So every limit in here is a number,
 * and every exit from the loop is one of a few named reasons.
 */
object SubZip {

    const val MAX_ZIP = 20 shl 20
    const val MAX_ENTRIES = 5_000
    const val MAX_UNPACKED = 40 shl 20
    const val MAX_FILES = 400

    /** What reading a zip ends in: the files found, or why it was refused. */
    sealed interface Result {
        data class Ok(val files: List<Incoming>, val skipped: Int, val tooBig: Int) : Result
        data class Refused(val code: Int, val why: String) : Result
    }

    fun isZip(name: String?): Boolean =
        name?.trim()?.lowercase()?.endsWith(".zip") == true

    fun read(bytes: ByteArray): Result {
        if (bytes.size > MAX_ZIP) {
            return Result.Refused(413, "That zip is over 20 MB. A season of subtitles is much smaller: is it the right one?")
        }
        // Try UTF-8 names first. A name that isn't valid UTF-8 gets one more try as
        // ISO-8859-1; any other failure means the zip can't be opened.
        return runCatching { read(bytes, Charsets.UTF_8) }
            .recoverCatching { e -> if (e is IllegalArgumentException) read(bytes, Charsets.ISO_8859_1) else throw e }
            .getOrNull()
            ?.let { result ->
                if (result is Result.Ok && result.files.isEmpty()) {
                    // An Ok with no files becomes a refusal; when only oversized files were found,
                    // the message says so.
                    Result.Refused(
                        400,
                        if (result.tooBig > 0) "That file is over 2 MB. Subtitle files are much smaller: is it the right one?"
                        else NONE,
                    )
                } else result
            }
            ?: Result.Refused(400, BROKEN)
    }

    const val NONE = "There are no subtitle files in that zip."
    const val BROKEN = "Couldn't open that zip. Try unzipping it on your phone and sending the files."
    const val TOO_BIG = "That zip is over 20 MB. A season of subtitles is much smaller: is it the right one?"
    const val UNPACKS_TOO_BIG = "That zip unpacks to far more than subtitles would. Nothing was taken from it."

    /** The cumulative ceiling was passed. */
    private class Unpacked : Exception()

    private fun read(bytes: ByteArray, charset: Charset): Result {
        val files = ArrayList<Incoming>()
        var skipped = 0
        var tooBig = 0
        var entries = 0
        var unpacked = 0L
        val buf = ByteArray(16 shl 10)

        fun drain(zin: ZipInputStream, budget: Int): ByteArray? {
            // A budget of 0 means discard: the entry is still read through so the stream reaches
            // the next entry and its bytes count toward the ceiling.
            val out = if (budget > 0) ByteArrayOutputStream(minOf(budget, 64 shl 10)) else null
            var len = 0L
            while (true) {
                val n = zin.read(buf)
                if (n < 0) break
                len += n
                unpacked += n
                // The ceiling counts bytes read across all entries, skipped ones included, so one
                // small compressed entry that inflates hugely still stops the whole read.
                if (unpacked > MAX_UNPACKED) throw Unpacked()
                // Past the budget the bytes stop being copied but reading goes on, so the entry is
                // fully consumed and a null result marks it as too big.
                if (out != null && len <= budget) out.write(buf, 0, n)
            }
            return if (out != null && len <= budget) out.toByteArray() else null
        }

        try {
            ZipInputStream(ByteArrayInputStream(bytes), charset).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    // The entry that goes past the limit is read but not kept; the loop ends and
                    // files taken so far are returned.
                    if (++entries > MAX_ENTRIES) break
                    val path = entry.name.replace('\\', '/')
                    // Empty, "." and ".." segments are dropped, so a name like "../x.srt" keeps
                    // only "x.srt" and its folders never climb out.
                    val parts = path.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
                    val name = parts.lastOrNull()
                    val keep = name != null && !entry.isDirectory && !path.endsWith("/") &&
                        parts.none { it.equals("__MACOSX", ignoreCase = true) } &&
                        !name.startsWith("._") &&
                        name.substringAfterLast('.', "").lowercase() in OwnSubsUpload.EXTENSIONS &&
                        files.size < MAX_FILES

                    if (name == null || !keep) {
                        // Folders are not counted as skipped, so the skipped count reflects real
                        // files only.
                        if (!entry.isDirectory) skipped++
                        drain(zin, budget = 0)
                        continue
                    }
                    // Anything past 2 MB counts as too big and is not kept.
                    val body = drain(zin, 2 shl 20)
                    if (body == null) tooBig++
                    else files.add(Incoming(name, body, entry.time.coerceAtLeast(0L), parts.dropLast(1)))
                }
            }
        } catch (cancelled: Unpacked) {
            return Result.Refused(413, UNPACKS_TOO_BIG)
        } catch (broken: ZipException) {
            // After at least one whole file, a broken archive still yields that file rather than a
            // refusal.
            if (files.isEmpty()) return Result.Refused(400, BROKEN)
            // a torn archive still gives its leading files up: take what was whole
        } catch (torn: EOFException) {
            if (files.isEmpty()) return Result.Refused(400, BROKEN)
        }

        /**
         * A stream that opens without any entry is treated as unreadable, not as an empty zip.
         */
        if (entries == 0) return Result.Refused(400, BROKEN)
        return Result.Ok(files, skipped, tooBig)
    }
}
