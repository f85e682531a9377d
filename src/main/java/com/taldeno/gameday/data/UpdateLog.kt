package com.taldeno.gameday.data

import java.io.File

/**
 * The update run's steps on disk, so a run that did not finish leaves its
 * last step behind. [begin] starts a fresh file, [add] appends a step while
 * the file is under [MAX_BYTES], and [replay] reads what is left and deletes
 * it. Write failures are ignored.
 */
class UpdateLog(
    private val file: File,
) {
    fun begin(line: String) {
        runCatching {
            file.parentFile?.mkdirs()
            // Overwrites any steps left by an earlier run.
            file.writeText("$line\n")
        }
    }

    fun add(line: String) {
        runCatching {
            // The size is checked before writing, so the file can end slightly past MAX_BYTES.
            if (file.length() < MAX_BYTES) file.appendText("$line\n")
        }
    }

    /** The logged steps without blank lines, empty when unreadable; the file is deleted. */
    fun replay(): List<String> {
        // A missing file and a directory both read as no steps.
        if (!file.isFile) return emptyList()
        val lines = runCatching { file.readLines().filter { it.isNotBlank() } }
            .getOrDefault(emptyList())
        // Deleted even when unreadable, so a bad file is replayed at most once.
        file.delete()
        return lines
    }

    companion object {
        const val MAX_BYTES = 16 * 1024L
    }
}
