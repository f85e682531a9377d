package com.taldeno.gameday.diag

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Writes crashes to disk, one file each, surviving restart.
 *
 * The crash text, stack trace included, is scrubbed with the given Secrets
 * before it is written.
 */
object CrashFiles {

    /** Only the last five survive. */
    const val KEEP = 5

    /** The last log lines kept with each crash. */
    const val LINES = 300

    /** Longest crash text kept; anything past it is cut. */
    const val MAX_CHARS = 48_000

    /**
     * File names sort by this stamp, so all() orders crashes by time; Locale.ROOT keeps the digits
     * ASCII whatever the device language.
     */
    private val NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)

    /** What a crash file holds. Pure, so the scrubbing is testable without a file. */
    fun text(
        at: Long,
        thread: String,
        error: Throwable,
        lines: List<String>,
        secrets: Secrets,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Even stack trace formatting can throw, and the crash must still be written.
        val trace = try {
            error.stackTraceToString()
        } catch (t: Throwable) {
            // A throwing toString must not lose the crash: fall back to the class name.
            error.javaClass.name
        }
        val text = buildString {
            appendLine("Crash at " + Instant.ofEpochMilli(at).atZone(zone) + " on thread \"$thread\"")
            appendLine(trace.trimEnd())
            appendLine()
            appendLine("Last ${lines.size} log lines:")
            lines.forEach(::appendLine)
        }
        // Scrubbing runs before the length cut, so a secret split at the cut point is still
        // caught.
        val scrubbed = LogScrub.scrub(text, secrets)
        return if (scrubbed.length > MAX_CHARS) {
            // The cut keeps the first MAX_CHARS characters, dropping the log lines at the end
            // before the trace.
            scrubbed.take(MAX_CHARS) + "\n…cut"
        } else {
            scrubbed
        }
    }

    /** Writes one crash file and cuts the pile to [KEEP]. Never throws. */
    fun write(
        dir: File,
        at: Long,
        thread: String,
        error: Throwable,
        lines: List<String>,
        secrets: Secrets,
        zone: ZoneId = ZoneId.systemDefault(),
    ): File? = try {
        dir.mkdirs()
        val stamp = Instant.ofEpochMilli(at).atZone(zone).format(NAME)
        // Two crashes in the same second share a stamp, so a counter suffix such as "-1" is added
        // until the name is free.
        val file = generateSequence(0) { it + 1 }
            .map { File(dir, if (it == 0) "$stamp.txt" else "$stamp-$it.txt") }
            .first { !it.exists() }
        file.writeText(text(at, thread, error, lines, secrets, zone))
        // Runs after the write, so the new file counts among the KEEP newest; with seven files,
        // the two oldest go.
        all(dir).dropLast(KEEP).forEach { it.delete() }
        file
    } catch (t: Throwable) {
        null
    }

    /** Oldest first, so index 0 is the one to trim and the last is the newest. */
    fun all(dir: File): List<File> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".txt") } ?: emptyArray())
            .sortedBy { it.name }

    /**
     * A dismissed file is renamed, not deleted: `.txt` becomes `.seen.txt`, so
     * only the others count as unseen.
     */
    fun unseen(dir: File): List<File> = all(dir).filter { !it.name.endsWith(SEEN) }

    /**
     * Renamed files still end in ".txt" and stay in all(), so they count towards KEEP and are
     * trimmed like any other.
     */
    fun dismiss(dir: File) = unseen(dir).forEach { f ->
        f.renameTo(File(dir, f.name.removeSuffix(".txt") + SEEN))
    }

    private const val SEEN = ".seen.txt"

    /** Deletes exactly the given files, not whatever the directory holds now. */
    fun sent(files: List<File>) = files.forEach { it.delete() }
}
