/*
 * Parses an M3U playlist in one streaming pass, calling back for the header and for each URL line.
 * Tag lines before a URL (#EXTINF, #EXTGRP, #EXTVLCOPT) fill pending state. The URL line consumes
 * that state and then clears it, so each entry sees only its own tags. It returns counts of lines
 * read, entries emitted and entries skipped.
 */
package com.taldeno.gameday.data

import java.io.InputStream

/** Streaming reader for M3U playlists: the #EXTM3U header, then #EXTINF entries. */
object M3u {
    /** One playlist entry. [durationSecs] is the #EXTINF length, -1 or 0 when none. */
    class Entry(
        val name: String,
        val url: String,
        val group: String,
        val logo: String?,
        val tvgId: String?,
        val headers: Map<String, String>,
        val durationSecs: Long,
    )

    /** The header line's guide links and hour shift. */
    class Header(val epgUrls: List<String>, val tvgShiftHours: Double?)

    /** Counts from one pass. */
    class Stats(val lines: Int, val entries: Int, val skipped: Int)

    private val attr = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    /**
     * Reads [input] line by line; [onHeader] is called once for an #EXTM3U line,
     * [onEntry] for each entry with a URL.
     */
    fun parse(input: InputStream, onHeader: (Header) -> Unit = {}, onEntry: (Entry) -> Unit): Stats {
        var lines = 0
        var entries = 0
        var skipped = 0
        var info: String? = null
        var group: String? = null
        val headers = LinkedHashMap<String, String>()
        input.bufferedReader(Charsets.UTF_8).useLines { seq ->
            for (raw in seq) {
                lines++
                val line = raw.trim().trimStart('\uFEFF')
                when {
                    line.isEmpty() -> {}
                    line.startsWith("#EXTM3U", true) -> {
                        val a = attrs(line)
                        val urls = listOfNotNull(a["url-tvg"], a["x-tvg-url"])
                            .flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                        onHeader(Header(urls, a["tvg-shift"]?.toDoubleOrNull()))
                    }
                    line.startsWith("#EXTINF", true) -> {
                        // An #EXTINF with no URL before the next #EXTINF is dropped and counted as
                        // skipped.
                        if (info != null) skipped++
                        info = line
                    }
                    line.startsWith("#EXTGRP:", true) -> group = line.substring(8).trim()
                    line.startsWith("#EXTVLCOPT:", true) -> {
                        // Option names compare in lowercase; only the user agent and referrer
                        // become request headers, and other options are ignored.
                        val (k, v) = line.substring(11).split('=', limit = 2).let { it[0].lowercase() to it.getOrElse(1) { "" } }
                        when (k) {
                            "http-user-agent" -> headers["User-Agent"] = v
                            "http-referrer" -> headers["Referer"] = v
                        }
                    }
                    line.startsWith("#") -> {}
                    else -> {
                        val inf = info
                        // A URL with no #EXTINF before it counts as skipped, but its pending tags
                        // are still cleared below.
                        if (inf == null) skipped++ else {
                            val a = attrs(inf)
                            // The text after the first unquoted comma wins; tvg-name is used only
                            // when that text is empty.
                            val name = nameOf(inf).ifEmpty { a["tvg-name"].orEmpty() }
                            // The duration is the number right after the first colon: "#EXTINF:-1
                            // tvg-id=…" gives -1, "#EXTINF:123.5,…" gives 123, and no number gives
                            // -1. Headers are copied, so clearing them below leaves the entry's
                            // map intact.
                            entries++
                            onEntry(Entry(
                                name = name,
                                url = line,
                                group = a["group-title"] ?: group.orEmpty(),
                                logo = a["tvg-logo"]?.ifBlank { null },
                                tvgId = a["tvg-id"]?.ifBlank { null },
                                headers = if (headers.isEmpty()) emptyMap() else HashMap(headers),
                                durationSecs = inf.substringAfter(':').takeWhile { it == '-' || it.isDigit() || it == '.' }
                                    .toDoubleOrNull()?.toLong() ?: -1L,
                            ))
                        }
                        // Clearing here rather than at #EXTINF lets #EXTGRP and #EXTVLCOPT lines
                        // come either before or after the #EXTINF.
                        info = null; group = null; headers.clear()
                    }
                }
            }
        }
        return Stats(lines, entries, skipped)
    }

    /**
     * Keys are lowercased and values trimmed; a repeated key keeps its last value.
     */
    private fun attrs(line: String): Map<String, String> =
        attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }

    /** The display name: what follows the first comma outside quotes. */
    private fun nameOf(inf: String): String {
        var quoted = false
        // Quotes toggle a flag, so a comma inside an attribute such as group-title="A, B" is not
        // taken as the split.
        for (i in inf.indices) {
            when (inf[i]) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) return inf.substring(i + 1).trim()
            }
        }
        return ""
    }
}
